/*
 * Sets a salon's logo to an already uploaded file by sending the salon id, and the file id as
 * LOGO_FID, in a signed GET.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

public class DoUpdateSalonLogoTask extends ProtocolTask {

    public void execute(String salonID, int fid, ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams params = new RequestParams();
        params.put("OPEN_GROUP_ID", salonID);
        params.put("LOGO_FID", String.valueOf(fid));
        this.httpGetWithSignedInfo("ios_update_open_group_logo.php", params);
    }

}
