/*
 * Resets a password in one of two ways: by mobile number with an SMS code and a new password, or
 * by starting a reset for an email address. Both paths go through one private execute, which
 * stores the handler and sends a signed GET. A server result of -200 reaches the caller as a wrong
 * validation code through the extended handler interface.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据某些信息重设密码
 */
public class ResetPasswordTask extends ProtocolTask {
    public interface ResponseHandler extends ProtocolTask.ResponseHandler {
        public void onWrongValidationCode();
    }

    private void execute(
            String link,
            RequestParams params,
            ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        httpGetWithSignedInfo(link, params);
    }

    public void resetByPhone(
            String mobileNumber,
            String smsValidation,
            String passwd,
            ResponseHandler responseListener) {
        RequestParams params = new RequestParams();
        params.put("MOBILE_NUM", mobileNumber);
        params.put("SMS_VALIDATION", smsValidation);
        params.put("PASSWD", passwd);
        execute("ajax_reset_passwd_by_mobile.php", params, responseListener);
    }

    public void resetByMail(
            String email,
            ResponseHandler responseListener) {
        RequestParams params = new RequestParams();
        params.put("EMAIL", email);
        execute("ajax_start_reset_passwd.php", params, responseListener);
    }

    /**
     * Only result -200 is diverted here, and every other error code falls through to the base
     * handling. The cast holds because both public entry points accept only this class's
     * ResponseHandler.
     */
    @Override
    void handleErrorCode(JSONObject resp) throws JSONException {
        int result = resp.getInt("result");
        if (result == -200) {
            ((ResponseHandler) responseHandler).onWrongValidationCode();
        } else {
            super.handleErrorCode(resp);
        }
    }
}
