/*
 * Changes, adds or removes the tag of a session inside an open group, choosing the server script
 * by which of the old and new tag IDs are positive. A -240 result is reported to the caller as a
 * locked tag.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionTagManageTask extends ProtocolTask {
    public interface ResponseHandler extends ProtocolTask.ResponseHandler {
        public void onFailWithTagLocked();
    }
    public void execute(
            String sid,
            String salonID,
            int oldTagID,
            int newTagID,
            ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;

        RequestParams params = new RequestParams();
        params.put("SID", sid);
        params.put("OPEN_GROUP_ID", salonID);
        // A positive newTagID with a positive oldTagID replaces the tag, and a positive newTagID
        // alone adds one. A newTagID of zero or less deletes oldTagID. For example, old 3 and new
        // 0 deletes tag 3, old 0 and new 5 adds tag 5, and old 3 and new 5 swaps 3 for 5.
        if (newTagID > 0) {
            if (oldTagID > 0) {
                params.put("OLD_TAG_ID", "" + oldTagID);
                params.put("NEW_TAG_ID", "" + newTagID);
                httpGetWithSignedInfo("ios_change_session_tag_in_open_group.php", params);
            } else {
                params.put("TAG_ID", "" + newTagID);
                httpGetWithSignedInfo("ios_tag_session_in_open_group.php", params);
            }
        } else {
            params.put("TAG_ID", "" + oldTagID);
            httpGetWithSignedInfo("ios_del_open_group_session_tag.php", params);
        }
    }

    @Override
    void handleErrorCode(JSONObject resp) throws JSONException {
        int result = resp.getInt("result");
        if (result == -240) {
            ((ResponseHandler) responseHandler).onFailWithTagLocked();
        } else {
            super.handleErrorCode(resp);
        }
    }
}
