/*
 * Locks or unlocks a tag in a salon with a signed GET. isLock picks which of two endpoints
 * receives the same salon and tag parameters.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

public class ChangeLockTagTask extends ProtocolTask {
    public void execute(String salonID, int tagID, boolean isLock, ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams params = new RequestParams();
        params.put("OPEN_GROUP_ID", salonID);
        // The tag id is sent as a decimal string, so 7 becomes "7".
        params.put("TAG_ID", "" + tagID);
        if (isLock) {
            this.httpGetWithSignedInfo("ios_lock_tag_in_open_group.php", params);
        } else {
            this.httpGetWithSignedInfo("ios_unlock_tag_in_open_group.php", params);
        }
    }
}
