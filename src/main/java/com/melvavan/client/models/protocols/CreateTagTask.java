/*
 * Creates a tag with the given title in a salon through a signed GET and returns the new tag id.
 * Server code -230 is reported as a duplicate title, and any other error code becomes a plain
 * onFailure.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateTagTask extends ProtocolTask {
    public abstract static class ResponseHandler implements ProtocolTask.ResponseHandler {
        public abstract void onSuccess(int tagId);
        public abstract void onFailForDuplicatedTitle();
        @Override
        public void onSuccess() {
            // ignore the callback now
        }
    }

    public void execute(String salonID, String tagTitle, ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams params = new RequestParams();
        params.put("OPEN_GROUP_ID", salonID);
        params.put("TAG_TEXT", tagTitle);
        this.httpGetWithSignedInfo("ios_create_tag_in_open_group.php", params);
    }

    @Override
    void handleErrorCode(JSONObject jsonParams) throws JSONException {
        if (jsonParams.getInt("result") == -230) {
            ((ResponseHandler) this.responseHandler).onFailForDuplicatedTitle();
        } else {
            super.responseHandler.onFailure();
        }
    }

    /**
     * Reads tag_id straight from the reply without calling super.handleJsonResult.
     */
    @Override
    void handleJsonResult(JSONObject jsonParams) throws JSONException {
        ((ResponseHandler) this.responseHandler).onSuccess(jsonParams.getInt("tag_id"));
    }
}
