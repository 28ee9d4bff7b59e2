/*
 * Performs the server call that creates a salon from a name, a description and a logo file id, and
 * passes the new group id to the handler. CreateSalonTask runs it as the second step, after any
 * logo upload.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class DoCreateSalonTask extends ProtocolTask {

    public static abstract class ResponseHandler implements ProtocolTask.ResponseHandler {
        public abstract void onSuccess(int groupID);

        @Override
        public void onSuccess() {
            // ignore the callback
        }
    }

    public void execute(String salonName, String salonDescription, int salonLogoFid, ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams params = new RequestParams();
        params.put("NAME", salonName);
        params.put("DESC", salonDescription);
        // Carries -1 when CreateSalonTask has no logo to send.
        params.put("LOGO_FID", String.valueOf(salonLogoFid));
        this.httpGetWithSignedInfo("ios_create_open_group.php", params);
    }

    @Override
    void handleJsonResult(JSONObject jsonParams) throws JSONException {
        super.handleJsonResult(jsonParams);
        ((ResponseHandler) this.responseHandler).onSuccess(jsonParams.getInt("group_id"));
    }
}
