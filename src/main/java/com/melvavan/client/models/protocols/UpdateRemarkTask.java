/*
 * Sets the remark text on a thread, identified by sid, tid and fid, through a signed GET, with the
 * int IDs sent as strings.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

public class UpdateRemarkTask extends ProtocolTask {
    public void execute(
            String sid,
            int tid,
            int fid,
            String remark,
            ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams params = new RequestParams();
        params.put("SID", sid);
        params.put("TID", "" + tid);
        params.put("FID", "" + fid);
        params.put("REMARK", remark);
        httpGetWithSignedInfo("update_thread_remark.php", params);
    }
}
