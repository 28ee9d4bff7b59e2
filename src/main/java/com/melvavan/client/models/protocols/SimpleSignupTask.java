/*
 * Registers an account from an email or a mobile number, a profile and an MD5-hashed password over
 * an unsigned GET, with no SMS code. The drno and sson_id in the response are saved as login info
 * before the base result handling.
 */
package com.melvavan.client.models.protocols;

import android.content.res.Resources;

import com.melvavan.client.MelvaVanApplication;
import com.melvavan.client.R;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleSignupTask extends ProtocolTask {
    public void execute(
            BasicProfile profile,
            String account,
            String md5Passwd,
            ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;

        RequestParams params = new RequestParams();
        Resources res = MelvaVanApplication.getAppContext().getResources();
        params.put("DISP_LANG", res.getString(R.string.display_language_for_protocol));
        if (account.contains("@")) {
            params.put("EMAIL", account);
            params.put("MOBILE_NUM", "-1");
        } else {
            params.put("MOBILE_NUM", account);
            params.put("EMAIL", "");
        }
        params.put("REALNAME", profile.realName);
        params.put("COUNTRY", profile.country);
        params.put("PROVINCE", profile.province);
        params.put("CITY", profile.city);
        params.put("HOSPITAL", profile.hospital);
        params.put("DEPARTMENT_ID", "" + profile.departmentId);
        params.put("POST", profile.post);
        params.put("GENDER", "" + profile.gender);
        params.put("SELF_DESC", profile.selfDescription);
        params.put("PASSWORD", md5Passwd);
        httpGet("ios_easy_register.php", params);
    }

    /**
     * If either key is missing, getString throws JSONException and super.handleJsonResult is never
     * reached.
     */
    @Override
    void handleJsonResult(JSONObject resp) throws JSONException {
        ProtocolCommon.getInstance().updateLoginInfo(
                resp.getString("drno"),
                resp.getString("sson_id"));
        super.handleJsonResult(resp);
    }
}
