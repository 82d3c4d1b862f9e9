/*
 * Saves a download. The reply's body is streamed on OkHttp's callback thread into a file named
 * after the URL's last path segment, inside the storage directory. A progress event is posted each
 * time the whole percent changes, then onSuccess with the file, all through the main-thread
 * handler. A failed connection, a status outside 2xx or a failed write each end in one posted
 * failure.
 */
package com.chinamobile.middleware.okhttps.response;

import com.chinamobile.middleware.okhttps.listener.DisposeDataHandle;
import com.chinamobile.middleware.okhttps.listener.DisposeDownloadListener;
import com.chinamobile.middleware.okhttps.utils.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Writes the reply's body into the handle's storage directory, under the last segment of the URL's
 * path, reporting the percent written on the way; every event reaches the listener on the main
 * thread.
 */
public class CommonFileCallback extends CommonCallback {

    private static final int BUFFER_SIZE = 2048;

    private DisposeDownloadListener mDownloadListener;
    private String mStorageDir;

    public CommonFileCallback(DisposeDataHandle handle) {
        super(handle);
        // The handle must come from the download constructor; any other listener type fails this
        // cast.
        this.mDownloadListener = (DisposeDownloadListener) handle.mListener;
        this.mStorageDir = handle.mStorageDir;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        L.i("CommonFileCallback onFailure:" + e.getMessage());
        postFailure(mDownloadListener, NETWORK_ERROR, e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        L.i("CommonFileCallback result code:" + response.code());
        if (!response.isSuccessful()) {
            // The body is never read on this path, so it is closed here to let the connection go.
            response.close();
            postFailure(mDownloadListener, OTHER_ERROR, "HTTP " + response.code());
            return;
        }
        List<String> segments = call.request().url().pathSegments();
        // For a URL ending in /files/data.bin, this is data.bin inside mStorageDir.
        final File file = new File(mStorageDir, segments.get(segments.size() - 1));
        try {
            // A write failure, such as a storage path that is an existing plain file, is posted as
            // OTHER_ERROR and onSuccess is skipped.
            writeFile(response.body(), file);
        } catch (IOException e) {
            postFailure(mDownloadListener, OTHER_ERROR, e.getMessage());
            return;
        }
        mDeliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                mDownloadListener.onSuccess(file);
            }
        });
    }

    private void writeFile(ResponseBody body, File file) throws IOException {
        // The result of mkdirs is not checked; if the directory can't be made, the
        // FileOutputStream constructor throws instead.
        file.getParentFile().mkdirs();
        // contentLength is -1 when the reply gives no length.
        long length = body.contentLength();
        long written = 0;
        int lastProgress = -1;
        byte[] buffer = new byte[BUFFER_SIZE];
        InputStream in = body.byteStream();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                written += count;
                // The percent is known only when the reply gives its length.
                int progress = length > 0 ? (int) (written * 100 / length) : -1;
                // Posting only on a change keeps the events to about 101; with a length of 10000,
                // a first read of 2048 bytes gives 20. With no length every read gives -1, so -1
                // is posted once.
                if (progress != lastProgress) {
                    lastProgress = progress;
                    postProgress(progress);
                }
            }
        } finally {
            // Runs whether or not the copy succeeded; the body is closed first, then the file.
            body.close();
            if (out != null) {
                out.close();
            }
        }
    }

    private void postProgress(final int progress) {
        mDeliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                mDownloadListener.onProgress(progress);
            }
        });
    }
}
