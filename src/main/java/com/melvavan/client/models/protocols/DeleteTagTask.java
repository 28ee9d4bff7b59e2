/*
 * Removes a tag from a salon with a signed GET, using the base ProtocolTask handler without extra
 * callbacks. The tag id is sent as a decimal string.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

public class DeleteTagTask extends ProtocolTask {
    public void execute(String salonID, int tagID, ProtocolTask.ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams params = new RequestParams();
        params.put("OPEN_GROUP_ID", salonID);
        params.put("TAG_ID", "" + tagID);
        this.httpGetWithSignedInfo("ios_del_tag_in_open_group.php", params);
    }
}
