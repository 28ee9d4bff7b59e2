/*
 * Uploads a local file as a signed multipart POST and returns the file id the server assigns. The
 * digest and file size go in the query string and the file goes in the body, with an extra
 * CONTENT_TYPE that marks crash logs. While the request runs, byte counts from the HTTP layer are
 * turned into a percentage and passed to the handler.
 */
package com.melvavan.client.models.protocols;

import com.melvavan.client.utils.DLog;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

class DoUploadFileTask extends ProtocolTask {

    public abstract static class ResponseHandler implements ProtocolTask.ResponseHandler {
        abstract void onSuccess(int fid);

        // for upload progress. percentage is [0, 100]
        void onProgressUpdate(int percentage) {
        }

        @Override
        public void onSuccess() {
            // ignore the callback
        }
    }

    private void doUpload(String fileName, String fileDigest, boolean isCrashLog,
                          ResponseHandler responseHandler) {
        super.responseHandler = responseHandler;
        // Installed as the base class's JSON handler, overriding onProgress to report upload
        // progress.
        super.jsonHttpResponseHandler = new InternalJsonHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                DLog.debug(this, String.format("Bytes written: %d, total size: %d", bytesWritten, totalSize));
                ((ResponseHandler) responseHandler).onProgressUpdate((int) ((long) bytesWritten * 100 / totalSize));
            }
        };

        RequestParams queryParams = new RequestParams();
        queryParams.put("DIGEST", fileDigest);
        // OSIZE and DSIZE both carry the file's length on disk; the file is not compressed here.
        queryParams.put("OSIZE", "" + new File(fileName).length());
        queryParams.put("DSIZE", "" + new File(fileName).length());

        if (isCrashLog) {
            queryParams.put("CONTENT_TYPE", "CLIENT_LOG");
        }

        RequestParams contentParams = new RequestParams();
        try {
            contentParams.put("file", new File(fileName));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing file fails through the handler and returns before any request is sent.
            responseHandler.onFailure();
            return;
        }

        this.httpPostWithSignedInfo("upload_file.php", queryParams, contentParams);
    }

    /**
     * Runs the same upload with CONTENT_TYPE set to CLIENT_LOG; execute sends it without that
     * field.
     */
    public void executeForCrashLog(String fileName, String fileDigest, ResponseHandler responseHandler) {
        doUpload(fileName, fileDigest, true, responseHandler);
    }

    public void execute(String fileName, String fileDigest, ResponseHandler responseHandler) {
        doUpload(fileName, fileDigest, false, responseHandler);
    }

    @Override
    void handleJsonResult(JSONObject jsonParams) throws JSONException {
        super.handleJsonResult(jsonParams);
        ((ResponseHandler) this.responseHandler).onSuccess(jsonParams.getInt("fid"));
    }
}
