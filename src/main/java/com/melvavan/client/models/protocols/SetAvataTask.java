/*
 * Points the user's avata at an already uploaded file by sending its fid, as a string, in a signed
 * GET.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

public class SetAvataTask extends ProtocolTask {
    public void execute(
            int avataFid,
            ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams params = new RequestParams();
        params.put("AVATA_FID", "" + avataFid);
        httpGetWithSignedInfo("ios_set_avata.php", params);
    }
}
