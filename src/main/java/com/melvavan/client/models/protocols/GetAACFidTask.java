/*
 * Asks ajax_get_opus_aac_fid.php for the AAC file that matches an OPUS file id and returns that
 * file's fid and size. execute stores the handler before sending the signed request.
 * handleJsonResult builds a RemoteFileInfo from aac_fid and aac_size and passes it to the typed
 * onSuccess.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAACFidTask extends ProtocolTask {
    public static abstract class ResponseHandler implements ProtocolTask.ResponseHandler {
        @Override
        public void onSuccess() {
        }

        abstract public void onSuccess(RemoteFileInfo aacFile);
    }

    public void execute(int opusFid, ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams requestParams = new RequestParams("OPUS_FID", "" + opusFid);
        httpGetWithSignedInfo("ajax_get_opus_aac_fid.php", requestParams);
    }

    void handleJsonResult(JSONObject jsonObject) throws JSONException {
        super.handleJsonResult(jsonObject);
        RemoteFileInfo aacFile = new RemoteFileInfo();
        aacFile.fid = jsonObject.getInt("aac_fid");
        aacFile.fileSize = jsonObject.getInt("aac_size");
        ((ResponseHandler) responseHandler).onSuccess(aacFile);
    }
}
