/*
 * Downloads an application package from the given path through ProtocolCommon and reports progress
 * and the outcome to one Listener. On success the downloaded file is copied into a new temporary
 * file with the .apk suffix, and the listener receives that copy. On failure the listener gets
 * FAIL with a null file. execute keeps the request handle so that cancel can stop the transfer
 * later; calling cancel before execute does nothing.
 */
package com.melvavan.client.models.protocols;

import com.melvavan.client.MelvaVanApplication;
import com.melvavan.client.models.PathManager;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.utils.FileUtils;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import java.io.File;

import org.apache.http.Header;

public class DownloadNewVersionTask {
    public interface Listener {
        public enum RESULT {
            SUCCEED,
            FAIL
        }
        void onFinishWithResult(RESULT result, File file);
        void onProgressUpdate(int progress);
    }

    private RequestHandle requestHandle;

    /**
     * fileSize is the byte count the caller expects, and progress percentages are computed against
     * it rather than against the server's totalSize.
     */
    public void execute(String appPath, final int fileSize, final Listener listener) {
        requestHandle = ProtocolCommon.getInstance().httpGetWithUrl(appPath, null, new FileAsyncHttpResponseHandler(MelvaVanApplication.getAppContext()) {
            @Override
            public void onFinish() {
                ProtocolCommon.getInstance().release(this);
            }

            @Override
            public void onSuccess(File file) {
                File apkFile = PathManager.getInstance().createTemporaryFileExternalStorage("melvavan", ".apk");
                FileUtils.copy(file, apkFile);
                listener.onFinishWithResult(Listener.RESULT.SUCCEED, apkFile);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                listener.onFinishWithResult(Listener.RESULT.FAIL, null);
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                DLog.debug(this, String.format("total size: %d, bytes written: %d", totalSize, bytesWritten));
                // The long cast stops bytesWritten * 100 from overflowing int on large files; for
                // example, 3,000,000 bytes of a 6,000,000-byte file gives 50.
                listener.onProgressUpdate((int) ((long) bytesWritten * 100 / fileSize));
            }
        });

    }

    public void cancel() {
        if (null != requestHandle) {
            requestHandle.cancel(true);
        }
    }

}
