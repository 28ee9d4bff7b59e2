/*
 * Creates a marker at an (x, y) point on one frame of a file in a session, with a text
 * description, through a signed GET. A not-exist reply from the server is routed to the handler's
 * onNotExist.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

public class CreateMarkerTask extends ProtocolTask {
    public interface ResponseHandler extends ProtocolTask.ResponseHandler {
        public void onNotExist();
    }

    /**
     * Every numeric argument is sent as a decimal string.
     */
    public void execute(String sid, int rtid, int fid, int frame, int x, int y, String desc,
            ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams params = new RequestParams();

        params.put("SID", sid);
        params.put("RTID", "" + rtid);
        params.put("FID", "" + fid);
        params.put("FRAME", "" + frame);
        params.put("X", "" + x);
        params.put("Y", "" + y);
        params.put("DESC", desc);
        this.httpGetWithSignedInfo("create_marker.php", params);
    }

    @Override
    public void handleNotExist() {
        ((ResponseHandler) this.responseHandler).onNotExist();
    }
}
