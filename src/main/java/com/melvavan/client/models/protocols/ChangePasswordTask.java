/*
 * Submits the old and new password in a signed GET and splits server errors into a wrong-password
 * case and a generic failure.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordTask extends ProtocolTask {
    /**
     * Adds a callback for a wrong old password; execute accepts only this type, so the cast in
     * handleErrorCode holds.
     */
    public interface ResponseHandler extends ProtocolTask.ResponseHandler {
        public void onFailWrongPasswd();
    }

    @Override
    void handleErrorCode(JSONObject jsonParams) throws JSONException {
        // A server result of -101 maps to onFailWrongPasswd; any other error code goes to the
        // plain onFailure.
        if (jsonParams.getInt("result") == -101) {
            ((ChangePasswordTask.ResponseHandler) responseHandler).onFailWrongPasswd();
        } else {
            super.responseHandler.onFailure();
        }
    }

    public void execute(String oldPassword,
                        String newPassword,
                        ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams params = new RequestParams();
        params.put("OLD_PASSWORD", oldPassword);
        params.put("NEW_PASSWORD", newPassword);
        this.httpGetWithSignedInfo("ios_change_password.php", params);
    }
}
