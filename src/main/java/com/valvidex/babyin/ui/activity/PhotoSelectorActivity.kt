/*
 * Lists the images in the device's external media store, lets the user pick up to 99 of them, and
 * passes the picks on to a publishing screen or a preview screen. onCreate sets up the list
 * adapter, loads the photos into it, binds the button handlers and then registers with EventBus.
 * PhotoSelectedEvent and PreviewEvent arrive through that bus and are handled on the main thread.
 * The adapter holds the shared state: its photos and selectedPhotos lists drive the counter label,
 * the preview target and the extras passed to the next screen. onDestroy unregisters the activity
 * from the bus.
 */
package com.valvidex.babyin.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.widget.TextView

import com.valvidex.babyin.R
import com.valvidex.babyin.data.Photo
import com.valvidex.babyin.data.PhotoSelectorAdapter
import com.valvidex.babyin.event.PhotoSelectedEvent
import com.valvidex.babyin.event.PreviewEvent
import com.valvidex.babyin.util.TrackUtil

import java.io.File
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale

import kotterknife.bindView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.sdk25.coroutines.onClick

class PhotoSelectorActivity : BaseActivity() {

    val recyclerView by bindView<RecyclerView>(R.id.recycler_view);
    val complete by bindView<TextView>(R.id.btn_complete)
    val preview by bindView<TextView>(R.id.btn_preview);
    val cancel by bindView<TextView>(R.id.cancel);

    /**
     * Filled once by loadDatas and then handed to the adapter.
     */
    val list = ArrayList<Photo>()
    val adapter = PhotoSelectorAdapter();
    lateinit var layoutManager: LinearLayoutManager
    /**
     * Reduces a timestamp to its calendar day in the default locale, so two photos taken at
     * different hours on the same day format to equal strings.
     */
    var sdf = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
    /**
     * Page name passed as the first argument to every TrackUtil.trackEvent call here.
     */
    val pv = "post.selectphoto";
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_selector);
        initDatas()
        bindEvents();
        TrackUtil.trackEvent(pv, "view");

        EventBus.getDefault().register(this);
    }

    fun initDatas() {
        layoutManager = LinearLayoutManager(this);
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter;

        loadDatas();

    }

    fun bindEvents() {
        complete.setOnClickListener {
            TrackUtil.trackEvent(pv, "select.complete.click")
            // This local shadows the field list and holds only the photos the adapter reports as
            // selected.
            val list = adapter.getSelectedPhotos();
            if (list.size == 0)
                return@setOnClickListener;

            // The 99 limit matches the denominator shown in the counter label.
            if (list.size > 99) {
                showToast("已选照片超过99张")
                return@setOnClickListener;
            }

            // For example, photos from the 3rd and the 4th of a month format differently, so
            // PublishArrayActivity is chosen; if every photo falls on one day, PublishActivity is
            // chosen.
            var isAllPhotosInSameDay = true;

            val dateString = sdf.format(list.get(0).date);
            list.forEach {
                val d = sdf.format(it.date);
                if (d != dateString) {
                    isAllPhotosInSameDay = false;
                }
            }

            if (isAllPhotosInSameDay) {
                val intent = Intent(this, PublishActivity::class.java)
                // Both branches use the same extra key, and finish drops the selector from the
                // back stack.
                intent.putExtra(PublishActivity.PARAM_IMAGES, adapter.getSelectedPhotos() as Serializable)
                startActivity(intent)
                finish()
            } else {
                val intent = Intent(this, PublishArrayActivity::class.java)
                intent.putExtra(PublishArrayActivity.PARAM_IMAGES, adapter.getSelectedPhotos() as Serializable)
                startActivity(intent)
                finish()
            }
        }

        cancel.onClick {
            TrackUtil.trackEvent(pv, "select.cancle.click")
            adapter.photos.forEach {
                it.isSelected = false;
            }
            adapter.notifyDataSetChanged()
            complete.setText("完成 (0/99)")
        };
        back.onClick {
            TrackUtil.trackEvent(pv, "btn.back.click")
            finish();
        };
        // With nothing selected, the first photo of the full list is previewed, and an empty list
        // does nothing. The event goes through the bus, so onPreviewEvent opens the screen.
        preview.onClick {
            TrackUtil.trackEvent(pv, "photo.preview.click")
            if (adapter.getSelectedPhotos().size == 0) {
                if (adapter.photos.size > 0) {
                    EventBus.getDefault().post(PreviewEvent(adapter.photos.get(0)))
                }
            } else {
                EventBus.getDefault().post(PreviewEvent(adapter.getSelectedPhotos().get(0)))
            }
        };
    }

    fun loadDatas() {
        // Asks the media scanner to rescan the external storage root before the media store is
        // queried.
        val uri = Uri.parse("file://" + Environment.getExternalStorageDirectory())
        val scanFileIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
        sendBroadcast(scanFileIntent)

        val imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_ADDED)
        // The query has no filter or sort order, so rows come back in the provider's default
        // order.
        val cursor = contentResolver.query(imageUri, projection, null, null, null)
        val data = cursor!!.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)
        val date = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED)


        // Walks the cursor from the last row back to the first. A continue inside a do-while jumps
        // to the moveToPrevious check, so a missing file is skipped without ending the loop.
        if (cursor.moveToLast()) {
            do {
                val path = cursor.getString(data)

                if (!File(path).exists()) {
                    continue;
                }

                // DATE_ADDED is in seconds; multiplying by 1000 gives milliseconds, for example
                // 1500000000 becomes 1500000000000.
                val d = cursor.getLong(date) * 1000;
                val photo = Photo(path, d)
                list.add(photo);
            } while (cursor.moveToPrevious())
        }

        cursor.close();
        adapter.setDatas(list)
    }

    override fun finish() {
        super.finish()

    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this);
    }

    /**
     * A non-empty dateString selects a whole day through the adapter. The label is refreshed after
     * every event, so 5 selected photos show (5/99).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoSelectedEvent(event: PhotoSelectedEvent) {

        if(!TextUtils.isEmpty(event.dateString)){
            adapter.selectDate(event.dateString!!);
        }


        val count = adapter.getSelectedPhotos().size;
        complete.setText("完成 (${count}/99)")

    }

    /**
     * A selected photo is previewed among the selected photos, at its index in that list.
     * Otherwise it is previewed among all photos, at its index there. Both indexes are found with
     * indexOf, so they depend on Photo equality.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPreviewEvent(event: PreviewEvent) {
        TrackUtil.trackEvent(pv, "photo.preview.click")
        event.current?.let {
            if (it.isSelected) {
                val list = adapter.getSelectedPhotos();
                val index = list.indexOf(it)
                val intent = Intent(this, PreviewActivity::class.java)
                intent.putExtra(PreviewActivity.PARAM_IMAGES, list as Serializable)
                intent.putExtra(PreviewActivity.PARAM_INDEX, index)
                startActivity(intent)

            } else {
                val list = adapter.photos;
                val index = list.indexOf(it)
                val intent = Intent(this, PreviewActivity::class.java)
                // All of the phone's photos can be too many for an intent's extras, so the preview
                // takes them from here.
                PreviewActivity.allPhotos = list
                intent.putExtra(PreviewActivity.PARAM_ALL_PHOTOS, true)
                intent.putExtra(PreviewActivity.PARAM_INDEX, index)
                startActivity(intent)
            }
        }
    }

}
