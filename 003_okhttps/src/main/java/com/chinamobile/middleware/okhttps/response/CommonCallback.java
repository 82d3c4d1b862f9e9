package com.chinamobile.middleware.okhttps.response;

import android.os.Handler;
import android.os.Looper;

import com.chinamobile.middleware.okhttps.listener.DisposeDataCodeListener;
import com.chinamobile.middleware.okhttps.listener.DisposeDataHandle;
import com.chinamobile.middleware.okhttps.listener.DisposeDataListener;
import com.chinamobile.middleware.okhttps.listener.DisposeHandleCookieListener;
import com.chinamobile.middleware.okhttps.utils.L;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Maps an OkHttp result to a single status code for DisposeDataCodeListener. No response body is
 * parsed.
 */
public class CommonCallback implements Callback {

    private static final String TAG = "CommonCallback";

    protected final String RESULT_CODE = "ecode";
    protected final int RESULT_CODE_VALUE = 0;
    protected final String ERROR_MSG = "emsg";
    protected final String EMPTY_MSG = "";
    protected final String COOKIE_STORE = "Set-Cookie";
    protected final int NETWORK_ERROR = -1;
    protected final int DEFAULT_ERROR = -2;
    protected final int OTHER_ERROR = -3;

    protected Handler mDeliveryHandler;
    private DisposeDataCodeListener mListener;

    public CommonCallback(DisposeDataHandle handle) {
        //Response接口的结果监听器
        this.mListener = handle.mCodeListener;
        // Bound to the main looper so that posted work runs on the UI thread.
        mDeliveryHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 请求失败之后调用
     * Called when the request could not be executed due to cancellation, a connectivity problem or
     * timeout. Because networks can fail during an exchange, it is possible that the remote server
     * accepted the request before the failure.
     */
    @Override
    public void onFailure(Call call, final IOException e) {
        L.i("OkHttpDns callback onFailure");
        // OkHttp calls onFailure on a background thread. Posting moves the listener call onto the
        // main thread.
        mDeliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onCodeCallback(NETWORK_ERROR);
            }
        });
    }


    /**
     * 获取响应结果的返回码
     *
     * @param call
     * @param response OkHttp的响应结果
     *                 Called when the HTTP response was successfully returned by the remote
     *                 server. The callback may proceed to read the response body with {@link
     *                 Response#body}. The response is still live until its response body is
     *                 closed with {@code response.body().close()}. The recipient of the callback
     *                 may even consume the response body on another thread.
     *                 <p>
     *                 <p>Note that transport-layer success (receiving a HTTP response code,
     *                 headers and body) does not necessarily indicate application-layer
     *                 success: {@code response} may still indicate an unhappy HTTP response
     *                 code like 404 or 500.
     */
    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        int resultCode = response.code();
        // Only the status is read, so the reply is closed here to free its connection.
        response.close();
        L.i("CommonCallback--->OkHttpDns result code:" + resultCode);

        // 200 and the redirect codes collapse to 0. Any other status, for example 404 or 500,
        // reaches the listener unchanged.
        if(resultCode == 200 || resultCode == 302 || resultCode == 301 || resultCode == 303) {
            resultCode = 0;
        }

        // Unlike onFailure, this runs on OkHttp's callback thread. The listener must switch
        // threads before touching views.
        mListener.onCodeCallback(resultCode);

    }

    /**
     * The reason handed to onFailure: the error code under RESULT_CODE, the message under
     * ERROR_MSG.
     */
    protected JSONObject reason(int code, String msg) {
        JSONObject reasonObj = new JSONObject();
        try {
            reasonObj.put(RESULT_CODE, code);
            reasonObj.put(ERROR_MSG, msg == null ? EMPTY_MSG : msg);
        } catch (JSONException e) {
            L.i("CommonCallback reason:" + e.getMessage());
        }
        return reasonObj;
    }

    /**
     * Reads the body here, off the main thread, and hands it to handleResponse on the main thread.
     */
    protected void postResponse(final Response response) throws IOException {
        final String result = response.body().string();
        mDeliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                handleResponse(response, result);
            }
        });
    }

    /**
     * Where the callbacks that read the body deliver it.
     */
    protected void handleResponse(Response response, String result) {
    }

    /**
     * Posts the failure to the listener on the main thread.
     */
    protected void postFailure(final DisposeDataListener listener, final int code, final String msg) {
        mDeliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(reason(code, msg));
            }
        });
    }

    /**
     * Hands the reply's Set-Cookie values to a listener that asks for them.
     */
    protected void handleCookie(DisposeDataListener listener, Response response) {
        if (listener instanceof DisposeHandleCookieListener) {
            ((DisposeHandleCookieListener) listener).onCookie(new ArrayList<>(response.headers(COOKIE_STORE)));
        }
    }
}
