/*
 * Static entry points for the app's HTTP calls: each builds an OkHttp Request through
 * CommonRequest, wraps the caller's listener (plus a target class or storage directory) in a
 * DisposeDataHandle, and hands both to the matching CommonOkHttpClient method. That method
 * enqueues the call, so results arrive later through the listener rather than as a return value.
 * The priority flag is forwarded to the shared DNS resolver, except that the XML GET and the
 * download fix their own value.
 */
package com.chinamobile.middleware.okhttps.base;

import android.content.Context;

import com.chinamobile.middleware.okhttps.listener.DisposeDataCodeListener;
import com.chinamobile.middleware.okhttps.listener.DisposeDataHandle;
import com.chinamobile.middleware.okhttps.listener.DisposeDataListener;
import com.chinamobile.middleware.okhttps.listener.DisposeDownloadListener;
import com.chinamobile.middleware.okhttps.listener.DisposeXmlDataListener;
import com.chinamobile.middleware.okhttps.request.CommonRequest;
import com.chinamobile.middleware.okhttps.request.RequestParams;

import okhttp3.Request;

public class BaseRequestCenter {

    //====================================================Get XML==========================================================
    public static void getXMLRequest(Context context, String url, RequestParams
            params, DisposeDataListener listener, Class<?> clazz) {
        // There is no priority parameter here, because CommonOkHttpClient.getXml always builds its
        // client with priority true.
        Request request = CommonRequest.createGetRequest(url, params);
        //发送请求
        CommonOkHttpClient.getXml(context, request, new DisposeDataHandle(listener, clazz));
    }

    //====================================================Post XML==========================================================
    public static void postXMLRequest(Context context, boolean priority, String url, String params, final DisposeXmlDataListener listener) {
        Request request = CommonRequest.createPostXmlRequest(url, params);
        //发送请求
        CommonOkHttpClient.postXml(context, priority, request, new DisposeDataHandle(listener));
    }

    //====================================================Get Result====================================================
    public static void getResultRequest(Context context, boolean priority, String url, RequestParams
            params, final DisposeDataCodeListener listener) {
        // The listener gets only a status: 0 for 200, 301, 302 or 303, the raw HTTP code
        // otherwise, and -1 when the request fails, as mapped by CommonCallback.
        Request request = CommonRequest.createGetRequest(url, params);
        //发送请求
        CommonOkHttpClient.getCode(context, priority, request, new DisposeDataHandle(listener));
    }

    //===================================================Get Json===================================================
    public static void getRequest(Context context, boolean priority, String url, RequestParams
            params, DisposeDataListener listener, Class<?> clazz) {
        Request request = CommonRequest.createGetRequest(url, params);
        //发送请求
        CommonOkHttpClient.get(context, priority, request, new DisposeDataHandle(listener, clazz));
    }

    public static void postRequest(Context context, boolean priority, String url, RequestParams
            params, DisposeDataListener listener, Class<?> clazz) {
        // This is the same flow as getRequest, except the Request comes from createPostRequest
        // instead of createGetRequest.
        Request request = CommonRequest.createPostRequest(url, params);
        //发送请求
        CommonOkHttpClient.post(context, priority, request, new DisposeDataHandle(listener, clazz));
    }

    public static void downloadFile(Context context, String url, String storageDir, DisposeDownloadListener downloadListener) {
        // No query parameters are sent; the storage directory travels inside the handle for the
        // file callback to use.
        Request request = CommonRequest.createGetRequest(url, null);
        CommonOkHttpClient.downloadFile(context, request, new DisposeDataHandle(downloadListener, storageDir));
    }
}
