/*
 * A data listener that also receives download progress as an untyped object.
 */
package com.chinamobile.middleware.okhttps.listener;

public interface DisposeDownloadListener extends DisposeDataListener {
    /**
     * 下载进度回调
     *
     * @param progress
     */
    void onProgress(Object progress);
}
