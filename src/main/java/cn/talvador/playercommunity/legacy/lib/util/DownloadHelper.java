package cn.talvador.playercommunity.legacy.lib.util;

import cn.talvador.playercommunity.lib.http.Http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Download helper.
 * 
 */
public class DownloadHelper {

    /**
     * Callback for download progress update.
     */
    public interface OnProgressUpdateListener {
        public void onProgressUpdate(long downloadSize, long totalSize);

        public void onError(Exception e);

        public void onComplete();
    }

    /**
     * Download file.
     * 
     * @param sourceUrl
     *            file url
     * @param file
     *            destination
     * @param retryAttempts
     *            retry count
     * @param listener
     *            the callback
     * @return whether download successfully
     */
    public static boolean downloadFile(String sourceUrl, File file, int retryAttempts, OnProgressUpdateListener listener) {
        // The stream opened here is closed inside the call; a file that cannot be opened returns
        // false without calling the listener.
        try {
            return downloadFile(sourceUrl, new FileOutputStream(file), retryAttempts, listener);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Download file.
     * 
     * @param sourceUrl
     *            file url
     * @param file
     *            destination
     * @return whether download successfully
     */
    public static boolean downloadFile(String sourceUrl, File file) {
        try {
            return downloadFile(sourceUrl, new FileOutputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Download file.
     * 
     * @param sourceUrl
     *            file url
     * @param os
     *            destination stream
     * @return whether download successfully
     */
    public static boolean downloadFile(String sourceUrl, OutputStream os) {
        return downloadFile(sourceUrl, os, 1, null);
    }

    /**
     * Download file.
     * 
     * @param sourceUrl
     *            file url
     * @param os
     *            destination stream
     * @param retryAttempts
     *            retry count
     * @return whether download successfully
     */
    public static boolean downloadFile(String sourceUrl, OutputStream os, int retryAttempts) {
        return downloadFile(sourceUrl, os, retryAttempts, null);
    }

    /**
     * Download file.
     * 
     * @param sourceUrl
     *            file url
     * @param os
     *            destination stream
     * @param retryAttempts
     *            retry count
     * @param listener
     *            the callback
     * @return whether download successfully
     */
    public static boolean downloadFile(String sourceUrl, OutputStream os, int retryAttempts, OnProgressUpdateListener listener) {
        // Zero or negative counts are treated as a single attempt.
        if (retryAttempts <= 0)
            retryAttempts = 1;
        Request request = new Request.Builder().url(sourceUrl).get().build();
        int downloadCount = retryAttempts;
        InputStream is = null;
        // Runs retryAttempts times, e.g. 3 gives downloadCount 2, 1, then 0 on the last try.
        while (--downloadCount >= 0) {
            try {
                Response response = Http.getOkHttpClient().newCall(request).execute();
                if (response.isSuccessful()) {
                    // A missing header reports a total size of 0 to the listener.
                    int fileLength = Integer.parseInt(response.header("Content-Length", "0"));
                    is = response.body().byteStream();
                    byte[] buffer = new byte[4196];
                    long size = 0;
                    for (int lenRead; (lenRead = is.read(buffer)) != -1;) {
                        size += lenRead;
                        // Progress is reported before the chunk is written.
                        if (listener != null)
                            listener.onProgressUpdate(size, fileLength);
                        os.write(buffer, 0, lenRead);
                    }
                    if (listener != null)
                        listener.onComplete();
                    IOUtils.safeClose(os);
                    return true;
                }
                response.close();
                // onError fires only on the final attempt; a non-success response passes null
                // instead of an exception.
                if (downloadCount == 0 && listener != null)
                    listener.onError(null);
            } catch (Exception e) {
                e.printStackTrace();
                if (downloadCount == 0 && listener != null)
                    listener.onError(e);
            } finally {
                IOUtils.safeClose(is);
            }
        }
        // The output stream is closed once the call ends, success or not, so callers hand over
        // ownership and must not reuse it.
        IOUtils.safeClose(os);
        return false;
    }

}
