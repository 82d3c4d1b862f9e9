/*
 * Builds OkHttp requests from a URL and RequestParams: GET puts the pairs in the query, POST puts
 * them in a form body, and the XML variant posts raw text as text/xml in UTF-8. Pairs go in the
 * map's insertion order.
 */
package com.chinamobile.middleware.okhttps.request;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 描述：根据参数生成 OkHttp 的请求
 */
public class CommonRequest {
    private static final MediaType XML_TYPE = MediaType.parse("text/xml; charset=utf-8");

    /**
     * GET with the params, which may be null, added to the URL's query.
     */
    public static Request createGetRequest(String url, RequestParams params) {
        // HttpUrl.get throws IllegalArgumentException for a URL that can't be parsed or isn't http
        // or https.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.mUrlParams.entrySet()) {
                // addQueryParameter percent-encodes, so the value a b is sent as a%20b.
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return new Request.Builder().url(urlBuilder.build()).get().build();
    }

    /**
     * POST with the params as a form body.
     */
    public static Request createPostRequest(String url, RequestParams params) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.mUrlParams.entrySet()) {
                bodyBuilder.add(entry.getKey(), entry.getValue());
            }
        }
        return new Request.Builder().url(url).post(bodyBuilder.build()).build();
    }

    /**
     * POST with the XML text as the body.
     */
    public static Request createPostXmlRequest(String url, String xml) {
        return new Request.Builder().url(url).post(RequestBody.create(XML_TYPE, xml)).build();
    }
}
