/*
 * Ordered string pairs for the request builders; putting a key again replaces its value but keeps
 * its first position.
 */
package com.chinamobile.middleware.okhttps.request;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The caller's key/value pairs, sent in the order they were put.
 */
public class RequestParams {
    public final Map<String, String> mUrlParams = new LinkedHashMap<>();

    public void put(String key, String value) {
        mUrlParams.put(key, value);
    }
}
