/*
 * Sends the full BasicProfile of the logged-in user to the server in one signed GET, with the
 * numeric fields turned into strings.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

/**
 * 用于在登录之后设置用户的完整档案
 */
public class SetAccountProfileTask extends ProtocolTask {
    public void execute(
            BasicProfile profile,
            ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;

        RequestParams params = new RequestParams();
        params.put("REALNAME", profile.realName);
        params.put("COUNTRY", profile.country);
        params.put("PROVINCE", profile.province);
        params.put("CITY", profile.city);
        params.put("HOSPITAL", profile.hospital);
        // The int fields are sent as text, so departmentId 12 goes out as "12".
        params.put("DEPARTMENT_ID", "" + profile.departmentId);
        params.put("SELF_DESC", profile.selfDescription);
        params.put("POST", profile.post);
        // Gender goes out under SEX here, while both signup tasks send the same field as GENDER.
        params.put("SEX", "" + profile.gender);
        httpGetWithSignedInfo("ios_set_account_profile.php", params);
    }
}
