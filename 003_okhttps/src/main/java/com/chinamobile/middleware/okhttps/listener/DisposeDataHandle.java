/*
 * Holds one request's listener and settings for the response callbacks. Each constructor fills
 * only its own fields and leaves the rest null. The download constructor puts its listener in
 * mListener, which CommonFileCallback casts back to DisposeDownloadListener.
 */
package com.chinamobile.middleware.okhttps.listener;

/**
 * Carries a request's listener, and what its callback needs, to the OkHttp callback.
 */
public class DisposeDataHandle {
    public DisposeDataListener mListener = null;
    public DisposeXmlDataListener mXmlListener = null;
    public DisposeDataCodeListener mCodeListener = null;
    public Class<?> mClass = null;
    public String mStorageDir = null;

    /**
     * @param clazz the class the reply is read into, or null for the reply as it is
     */
    public DisposeDataHandle(DisposeDataListener listener, Class<?> clazz) {
        this.mListener = listener;
        this.mClass = clazz;
    }

    public DisposeDataHandle(DisposeXmlDataListener listener) {
        this.mXmlListener = listener;
    }

    public DisposeDataHandle(DisposeDataCodeListener listener) {
        this.mCodeListener = listener;
    }

    public DisposeDataHandle(DisposeDownloadListener listener, String storageDir) {
        this.mListener = listener;
        this.mStorageDir = storageDir;
    }
}
