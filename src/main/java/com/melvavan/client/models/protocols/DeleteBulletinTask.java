/*
 * Deletes a bulletin from a salon by its board id with a signed GET. It then sets the salon's
 * stored local bulletin version to the version_num the server returns.
 */
package com.melvavan.client.models.protocols;

import com.melvavan.client.controllers.LocalBulletinVersionHelper;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteBulletinTask extends ProtocolTask {
    /**
     * Kept from execute so that handleJsonResult, which runs later with the reply, knows which
     * salon's version to update.
     */
    private String salonID;

    public void execute(int bid,
                        String salonID,
                        ResponseHandler responseHandler) {
        this.salonID = salonID;
        this.responseHandler = responseHandler;

        RequestParams params = new RequestParams();
        params.put("BOARD_ID", String.valueOf(bid));
        params.put("OPEN_GROUP_ID", salonID);
        this.httpGetWithSignedInfo("ios_delete_open_group_bulletin_board.php", params);
    }

    @Override
    void handleJsonResult(JSONObject jsonParams) throws JSONException {
        super.handleJsonResult(jsonParams);

        // update local version
        final int serverVersion = jsonParams.getInt("version_num");
        // A reply without version_num throws before the local version is touched.
        LocalBulletinVersionHelper.updateLocalVersion(this.salonID, serverVersion);
    }
}
