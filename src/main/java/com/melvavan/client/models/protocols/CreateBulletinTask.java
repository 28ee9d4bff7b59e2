/*
 * Adds a titled bulletin to a salon with a signed GET. On success it records the bulletin version
 * returned by the server as the salon's local version, and salonID is kept in a field because the
 * reply arrives later in handleJsonResult.
 */
package com.melvavan.client.models.protocols;

import com.melvavan.client.controllers.LocalBulletinVersionHelper;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateBulletinTask extends ProtocolTask {
    private String salonID;

    public void execute(String salonID,
                        String title,
                        String content,
                        ResponseHandler responseHandler) {
        this.salonID = salonID;
        this.responseHandler = responseHandler;

        RequestParams params = new RequestParams();
        params.put("OPEN_GROUP_ID", salonID);
        params.put("BULLETIN_BOARD_TITLE", title);
        params.put("BULLETIN_BOARD_CONTENT", content);
        this.httpGetWithSignedInfo("ios_add_open_group_bulletin_board.php", params);
    }

    @Override
    void handleJsonResult(JSONObject jsonParams) throws JSONException {
        super.handleJsonResult(jsonParams);

        // update the local version info
        final int serverVersion = jsonParams.getInt("version_num");
        // Saves the server's version_num for this salon, so the local copy matches the version the
        // add produced. A missing version_num throws before this line runs.
        LocalBulletinVersionHelper.updateLocalVersion(this.salonID, serverVersion);
    }
}
