/*
 * Declares the moment calls: posting, paging, fetching and deleting a baby's moments, and
 * commenting on a moment. Paths resolve against RetrofitAdapter.API_BASE_URL.
 */
package com.valvidex.babyin.api;

import com.valvidex.babyin.data.Comment;
import com.valvidex.babyin.data.Moment;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MomentAPI {

  /**
   * Attachments travel as one string form field rather than a file upload, so they are covered by
   * the form-field signature.
   */
  @POST("babies/{babyId}/moments") @FormUrlEncoded Call<ApiResponse<Moment>> postMoment(
      @Path("babyId") String babyId, @Field("shot_time") long shot_time,
      @Field("description") String description, @Field("attachments") String attachments);

  @GET("babies/{babyId}/moments") Call<ApiResponse<Moment[]>> moments(@Path("babyId") String babyId,
      @Query("offset") int offset, @Query("limit") int limit);

  @GET("moments/{momentId}") Call<ApiResponse<Moment>> moment(@Path("momentId") String momentId);

  /**
   * comment_id goes in the query and text goes in the form body, and both are signed. Retrofit
   * leaves comment_id out when it is null.
   */
  @POST("moments/{momentId}/comments") @FormUrlEncoded Call<ApiResponse<Comment>> comment(
      @Path("momentId") String momentId, @Field("text") String text,
      @Query("comment_id") String comment_id);

  @DELETE("moments/{momentId}") Call<ApiResponse<Void>> delete(@Path("momentId") String momentId);
}
