/*
 * Turns a JSON reply into one answer for a DisposeDataListener. A failed connection is posted as
 * NETWORK_ERROR. A reply is handed to the base class's postResponse and reaches handleResponse,
 * which checks the status, the reply's own result code and the parse, then passes the cookies and
 * the object.
 */
package com.chinamobile.middleware.okhttps.response;

import com.chinamobile.middleware.okhttps.listener.DisposeDataHandle;
import com.chinamobile.middleware.okhttps.listener.DisposeDataListener;
import com.chinamobile.middleware.okhttps.utils.L;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Reads a JSON reply into a JSONObject, or into an instance of the handle's class, and delivers it
 * on the main thread.
 */
public class CommonJsonCallback extends CommonCallback {

    private DisposeDataListener mDataListener;
    private Class<?> mClass;

    public CommonJsonCallback(DisposeDataHandle handle) {
        super(handle);
        this.mDataListener = handle.mListener;
        this.mClass = handle.mClass;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        L.i("CommonJsonCallback onFailure:" + e.getMessage());
        postFailure(mDataListener, NETWORK_ERROR, e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        postResponse(response);
    }

    @Override
    protected void handleResponse(Response response, String result) {
        L.i("CommonJsonCallback result code:" + response.code());
        if (!response.isSuccessful()) {
            mDataListener.onFailure(reason(OTHER_ERROR, "HTTP " + response.code()));
            return;
        }
        Object responseObj;
        try {
            // The body must parse as a JSON object even when Gson reads it afterwards, so a
            // top-level array fails here with DEFAULT_ERROR.
            JSONObject resultJson = new JSONObject(result);
            // A reply that carries its own result code fails unless that code is RESULT_CODE_VALUE.
            if (resultJson.has(RESULT_CODE) && resultJson.optInt(RESULT_CODE) != RESULT_CODE_VALUE) {
                // Uses the reply's own message, or EMPTY_MSG when it has none.
                mDataListener.onFailure(reason(OTHER_ERROR, resultJson.optString(ERROR_MSG, EMPTY_MSG)));
                return;
            }
            // Gson reads the original text, not resultJson.
            responseObj = mClass == null ? resultJson : new Gson().fromJson(result, mClass);
        } catch (JSONException | JsonParseException e) {
            mDataListener.onFailure(reason(DEFAULT_ERROR, e.getMessage()));
            return;
        }
        // Cookies reach the listener before onSuccess.
        handleCookie(mDataListener, response);
        mDataListener.onSuccess(responseObj);
    }
}
