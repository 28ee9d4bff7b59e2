/*
 * Asks the server, by a signed GET carrying the session id, to remove the thumbs-up on that
 * session, and reports the result to the stored handler.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

public class CancelLikeTask extends ProtocolTask {

    public void execute(String sid, ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams params = new RequestParams();
        params.put("SID", sid);
        this.httpGetWithSignedInfo("ios_cancel_session_thumbs_up.php", params);
    }

}
