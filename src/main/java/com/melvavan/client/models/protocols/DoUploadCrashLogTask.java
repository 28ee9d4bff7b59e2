/*
 * Registers an uploaded crash log with the server by its file id, together with a platform code
 * and a message, and only logs whether the call succeeded.
 */
package com.melvavan.client.models.protocols;

import com.melvavan.client.utils.DLog;
import com.loopj.android.http.RequestParams;

public class DoUploadCrashLogTask extends ProtocolTask {

    public void execute(int logFid, String errorMessage) {
        RequestParams params = new RequestParams();
        params.put("FID", String.valueOf(logFid));
        params.put("CLIENT_PLATFORM", "3");
        // A null message becomes an empty one, so MSG is always sent.
        if (errorMessage == null) {
            errorMessage = "";
        }
        params.put("MSG", errorMessage);

        // No caller handler is taken; this internal one only writes the outcome to the log.
        responseHandler = new ResponseHandler() {

            @Override
            public void onFailure() {
                DLog.info(this, "Upload log fail.");
            }

            @Override
            public void onSuccess() {
                DLog.info(this, "Upload log succeed.");
            }

        };
        this.httpGetWithSignedInfo("upload_client_log.php", params);
    }

}
