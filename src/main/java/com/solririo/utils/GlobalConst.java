/*
 * Holds fixed strings for a check endpoint, a source tag and a version.
 */
package com.solririo.utils;

public class GlobalConst {
    public static final String SERVER  = "http://203.0.113.1:5050/check";
    public static final String SOURCE  = "newsanguo_android_newsg-gp_20240921";
    public static final String VERSION = "1.14.0";
}
