/*
 * Asks the server, by a signed GET, to delete the session with the given sid, and reports the
 * outcome to the handler.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

public class DeleteSessionTask extends ProtocolTask {
    public void execute(String sid, ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams params = new RequestParams();
        params.put("SID", sid);
        this.httpGetWithSignedInfo("del_session.php", params);
    }
}
