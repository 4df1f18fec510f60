/*
 * Fetches, through signed GET requests, an upload token for a given bucket and image URL, and the
 * list of upload schemas.
 */
package com.valvidex.babyin.api;

import com.valvidex.babyin.data.QiniuSchema;
import com.valvidex.babyin.data.QiniuToken;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 七牛
 */
public interface QiniuAPI {
  @GET("qiniu/upload_token") Call<ApiResponse<QiniuToken>> upload_token(@Query("bucket")
      String bucket, @Query("image_url") String image_url);

  @GET("qiniu/upload_schema") Call<ApiResponse<QiniuSchema[]>> upload_schema();
}
