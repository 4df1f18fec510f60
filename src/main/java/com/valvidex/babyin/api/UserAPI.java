/*
 * Covers mobile login and profile edits. smsLoginCode requests a code for a number, login
 * exchanges the number and code for a User, and updateUser and logout act on the account in use.
 */
package com.valvidex.babyin.api;

import com.valvidex.babyin.data.SmsCode;
import com.valvidex.babyin.data.User;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.PUT;

/**
 * 用户
 */
public interface UserAPI {

  @PUT("users/me") @FormUrlEncoded Call<ApiResponse<User>> updateUser(
      @Field("nickname") String nickname, @Field("avatar_key") String avatar_key);

  @POST("users/sms_login_code") @FormUrlEncoded Call<ApiResponse<SmsCode>> smsLoginCode(
      @Field("mobile") String mobile);

  @POST("users/me/logout") Call<ApiResponse<User>> logout();

  @FormUrlEncoded @POST("users/login_by_mobile") Call<ApiResponse<User>> login(
      @Field("mobile") String mobile, @Field("code") String code);
}
