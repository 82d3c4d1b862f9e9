/*
 * The listener receives -1 on failure, 0 on success-like statuses, otherwise the HTTP code.
 */
package com.chinamobile.middleware.okhttps.listener;

/**
 * 请求结果的状态的监听回调
 */

public interface DisposeDataCodeListener {
    void onCodeCallback(int resultCode);
}
