/*
 * Holds the app's custom permission name as a string constant.
 */
package com.valvidex.babyin;

public final class Manifest {
  public static final class permission {
    public static final String babyin="getui.permission.GetuiService.com.spk.babyin";
  }
}
