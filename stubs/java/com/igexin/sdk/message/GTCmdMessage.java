/*
 * Stand-in for the Getui push SDK's GTCmdMessage, written for this app: not the real SDK. The
 * result of a command; the app reads nothing from it.
 */
package com.igexin.sdk.message;

public class GTCmdMessage {
}
