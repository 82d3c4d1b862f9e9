/*
 * Logs info messages under one fixed tag, and also prefixes every message with that same tag text.
 */
package com.chinamobile.middleware.okhttps.utils;

import android.util.Log;

public class L {
    private static final String Tag = "SHCMCC_OkHttps";

    public static void i(String content) {
        content = "SHCMCC_OkHttps:" + content;
        Log.i(Tag, content);
    }

}
