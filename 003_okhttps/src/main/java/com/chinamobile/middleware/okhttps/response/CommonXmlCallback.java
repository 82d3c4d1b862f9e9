/*
 * Answers an XML request through one of two listeners: the XML listener if the handle has one,
 * else the data listener. A reply goes through the base class's postResponse to handleResponse. A
 * data listener gets the text as it is, or an object read by Simple XML, with the cookies first.
 */
package com.chinamobile.middleware.okhttps.response;

import com.chinamobile.middleware.okhttps.listener.DisposeDataHandle;
import com.chinamobile.middleware.okhttps.listener.DisposeDataListener;
import com.chinamobile.middleware.okhttps.listener.DisposeXmlDataListener;
import com.chinamobile.middleware.okhttps.utils.L;

import java.io.IOException;

import org.json.JSONObject;
import org.simpleframework.xml.core.Persister;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Delivers an XML reply on the main thread: the text to a DisposeXmlDataListener; to a
 * DisposeDataListener the text, or an instance of the handle's class read with Simple XML.
 */
public class CommonXmlCallback extends CommonCallback {

    private DisposeDataListener mDataListener;
    private DisposeXmlDataListener mXmlListener;
    private Class<?> mClass;

    public CommonXmlCallback(DisposeDataHandle handle) {
        super(handle);
        this.mDataListener = handle.mListener;
        this.mXmlListener = handle.mXmlListener;
        this.mClass = handle.mClass;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        L.i("CommonXmlCallback onFailure:" + e.getMessage());
        // Posted here because failure calls the listener directly, and listeners are answered on
        // the main thread.
        mDeliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                failure(NETWORK_ERROR, e.getMessage());
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        postResponse(response);
    }

    @Override
    protected void handleResponse(Response response, String result) {
        L.i("CommonXmlCallback result code:" + response.code());
        if (!response.isSuccessful()) {
            failure(OTHER_ERROR, "HTTP " + response.code());
            return;
        }
        // An XML listener gets the raw text, with no class reading and no cookie call.
        if (mXmlListener != null) {
            mXmlListener.onSuccess(result);
            return;
        }
        Object responseObj;
        try {
            // Persister.read declares Exception, so any read failure, such as a missing required
            // element, becomes DEFAULT_ERROR.
            responseObj = mClass == null ? result : new Persister().read(mClass, result);
        } catch (Exception e) {
            failure(DEFAULT_ERROR, e.getMessage());
            return;
        }
        handleCookie(mDataListener, response);
        mDataListener.onSuccess(responseObj);
    }

    /**
     * Both listeners take the same reason object, and only one of them is called.
     */
    private void failure(int code, String msg) {
        JSONObject reasonObj = reason(code, msg);
        if (mXmlListener != null) {
            mXmlListener.onFailure(reasonObj);
        } else {
            mDataListener.onFailure(reasonObj);
        }
    }
}
