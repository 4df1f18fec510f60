/*
 * Builds one shared Retrofit client, and the relative paths of the API interfaces resolve against
 * its base URL. Each request first passes a signing interceptor. It gathers the query and form
 * parameters, adds a timestamp, device key and version, signs the sorted string with HMAC-SHA1
 * under the channel's API secret, and attaches the results as headers. Responses go through a 20
 * MiB disk cache, and a network interceptor rewrites Cache-Control depending on Utility.isWifiOk.
 * The client is built on the first getInstance call and reused after that.
 */
package com.valvidex.babyin.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.valvidex.babyin.MApplication;
import com.valvidex.babyin.data.User;
import com.valvidex.babyin.util.ChannelUtil;
import com.valvidex.babyin.util.DeviceUtils;
import com.valvidex.babyin.util.Utility;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitAdapter {
  /** The system property babyin.server, where set, points the app at another server. */
  public static final String BASE_URL = System.getProperty("babyin.server", "http://babyin.example/");
  public static final String API_BASE_URL = BASE_URL + "api/v1/";

  private static final int TIME_OUT = 1000 * 30;
  private static final int UPLOAD_TIME_OUT = 1000 * 30;

  private static final String TAG = "Retrofit";

  private static Retrofit retrofit;

  private static final Interceptor REWRITE_CACHE_CONTROL_INTERCEPTOR =
      new Interceptor() {
        @Override public okhttp3.Response intercept(Chain chain) throws IOException {
          Request request = chain.request();
          if (!Utility.isWifiOk(MApplication.application)) {
            request = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build();
            Log.w(TAG, "no network");
          }

          Response originalResponse = chain.proceed(request);
          if (Utility.isWifiOk(MApplication.application)) {
            String cacheControl = request.cacheControl().toString();

            return originalResponse.newBuilder()
                .header("Cache-Control", cacheControl)
                .removeHeader("Pragma")
                .build();
          } else {
            return originalResponse.newBuilder()
                .header("Cache-Control", "public, only-if-cached, max-stale=2419200")
                .removeHeader("Pragma")
                .build();
          }
        }
      };

  /**
   * 获取 Retrofit 实例
   *
   * @return Retrofit 实例
   */
  public static synchronized Retrofit getInstance() {
    // Both overloads build from MApplication.application, and neither reads the ctx argument.
    return getInstance(MApplication.application);
  }

  private static String getVersion() {
    // This literal contains neither suffix, so the result is 0.1.0. That value goes into both the
    // signature and the Version header.
    return "0.1.0".replace(".debug", "").replace(".release", "");
  }

  /**
   * 获取 Retrofit 实例
   *
   * @param ctx 传入全局 context
   * @return Retrofit 实例
   */
  public static synchronized Retrofit getInstance(Context ctx) {
    // Because the method is synchronized and checks for null, the first caller builds the client
    // and every later caller gets the same object.
    if (retrofit == null) {

      HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
      // Level NONE logs nothing. This interceptor is added after the signing one, so a higher
      // level would show the signed headers.
      logging.setLevel(HttpLoggingInterceptor.Level.NONE);

      // 按排序后的参数签名请求
      Interceptor verifyInterceptor = new Interceptor() {
        @Override public Response intercept(Chain chain) throws IOException {
          Request request = chain.request();
          String path = request.url().encodedPath();
          // encodedPath starts with a slash, which is stripped so that the signed path reads
          // api/v1/babies rather than /api/v1/babies.
          if (path.charAt(0) == '/') {
            path = path.substring(1);
          }
          // This is seconds since the epoch. The same string feeds the signature, the Time-Stamp
          // header and the user signature.
          String time_stamp = String.valueOf(System.currentTimeMillis() / 1000L);

          String device_key = DeviceUtils.getDeviceId(MApplication.application);
          String version = getVersion();


          // The TreeMap keeps keys in String order, and each key holds a list so that a repeated
          // parameter keeps all its values.
          TreeMap<String, ArrayList<String>> paramsMap = new TreeMap<>();

          String queryString = request.url().encodedQuery();
          if (!TextUtils.isEmpty(queryString)) {
            String[] fields = queryString.split("&");
            for (int i = 0; i < fields.length; i++) {
              // Keys stay encoded and values are decoded. A piece that splits into anything other
              // than two parts is skipped, so a=, a and a=b=c are not signed.
              String[] pair = fields[i].split("=");
              if (pair.length == 2) {
                if (paramsMap.containsKey(pair[0])) {
                  paramsMap.get(pair[0]).add(URLDecoder.decode(pair[1]));
                } else {
                  paramsMap.put(pair[0], createArray(URLDecoder.decode(pair[1])));
                }
              }
            }
          }

          RequestBody body = request.body();
          // Only url-encoded form bodies contribute parameters; a multipart or other body is not
          // part of the signature.
          if (body instanceof FormBody) {
            FormBody formBody = (FormBody) request.body();

            for (int i = 0; i < formBody.size(); i++) {
              String key = URLDecoder.decode(formBody.encodedName(i));
              String value = URLDecoder.decode(formBody.encodedValue(i));
              if (paramsMap.containsKey(key)) {
                paramsMap.get(key).add(value);
              } else {
                ArrayList<String> array = new ArrayList<>();
                array.add(value);
                paramsMap.put(key, array);
              }
            }
          }


          // put replaces any existing entry, so a caller parameter named timestamp, deviceKey or
          // version is dropped in favour of these values.
          paramsMap.put("timestamp", createArray(time_stamp));
          paramsMap.put("deviceKey", createArray(device_key));
          paramsMap.put("version", createArray(version));
          String sortedQueryString = "";

          Iterator<Map.Entry<String, ArrayList<String>>> it = paramsMap.entrySet().iterator();
          while (it.hasNext()) {
            Map.Entry<String, ArrayList<String>> entry = it.next();
            // Values are sorted within each key, so the order in which fields were added does not
            // change the signature.
            Collections.sort(entry.getValue());
            for (int i = 0; i < entry.getValue().size(); i++) {
              sortedQueryString +=
                  entry.getKey() + "=" + entry.getValue().get(i) + "&";
            }
          }

          //去掉最后一个&
          sortedQueryString = sortedQueryString.substring(0, sortedQueryString.length() - 1);

          // The three added entries ensure there is always a trailing & to trim. For example,
          // babies/followed?offset=0&limit=20 is signed as
          // api/v1/babies/followed?deviceKey=D&limit=20&offset=0&timestamp=T&version=0.1.0.
          String signString = path + '?' + sortedQueryString;

          String sign = hmac_sha1(signString);

          // hmac_sha1 yields 40 lowercase hex characters. Those characters, not the raw MAC, are
          // Base64-encoded as URL-safe text without line breaks, then URL-encoded for the header.
          sign = URLEncoder.encode(Base64.encodeToString(sign.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));

          Request.Builder builder = request.newBuilder()
              .addHeader("Time-Stamp", time_stamp)
              .addHeader("Device-Key", device_key)
              .addHeader("Version", getVersion())
              .addHeader("Authorization", ChannelUtil.getAPIKEY() + ":" + sign)
              .addHeader("channel", ChannelUtil.getChannel());
          if (User.Companion.getCurrent() != null) {
            // The user's api_token is joined with the same timestamp, keyed with the API secret
            // rather than the token, and encoded the same way as the main signature.
            String userSignString =
                User.Companion.getCurrent().getApi_token() + time_stamp; // 用户授权串, 进行sha1加密
            String userSign = hmac_sha1(userSignString);
            userSign = URLEncoder.encode(Base64.encodeToString(userSign.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));

            builder.addHeader("User-Authorization", userSign);
          }

          request = builder.build();

          // Both exceptions are rethrown as UnknownHostException, an IOException, which is the
          // type OkHttp reports as a network failure.
          try {
            return chain.proceed(request);
          } catch (java.lang.SecurityException e) {
            throw new UnknownHostException("Unable to resolve host");
          } catch (java.util.NoSuchElementException e) {
            throw new UnknownHostException("Unable to resolve host");
          }
        }
      };

      // The cache lives in the app cache directory under okhttpCache and holds at most 20 * 1024 *
      // 1024 = 20971520 bytes.
      File httpCacheDirectory = new File(MApplication.application.getCacheDir(), "okhttpCache");
      //缓存大小为20M
      int cacheSize = 20 * 1024 * 1024;
      //创建缓存对象
      Cache cache = new Cache(httpCacheDirectory, cacheSize);

      // Setup the okHttpClient for use with Retrofit
      OkHttpClient okHttpClient =
          new OkHttpClient.Builder().addInterceptor(verifyInterceptor)
              .cache(cache)
              .addNetworkInterceptor(REWRITE_CACHE_CONTROL_INTERCEPTOR)
              .connectTimeout(UPLOAD_TIME_OUT, TimeUnit.MILLISECONDS)
              .readTimeout(TIME_OUT, TimeUnit.MILLISECONDS)
              .retryOnConnectionFailure(true)
              .addInterceptor(logging)
              .build();

      // Gson turns the JSON bodies into the ApiResponse envelopes that BaseApiListener unwraps.
      retrofit = new Retrofit.Builder().baseUrl(API_BASE_URL)
          .addConverterFactory(GsonConverterFactory.create())
          .client(okHttpClient)
          .build();
    }
    return retrofit;
  }

  /**
   * Copies the request and writes its body into an okio Buffer to read it back as UTF-8. An
   * IOException returns the text "did not work", while other exceptions propagate.
   */
  static private String stringifyRequestBody(Request request) {
    try {
      final Request copy = request.newBuilder().build();
      final Buffer buffer = new Buffer();
      copy.body().writeTo(buffer);
      return buffer.readUtf8();
    } catch (final IOException e) {
      return "did not work";
    }
  }

  private static ArrayList<String> createArray(String value) {
    ArrayList<String> result = new ArrayList<String>();
    result.add(value);
    return result;
  }

  /**
   * Keys HMAC-SHA1 with ChannelUtil.getAPISECRET() in UTF-8 and returns the MAC as hex. Any
   * exception leaves the result as an empty string.
   */
  public static String hmac_sha1(String datas) {
    String reString = "";

    try {
      byte[] data = ChannelUtil.getAPISECRET().getBytes("UTF-8");
      SecretKey secretKey = new SecretKeySpec(data, "HmacSHA1");
      Mac mac;
      mac = Mac.getInstance("HmacSHA1");
      mac.init(secretKey);
      byte[] text = datas.getBytes("UTF-8");
      byte[] result = mac.doFinal(text);
      reString = bytesToHexString(result);
    } catch (Exception e) {
    }

    return reString;
  }

  /**
   * Masking with 0xFF maps a negative byte into 0..255, so byte -1 gives ff instead of ffffffff.
   * Single digits are zero-padded, so 0x0a gives 0a, and 20 SHA-1 bytes give 40 characters.
   */
  public static final String bytesToHexString(byte[] bArray) {
    StringBuffer sb = new StringBuffer(bArray.length);
    String sTemp;
    for (int i = 0; i < bArray.length; i++) {
      sTemp = Integer.toHexString(0xFF & bArray[i]);
      if (sTemp.length() < 2) sb.append(0);
      sb.append(sTemp);
    }
    return sb.toString();
  }
}
