/*
 * Looks up a user's DRNO by mobile number or email and returns it as a string. Input that contains
 * "@" is sent as EMAIL, and anything else is sent as MOBILE_NUM. It uses plain httpGet, while the
 * other tasks here use httpGetWithSignedInfo.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDrnoTask extends ProtocolTask {
    public static abstract class ResponseHandler implements ProtocolTask.ResponseHandler {
        @Override
        public void onSuccess() {
        }

        abstract public void onSuccess(String drno);
    }

    public void execute(String mobileOrEmail, ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams requestParams = new RequestParams();
        if (mobileOrEmail.contains("@")) {
            requestParams.put("EMAIL", mobileOrEmail);
        } else {
            requestParams.put("MOBILE_NUM", mobileOrEmail);
        }
        httpGet("ios_get_drno_by_mobile_email.php", requestParams);
    }

    void handleJsonResult(JSONObject jsonObject) throws JSONException {
        super.handleJsonResult(jsonObject);
        ((ResponseHandler) responseHandler).onSuccess(jsonObject.getString("drno"));
    }
}
