/*
 * This is the success/failure listener; CommonCallback.postFailure passes a JSONObject holding
 * ecode and emsg.
 */
package com.chinamobile.middleware.okhttps.listener;

public interface DisposeDataListener {

    /**
     * 请求成功回调事件
     */
    void onSuccess(Object responseObj);

    /**
     * 请求失败回调事件
     */
    void onFailure(Object reasonObj);
}
