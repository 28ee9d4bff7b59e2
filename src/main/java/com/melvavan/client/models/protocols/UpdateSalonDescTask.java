/*
 * Replaces the description of the open group identified by salonID with a single signed GET;
 * results reach the caller through the base ProtocolTask handler.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

public class UpdateSalonDescTask extends ProtocolTask {
    public void execute(
            String salonID,
            String salonDesc,
            ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams params = new RequestParams();
        params.put("OPEN_GROUP_ID", salonID);
        params.put("DESC", salonDesc);
        httpGetWithSignedInfo("ios_update_open_group_desc.php", params);
    }
}
