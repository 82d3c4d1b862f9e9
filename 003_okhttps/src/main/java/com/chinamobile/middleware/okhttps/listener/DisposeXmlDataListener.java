/*
 * This is like DisposeDataListener, but success receives a String instead of an Object.
 */
package com.chinamobile.middleware.okhttps.listener;

public interface DisposeXmlDataListener {

    /**
     * 请求成功回调事件处理
     */
    void onSuccess(String xmlObj);

    /**
     * 请求失败回调事件处理
     */
    void onFailure(Object reasonObj);
}
