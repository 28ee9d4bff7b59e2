/*
 * Creates a still-image session in a salon under a tag through a signed GET, with a title, a list
 * of image file ids and a preview file id. On success the numeric sid in the reply reaches the
 * handler as a string. Error code -240 is reported as a locked tag, and other errors go to the
 * base handling.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateStillImageSessionTask extends ProtocolTask {
    public abstract static class ResponseHandler implements ProtocolTask.ResponseHandler {
        public abstract void onSuccess(String sid);
        public abstract void onTagLockedFails();
        
        @Override
        public void onSuccess() {
            // ignore
        }
    }
    
    public CreateStillImageSessionTask() {
        super();
    }
    
    public void execute(
        String salonID, 
        String title,
        int tagID,
        int previewID,
        List<Integer> fids, 
        ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams params = new RequestParams();
        params.put("OPEN_GROUP_ID", salonID);
        params.put("TITLE", title);
        params.put("TAG_ID", "" + tagID);
        
        // Joins the fids with hyphens, so [12, 15, 20] gives "12-15-20"; an empty list sends an
        // empty FID.
        String fidsStr = "";
        for(int fid : fids) {
            if (!fidsStr.isEmpty()) {
                fidsStr += "-";
            }
            fidsStr += fid;
        }
        params.put("FID", fidsStr);
        
        params.put("PREVIEW_FID", "" + previewID);
        this.httpGetWithSignedInfo("create_still_image_session_in_open_group.php", params);
    }
    
    @Override
    void handleJsonResult(JSONObject jsonParams) throws JSONException {
        // Skips super.handleJsonResult and turns the numeric sid into a string, so 42 becomes
        // "42".
        String sid = "" + jsonParams.getInt("sid");
        ((ResponseHandler) this.responseHandler).onSuccess(sid);
    }
    
    @Override
    void handleErrorCode(JSONObject jsonParams) throws JSONException {
        if (jsonParams.getInt("result") == -240) {
            ((ResponseHandler)this.responseHandler).onTagLockedFails();
        } else {
            super.handleErrorCode(jsonParams);
        }
    }
}
