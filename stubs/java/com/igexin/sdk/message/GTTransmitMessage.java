/*
 * Stand-in for the Getui push SDK's GTTransmitMessage, written for this app: not the real SDK.
 * A pass-through message: the payload bytes the sender pushed.
 */
package com.igexin.sdk.message;

public class GTTransmitMessage {
  private byte[] payload;

  public byte[] getPayload() {
    return payload;
  }

  public void setPayload(byte[] payload) {
    this.payload = payload;
  }
}
