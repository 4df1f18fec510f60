/*
 * Registers the device by posting its brand, CPU architecture, model, OS, app version, keys and
 * push client id as form fields to devices. The signing interceptor folds all of these fields into
 * the request signature.
 */
package com.valvidex.babyin.api;

import com.valvidex.babyin.data.Device;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 设备
 */
public interface DeviceAPI {
  @FormUrlEncoded @POST("devices") Call<ApiResponse<Device>> bindDevice(
      @Field("brand") String brand, @Field("cpu_arch") String cpu_arch,
      @Field("api_key") String api_key, @Field("device_key") String device_key,
      @Field("model") String model, @Field("osc") String osc, @Field("osv") String osv,
      @Field("version") String version, @Field("getui_client_id") String getui_client_id);
}
