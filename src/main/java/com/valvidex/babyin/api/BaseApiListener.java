/*
 * Adapts a Retrofit callback for ApiResponse envelopes into two hooks. onApiSuccess gets the
 * unwrapped data. onApiFailure gets an ApiErrorMessage holding the HTTP code and either the
 * server's message or a localized network-error text. Subclasses implement only these two hooks.
 */
package com.valvidex.babyin.api;

import com.valvidex.babyin.MApplication;
import com.valvidex.babyin.R;
import com.valvidex.babyin.util.JSONUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseApiListener<T> implements Callback<ApiResponse<T>> {
  protected BaseApiListener() {
  }

  protected abstract void onApiFailure(ApiErrorMessage response);

  protected abstract void onApiSuccess(T response);

  @Override public void onResponse(Call<ApiResponse<T>> call, Response<ApiResponse<T>> response) {

    int code = 0;

    // All four checks must pass: a 2xx status is not enough when the body's own flag reports
    // failure. The data is handed on even when it is null.
    if (response != null
        && response.body() != null
        && response.isSuccessful()
        && response.body().isSuccess()) {
      if (response.body().getData() != null) {
        onApiSuccess(response.body().getData());
      } else {
        onApiSuccess(null);
      }
    } else {
      // Any exception here, such as a missing or unparsable error body, falls to the catch and
      // gives code 0 with the network-error text.
      try {
        // A successful status whose body says no carries the server's message in that body
        ApiResponse apiMessage = response.isSuccessful() ? response.body()
            : JSONUtil.toObject(response.errorBody().string(), ApiResponse.class);
        if (response != null) code = response.code();
        // A null envelope, such as an empty 2xx body, gets the network-error text in place of a
        // server message.
        ApiErrorMessage message =
            new ApiErrorMessage(code, apiMessage == null ? MApplication.application.getResources()
                .getString(R.string.message_network_error) : apiMessage.message);

        onApiFailure(message);
      } catch (Exception e) {
        try {
          e.printStackTrace();
          ApiErrorMessage message = new ApiErrorMessage(0,
              MApplication.application.getResources()
                  .getString(R.string.message_network_error));

          onApiFailure(message);
        } catch (Exception e2) {
          e2.printStackTrace();
        }
      }
    }
  }

  /**
   * Transport failures such as timeouts or lost connections get code 0, the same code used when a
   * response could not be read.
   */
  @Override public void onFailure(Call<ApiResponse<T>> call, Throwable t) {
    t.printStackTrace();
    ApiErrorMessage message = new ApiErrorMessage(0, MApplication.application.getResources()
        .getString(R.string.message_network_error));

    onApiFailure(message);
  }
}
