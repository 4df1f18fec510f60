package com.valvidex.babyin.api;

/**
 * A failed call: the HTTP code (0 when there is none) and the message to show.
 */
public class ApiErrorMessage {
  private int code;

  private String message;

  public ApiErrorMessage(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
