/*
 * Downloads a remote file identified by fid, and optionally sid, from download_file.php, checks
 * its size and stores it in FileCacheManager before telling the Listener. A size mismatch counts
 * as a failure, and a short reply body is parsed as a JSON error object whose result code maps to
 * a specific RESULT. For MOVIE files a GetDicomAttributesTask is chained, so the cached file
 * carries its VideoAttributes and SUCCESS is reported only after that request returns. cancel sets
 * a flag that the success and failure callbacks check, cancels the HTTP request, and cancels the
 * chained attribute request if one was started.
 */
package com.melvavan.client.models.protocols;

import com.melvavan.client.MelvaVanApplication;
import com.melvavan.client.models.FileCacheManager;
import com.melvavan.client.models.VideoAttributes;
import com.melvavan.client.utils.DLog;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTask implements CancelableTask {
    /**
     * Only onFinishWithResult must be implemented; onProgressUpdate does nothing by default, so a
     * listener may ignore progress.
     */
    public static abstract class Listener {
        public enum RESULT {
            SUCCESS,
            FAILED_WITH_WRONG_SIZE,
            FAILED_NO_SUCH_FILE,
            FAILED_NOT_LOGIN,
            FAILED_AUTH,
            FAILED_OTHER
        }
        public abstract void onFinishWithResult(RESULT result);
        public void onProgressUpdate(int progress) {}
    }
    private RequestHandle requestHandle;
    private FileAsyncHttpResponseHandler responseHandler;
    /**
     * Set only after a MOVIE download succeeds, so that cancel can also stop the follow-up
     * attribute request.
     */
    private GetDicomAttributesTask getDicomAttributesTask;
    // A cancelled download's answer may already be on its way; it is dropped.
    private boolean canceled;

    /**
     * This overload sends "-1" as SID when the caller has no sid to give.
     */
    public void execute(final int fid, final FileCacheManager.FILE_TYPE fileType, final int fileSize, final Listener listener) {
        execute(fid, "-1", fileType, fileSize, listener);
    }

    /**
     * Passes -1 as fileSize, which turns off both progress reporting and the size check in
     * onSuccess.
     */
    public void execute(final int fid, final String sid, final FileCacheManager.FILE_TYPE fileType, final Listener listener) {
        execute(fid, sid, fileType, -1, listener);
    }

    public void execute(final int fid, final String sid, final FileCacheManager.FILE_TYPE fileType, final int fileSize, final Listener listener) {
        ProtocolCommon protocolCommon = ProtocolCommon.getInstance();
        RequestParams requestParams = new RequestParams();
        // DRNO and SSON_ID are added only when ProtocolCommon holds them, so a request without
        // them simply omits those keys; SID and FID are always sent.
        if (protocolCommon.drno != null) {
           requestParams.put("DRNO", protocolCommon.drno);
        }
        if (protocolCommon.ssonID != null) {
            requestParams.put("SSON_ID", protocolCommon.ssonID);
        }
        requestParams.put("SID", sid);
        requestParams.put("FID", String.valueOf(fid));
        responseHandler = new FileAsyncHttpResponseHandler(MelvaVanApplication.getAppContext()) {
            @Override
            public void onFinish() {
                ProtocolCommon.getInstance().release(this);
            }

            @Override
            public void onStart() {
                DLog.info(this, getRequestURI().toString());
                super.onStart();
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                // Without a positive expected size there is no divisor, so no progress is reported
                // at all; with one, for example 512 of 2048 bytes, the listener gets 25.
                if (fileSize > 0) {
                    DLog.debug(this, String.format("total size: %d, bytes written: %d", totalSize, bytesWritten));
                    listener.onProgressUpdate((int) ((long) bytesWritten * 100 / fileSize));
                }
            }

            @Override
            public void onSuccess(File file) {
                super.onSuccess(file);
                // super.onSuccess still runs, but a download cancelled while in flight stops here
                // without caching the file or notifying the listener.
                if (canceled) {
                    return;
                }
                // The size check applies only when the caller gave a size. A reply shorter than 20
                // bytes is read as a JSON error body rather than as file data.
                if (fileSize > 0 && file.length() != fileSize) {
                    DLog.error(this, "download failed, maybe got wrong size");
                    if (file.length() < 20) {
                        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                            String readLine;
                            StringBuilder stringBuilder = new StringBuilder();
                            while ((readLine = reader.readLine()) != null) {
                                stringBuilder.append(readLine);
                            }
                            String responseStr = stringBuilder.toString();
                            DLog.info(this, responseStr);
                            JSONObject jsonObject = new JSONObject(responseStr);
                            int errorCode = jsonObject.getInt("result");
                            Listener.RESULT result = Listener.RESULT.FAILED_OTHER;
                            // Codes -300, -200 and -100 map to FAILED_AUTH, FAILED_NO_SUCH_FILE
                            // and FAILED_NOT_LOGIN. Any other code ends as FAILED_OTHER, and so
                            // does a body that is not JSON with an integer "result".
                            switch (errorCode) {
                                case -300:
                                    result = Listener.RESULT.FAILED_AUTH;
                                    break;
                                case -200:
                                    result = Listener.RESULT.FAILED_NO_SUCH_FILE;
                                    break;
                                case -100:
                                    result = Listener.RESULT.FAILED_NOT_LOGIN;
                                    break;
                            }
                            listener.onFinishWithResult(result);
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                            listener.onFinishWithResult(Listener.RESULT.FAILED_OTHER);
                        }
                    } else {
                        listener.onFinishWithResult(Listener.RESULT.FAILED_OTHER);
                    }
                } else if (FileCacheManager.FILE_TYPE.MOVIE == fileType) {
                    // The file is cached only after the attributes arrive, so a failed attribute
                    // request leaves it uncached and reports FAILED_OTHER.
                    getDicomAttributesTask = new GetDicomAttributesTask();
                    getDicomAttributesTask.execute(fid, new GetDicomAttributesTask.ResponseListener() {
                        @Override
                        public void onSuccess(final VideoAttributes videoAttributes) {
                            FileCacheManager.getInstance().cacheFile(file, fileType, fid, videoAttributes, false);
                            listener.onFinishWithResult(Listener.RESULT.SUCCESS);
                        }

                        @Override
                        public void onFailure() {
                            DLog.error(this, "Wrong result for getting dicom attributes");
                            listener.onFinishWithResult(Listener.RESULT.FAILED_OTHER);
                        }
                    });
                } else {
                    FileCacheManager.getInstance().cacheFile(file, fileType, fid, false);
                    listener.onFinishWithResult(Listener.RESULT.SUCCESS);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // A failure that follows cancel is not reported, in the same way as on the success
                // path.
                if (!canceled) {
                    listener.onFinishWithResult(Listener.RESULT.FAILED_OTHER);
                }
            }
        };
        requestHandle = ProtocolCommon.getInstance().httpGet("download_file.php", requestParams, responseHandler);
    }

    @Override
    public void cancel() {
        // The flag is set first so that any callback already on its way finds it set and drops its
        // result.
        canceled = true;
        if (requestHandle != null) {
            requestHandle.cancel(true);
            ProtocolCommon.getInstance().release(responseHandler);
        }
        if (getDicomAttributesTask != null) {
            getDicomAttributesTask.cancel();
        }
    }
}
