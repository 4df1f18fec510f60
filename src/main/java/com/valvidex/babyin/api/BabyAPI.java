/*
 * Declares the baby endpoints: creating and editing a baby profile, following one with a code,
 * listing followed babies, reading one baby and its relatives, updating a relation, making an
 * invitation and recording a visit. Each path is relative and resolves under
 * RetrofitAdapter.API_BASE_URL, so babies/{babyId} with id 42 becomes .../api/v1/babies/42.
 */
package com.valvidex.babyin.api;

import com.valvidex.babyin.data.Baby;
import com.valvidex.babyin.data.Invitation;
import com.valvidex.babyin.data.Relation;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 宝贝
 */
public interface BabyAPI {

  @POST("babies") @FormUrlEncoded Call<ApiResponse<Baby>> createBaby(@Field("nickname")
      String nickname, @Field("relation") String relation, @Field("gender") int gender,
      @Field("birthday") long datetime, @Field("avatar_key") String avatarKey);


  @POST("babies/follow") @FormUrlEncoded Call<ApiResponse<Baby>> follow(@Field("code")
      String code);

  /**
   * Paging is by offset and limit: offset 20 with limit 20 skips the first twenty records and asks
   * for the next twenty.
   */
  @GET("babies/followed") Call<ApiResponse<Baby[]>> babies(@Query("offset") int offset,
      @Query("limit") int limit);

  @GET("babies/{babyId}") Call<ApiResponse<Baby>> baby(@Path("babyId") String babyId);

  @GET("babies/{babyId}/relative") Call<ApiResponse<Relation>> relative(
      @Path("babyId") String babyId);

  @PUT("babies/{babyId}") @FormUrlEncoded Call<ApiResponse<Baby>> updateBaby(
      @Path("babyId") String babyId, @Field("nickname") String nickname,
      @Field("relation") String relation, @Field("gender") int gender,
      @Field("birthday") long datetime, @Field("avatar_key") String avatarKey);

  @POST("babies/{babyId}/update_relative") @FormUrlEncoded Call<ApiResponse<Void>> updateRelation(
      @Path("babyId") String babyId, @Field("relation") String relation);

  /**
   * With no form body, the signature for this call covers only the path and the timestamp,
   * deviceKey and version that the interceptor adds.
   */
  @POST("babies/{babyId}/invite") Call<ApiResponse<Invitation>> inviteCode(
      @Path("babyId") String babyId);

  @POST("babies/{babyId}/visit") Call<ApiResponse<Void>> visit(@Path("babyId") String babyId);

  @GET("babies/{babyId}/relatives") Call<ApiResponse<Relation[]>> followed(
      @Path("babyId") String babyId);
}
