/*
 * Adds a still image, given its preview fid and full image fid, to a session with a signed GET,
 * and hands the tid returned by the server to the caller's onSuccess(int).
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadStillImageTask extends ProtocolTask {
    public abstract static class ResponseHandler implements ProtocolTask.ResponseHandler {
        public abstract void onSuccess(int tid);

        @Override
        public void onSuccess() { }
    }

    public void execute(
            String sid,
            String previewFid,
            String imageFid,
            ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;

        RequestParams params = new RequestParams();
        params.put("SID", sid);
        // The "" + prefix leaves a String unchanged, except that a null fid is sent as the text
        // "null".
        params.put("PREVIEW_FID", "" + previewFid);
        params.put("FID", "" + imageFid);
        httpGetWithSignedInfo("upload_still_image.php", params);
    }

    @Override
    void handleJsonResult(JSONObject resp) throws JSONException {
        super.handleJsonResult(resp);
        ((ResponseHandler) responseHandler).onSuccess(resp.getInt("tid"));
    }
}
