/*
 * Produces a five-digit random number as text: Math.random() is below 1, so the truncated int runs
 * from 10000 to 99998.
 */
package com.valvidex.babyin;

import com.valvidex.babyin.data.MomentAttachment;

public class Test {

  public void dosomethong() {
    String verificationCode = String.valueOf((int) (Math.random() * 89999D + 10000D));

  }

  MomentAttachment[] mediaAttachments;
}
