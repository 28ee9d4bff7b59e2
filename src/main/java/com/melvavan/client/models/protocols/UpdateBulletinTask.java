/*
 * Updates the title and content of a bulletin board in an open group with a signed GET. After
 * success, it records the version number returned by the server as the local bulletin version for
 * that group.
 */
package com.melvavan.client.models.protocols;

import com.melvavan.client.controllers.LocalBulletinVersionHelper;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateBulletinTask extends ProtocolTask {
    /**
     * Saved by execute so that the response handler knows which group's local version to update.
     */
    private String salonID;

    public void execute(
            String salonID,
            int bulletinBoardID,
            String bulletinBoardTitle,
            String bulletinBoardContent,
            ResponseHandler responseHandler) {
        this.salonID = salonID;
        this.responseHandler = responseHandler;

        RequestParams params = new RequestParams();

        params.put("OPEN_GROUP_ID", salonID);
        params.put("BOARD_ID", "" + bulletinBoardID);
        params.put("BULLETIN_BOARD_TITLE", bulletinBoardTitle);
        params.put("BULLETIN_BOARD_CONTENT", bulletinBoardContent);
        httpGetWithSignedInfo("ios_update_open_group_bulletin_board.php", params);
    }

    @Override
    void handleJsonResult(JSONObject resp) throws JSONException {
        // The base handling runs first; version_num is then read, and if it is missing a
        // JSONException follows after the base handling has already run.
        super.handleJsonResult(resp);
        LocalBulletinVersionHelper.updateLocalVersion(salonID, resp.getInt("version_num"));
    }
}
