/*
 * Builds a fresh OkHttpClient for every request and enqueues the call asynchronously, choosing the
 * response callback by format: XML, status code only, JSON or file download. Each client gets
 * 30-second connect, read and write timeouts, follows redirects and uses the single
 * OkHttpClientDns instance. Each build overwrites that instance's priority flag, so concurrent
 * builds share whichever value was set last. Every method returns the enqueued Call so the caller
 * can cancel it.
 */
package com.chinamobile.middleware.okhttps.base;

import android.content.Context;

import com.chinamobile.middleware.okhttps.listener.DisposeDataHandle;
import com.chinamobile.middleware.okhttps.response.CommonCallback;
import com.chinamobile.middleware.okhttps.response.CommonFileCallback;
import com.chinamobile.middleware.okhttps.response.CommonJsonCallback;
import com.chinamobile.middleware.okhttps.response.CommonXmlCallback;
import com.chinamobile.middleware.okhttps.utils.L;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 描述：进行OkHttpClient参数的配置和请求的处理
 */
public class CommonOkHttpClient {
    //  设置请求超时时间
    private static final int TIME_OUT = 30;

    public static OkHttpClient buildOkHttpClient(Context context, boolean priority) {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        //设置超时
        okHttpClientBuilder.connectTimeout(TIME_OUT, TimeUnit.SECONDS);
        okHttpClientBuilder.readTimeout(TIME_OUT, TimeUnit.SECONDS);
        // Each timeout applies separately, so a slow transfer can run longer overall as long as no
        // single read or write stalls past 30 seconds.
        okHttpClientBuilder.writeTimeout(TIME_OUT, TimeUnit.SECONDS);
        //设置自动重定向
        okHttpClientBuilder.followRedirects(true);

        L.i("开始构建okhttp OkHttpClient");

        // getInstance also replaces the resolver's static Context with this one, and lookup later
        // uses it to read the system setting.
        OkHttpClientDns okHttpDns = OkHttpClientDns.getInstance(context);
        okHttpDns.setNetworkPriority(priority);
        okHttpClientBuilder.dns(okHttpDns);

        return okHttpClientBuilder.build();
    }

    public static Call getXml(Context context, Request request, DisposeDataHandle handle) {
        // Priority is fixed to true for XML GETs, whatever the caller wanted.
        OkHttpClient okHttpClient = buildOkHttpClient(context, true);
        Call call = okHttpClient.newCall(request);
        call.enqueue(new CommonXmlCallback(handle));
        return call;
    }

    public static Call postXml(Context context, boolean priority, Request request, DisposeDataHandle dataHandle) {
        OkHttpClient okHttpClient = buildOkHttpClient(context, priority);
        Call call = okHttpClient.newCall(request);
        call.enqueue(new CommonXmlCallback(dataHandle));

        return call;
    }

    public static Call getCode(Context context, boolean priority, Request request, DisposeDataHandle dataHandle) {
        OkHttpClient okHttpClient = buildOkHttpClient(context, priority);
        Call call = okHttpClient.newCall(request);
        // CommonCallback reports only the status code and closes the response without reading the
        // body.
        call.enqueue(new CommonCallback(dataHandle));
        return call;
    }

    /**
     * 通过该方法处理通用的json header头格式的请求
     *
     * @param request
     * @param dataHandle
     */
    public static Call get(Context context, boolean priority, Request
            request, DisposeDataHandle dataHandle) {
        OkHttpClient okHttpClient = buildOkHttpClient(context, priority);
        Call call = okHttpClient.newCall(request);
        // get and post differ only in how the Request was built; both parse through
        // CommonJsonCallback.
        call.enqueue(new CommonJsonCallback(dataHandle));
        return call;
    }

    /**
     * 通过该方法处理通用的json body体格式的请求
     *
     * @param request
     * @param dataHandle
     */
    public static Call post(Context context, boolean priority, Request request, DisposeDataHandle dataHandle) {
        OkHttpClient okHttpClient = buildOkHttpClient(context, priority);
        Call call = okHttpClient.newCall(request);
        call.enqueue(new CommonJsonCallback(dataHandle));
        return call;
    }

    public static Call downloadFile(Context context, Request request, DisposeDataHandle dataHandle) {
        // Downloads always use priority false.
        OkHttpClient okHttpClient = buildOkHttpClient(context, false);
        Call call = okHttpClient.newCall(request);
        call.enqueue(new CommonFileCallback(dataHandle));
        return call;
    }

}
