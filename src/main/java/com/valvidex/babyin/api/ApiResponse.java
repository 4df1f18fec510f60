package com.valvidex.babyin.api;

/**
 * The envelope every API call answers with: success, the data of the call, and a message.
 */
public class ApiResponse<T> {
  private boolean success;

  private T data;

  public String message;

  public boolean isSuccess() {
    return success;
  }

  public T getData() {
    return data;
  }
}
