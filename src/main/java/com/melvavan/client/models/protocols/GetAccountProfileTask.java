/*
 * Fetches the profile for the DRNO that ProtocolCommon currently holds and delivers it as a
 * UserProfile. execute stores the typed handler in the inherited responseHandler field and sends a
 * signed request. When the reply arrives, handleJsonResult reads each field and calls the typed
 * onSuccess. Every key is read with getString or getInt, so a reply that lacks any of them throws
 * JSONException before the handler is called.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAccountProfileTask extends ProtocolTask {

    /**
     * The no-argument onSuccess from ProtocolTask.ResponseHandler is stubbed here, so implementers
     * only supply the UserProfile overload.
     */
    public static abstract class ResponseHandler implements ProtocolTask.ResponseHandler {
        @Override
        public void onSuccess() {

        }
        abstract public void onSuccess(UserProfile userProfile);
    }

    public void execute(ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams requestParams = new RequestParams("TARGET_DRNO", ProtocolCommon.getInstance().drno);
        httpGetWithSignedInfo("ios_get_account_profile.php", requestParams);
    }

    void handleJsonResult(JSONObject jsonObject) throws JSONException {
        super.handleJsonResult(jsonObject);
        UserProfile userProfile = new UserProfile();
        userProfile.email = jsonObject.getString("email");
        userProfile.mobileNumber = jsonObject.getString("mobile_num");
        userProfile.realName = jsonObject.getString("realname");
        userProfile.country = jsonObject.getString("country");
        userProfile.province = jsonObject.getString("province");
        userProfile.city = jsonObject.getString("city");
        userProfile.hospital = jsonObject.getString("hospital");
        userProfile.post = jsonObject.getString("post");
        userProfile.selfDescription = jsonObject.getString("self_desc");
        userProfile.gender = jsonObject.getInt("sex");
        userProfile.departmentId = jsonObject.getInt("department_id");
        // The avatar is kept as a RemoteFileInfo holding fid and size, the same pair that
        // DownloadTask takes as its fid and fileSize arguments.
        userProfile.avataFile = new RemoteFileInfo();
        userProfile.avataFile.fid = jsonObject.getInt("avata_fid");
        userProfile.avataFile.fileSize = jsonObject.getInt("avata_size");
        userProfile.salonNum = jsonObject.getInt("open_group_count");
        userProfile.following = jsonObject.getInt("is_in_my_contact");
        userProfile.historicalSessionNum = jsonObject.getInt("common_private_session_count");
        userProfile.antiQuestion = jsonObject.getString("anti_disturb_q");
        ((ResponseHandler) responseHandler).onSuccess(userProfile);
    }
}
