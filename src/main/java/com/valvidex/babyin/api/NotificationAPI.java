/*
 * Reads a baby's moment notifications page by page using offset and limit, and fetches their total
 * count through a separate endpoint.
 */
package com.valvidex.babyin.api;

import com.valvidex.babyin.data.MomentNotification;
import com.valvidex.babyin.data.NotificationCount;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 动态消息提示
 */
public interface NotificationAPI {

  @GET("babies/{babyId}/moments/notifications")
  Call<ApiResponse<MomentNotification[]>> notifications(@Path("babyId") String babyId,
      @Query("offset") int offset, @Query("limit") int limit);

  @GET("babies/{babyId}/moments/notifications/total_count")
  Call<ApiResponse<NotificationCount>> notificationCount(@Path("babyId") String babyId);
}
