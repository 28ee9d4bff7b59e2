/*
 * Sends a signed GET that adds a thumbs-up to the session with the given sid, and reports the
 * outcome to the handler.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

public class DoLikeTask extends ProtocolTask {

    public void execute(String sid, ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams params = new RequestParams();
        params.put("SID", sid);
        this.httpGetWithSignedInfo("ios_do_session_thumbs_up.php", params);
    }
}
