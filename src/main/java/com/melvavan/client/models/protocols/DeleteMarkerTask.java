/*
 * Deletes marker mid from session sid with a signed GET. A not-exist reply goes to the handler's
 * onNotExist.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

public class DeleteMarkerTask extends ProtocolTask {

    public interface ResponseHandler extends ProtocolTask.ResponseHandler {
        public void onNotExist();
    }

    public void execute(String sid, int mid, ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams params = new RequestParams();

        params.put("SID", sid);
        params.put("MID", "" + mid);
        this.httpGetWithSignedInfo("del_marker.php", params);
    }

    /**
     * The cast holds because execute accepts only a DeleteMarkerTask.ResponseHandler.
     */
    @Override
    public void handleNotExist() {
        ((ResponseHandler) this.responseHandler).onNotExist();
    }
}
