/*
 * Registers a new account from a BasicProfile, a mobile number, an SMS code and an MD5-hashed
 * password, using an unsigned GET. When the server accepts, the drno and sson_id in the response
 * are stored as login info in ProtocolCommon before the base result handling runs.
 */
package com.melvavan.client.models.protocols;

import android.content.res.Resources;

import com.melvavan.client.MelvaVanApplication;
import com.melvavan.client.R;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交用户的基本档案和短信验证码，入库并返回登录信息
 */
public class SignupTask extends ProtocolTask {
    public void execute(
            BasicProfile basicProfile,
            String mobileNumber,
            String smsValidationCode,
            String md5HashedPassword,
            ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;

        RequestParams params = new RequestParams();
        Resources res = MelvaVanApplication.getAppContext().getResources();
        // The display language is read from a string resource, so it follows the locale that
        // Android resolves for the app.
        params.put("DISP_LANG", res.getString(R.string.display_language_for_protocol));
        params.put("MOBILE_NUM", mobileNumber);
        params.put("REALNAME", basicProfile.realName);
        params.put("COUNTRY", basicProfile.country);
        params.put("PROVINCE", basicProfile.province);
        params.put("CITY", basicProfile.city);
        params.put("HOSPITAL", basicProfile.hospital);
        params.put("DEPARTMENT_ID", "" + basicProfile.departmentId);
        params.put("POST", basicProfile.post);
        params.put("GENDER", "" + basicProfile.gender);
        params.put("SELF_DESC", basicProfile.selfDescription);
        params.put("PASSWORD", md5HashedPassword);
        params.put("SMS_VALIDATION", smsValidationCode);
        httpGet("ios_mobile_register.php", params);
    }

    /**
     * updateLoginInfo runs before super.handleJsonResult, so the login info is already stored when
     * the base handling continues. A missing drno or sson_id throws JSONException, and the base
     * call is then skipped.
     */
    @Override
    void handleJsonResult(JSONObject resp) throws JSONException {
        ProtocolCommon.getInstance().updateLoginInfo(
                resp.getString("drno"),
                resp.getString("sson_id"));
        super.handleJsonResult(resp);
    }
}
