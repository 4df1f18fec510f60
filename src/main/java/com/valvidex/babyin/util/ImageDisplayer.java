/*
 * Loads images into Fresco SimpleDraweeView widgets. The overloads fill in defaults (center crop,
 * no size, placeholder on, default placeholder) and all end in the eight-argument displayImage.
 * That method rewrites the URL with formatUrl and skips views whose Activity is finishing or
 * destroyed. It then sets the placeholder and hands Fresco a request with auto-rotation and, when
 * both sizes are positive, decode-time resizing.
 */
package com.valvidex.babyin.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.valvidex.babyin.R;

/**
 * Fresco封装了常用操作
 */
public class ImageDisplayer {


    /**
     * 默认
     */
    public static void displayImage(String url, SimpleDraweeView img) {
        displayImage(url, img, ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * 带place holder参数
     */
    public static void displayImage(String url, SimpleDraweeView img, boolean usePlaceHolder) {
        // Passes zero sizes and an empty format, so the URL gets no size query and no resize is
        // requested.
        displayImage(url, 0, 0, "", img, ImageView.ScaleType.CENTER_CROP, usePlaceHolder, -1);
    }

    public static void displayImage(String url, int width, int height, SimpleDraweeView img) {
        String format = "jpg";
        // Asks for webp from API 18 up and jpg below; formatUrl(url, width, height) instead
        // switches at API 17 and uses jpeg.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            format = "webp";
        }
        displayImage(url, width, height, format, img, ImageView.ScaleType.CENTER_CROP);
    }

    public static void displayImage(String url, SimpleDraweeView img, ImageView.ScaleType scaleType) {
        displayImage(url, 0, 0, "", img, scaleType);
    }

    /**
     * 指定size加载
     */
    public static void displayImage(String url, int width, int height, SimpleDraweeView img, ImageView.ScaleType scaleType) {
        String format = "jpg";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            format = "webp";
        }
        displayImage(url, width, height, format, img, scaleType);
    }

    /**
     * 完整控制
     */
    public static void displayImage(String url, int width, int height, String format, SimpleDraweeView img, ImageView.ScaleType scaleType) {
        displayImage(url, width, height, format, img, scaleType, true, -1);
    }

    /**
     * 完整控制
     */
    public static void displayImage(String url, int width, int height, String format, SimpleDraweeView img, ImageView.ScaleType scaleType, boolean usePlaceHolder, int placeHolder) {
        // Null or empty URLs and null views return at once, leaving the view's current content in
        // place.
        if (TextUtils.isEmpty(url) || img == null) {
            return;
        }
        url = formatUrl(url, width, height, format);
        Context c = img.getContext();
        // isDestroyed exists only from API 17, so on older systems only isFinishing is checked.
        // Views whose context is not an Activity are always loaded.
        if (c instanceof Activity && (((Activity) c).isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && ((Activity) c).isDestroyed())) {
            // Activity环境已经销毁
            return;
        }

        try {
            Uri uri = Uri.parse(url);
            // The given place holder, or the default one for -1, unless usePlaceHolder is false.
            if (usePlaceHolder) {
                img.getHierarchy().setPlaceholderImage(placeHolder == -1 ? R.drawable.place_holder : placeHolder);
            }

            ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setAutoRotateEnabled(true);
            // ResizeOptions makes Fresco downsample while decoding. With either size zero, the
            // image decodes at full size.
            if (width > 0 && height > 0) {
                imageRequestBuilder.setResizeOptions(new ResizeOptions(width, height));
            }

            ImageRequest imageRequest = imageRequestBuilder.build();
            DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).build();
            img.setController(controller);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 格式化图片url
     */
    public static String formatUrl(String url, int width, int height) {
        String format = "jpeg";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            format = "webp";
        }
        return formatUrl(url, width, height, format);
    }

    /**
     * 格式化图片url
     */
    private static String formatUrl(String url, int width, int height, String format) {
        if (!url.startsWith("http") && !url.startsWith("res") && !url.startsWith("asset")) {
            url = "file://" + url;
        } else if (width > 0 && height > 0 && !TextUtils.isEmpty(format)) {
            url = url + "?imageView2/1/w/" + width + "/h/" + height + "/" + format;
        }
        return url;
    }
}
