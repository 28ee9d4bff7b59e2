/*
 * Checks an SMS validation code for a mobile number with an unsigned GET and reports whether the
 * server accepted it. TYPE tells the server which flow the code belongs to.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckValidationCodeTask extends ProtocolTask {

    public abstract static class ResponseHandler implements ProtocolTask.ResponseHandler {
        public abstract void onSuccess(boolean isOK);

        @Override
        public void onSuccess() {
            // do nothing
        }
    }

    /**
     * Values for the type argument of execute, sent unchanged as TYPE: sign-up or forgotten
     * password.
     */
    public static final String SIGN_UP = "1";
    public static final String FORGET_PASSWD = "2";

    public void execute(String smsValidationCode,
                        String mobileNum,
                        String type,
                        ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams params = new RequestParams();
        params.put("MOBILE_NUM", mobileNum);
        params.put("TYPE", type);
        params.put("SMS_VALIDATION", smsValidationCode);
        this.httpGet("ios_is_sms_validation_ok.php", params);
    }

    @Override
    void handleJsonResult(JSONObject jsonParams) throws JSONException {
        // isOK is true only when is_ok equals 1; any other number, such as 0, gives false.
        super.handleJsonResult(jsonParams);
        ((ResponseHandler) this.responseHandler).onSuccess(jsonParams.getInt("is_ok") == 1 ? true : false);
    }
}
