/*
 * Lists the open groups a given user has joined and returns them as SalonInfo objects in server
 * order. execute sends a signed request with TARGET_DRNO. handleJsonResult parses group_list,
 * builds RemoteFileInfo entries for each logo and creator avatar, and gets the creator name from
 * ProtocolCommon.getShowedName. Any missing key throws JSONException, and the typed onSuccess is
 * then not called.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetJoinedSalonListTask extends ProtocolTask {
    /**
     * The logo and the creator avatar are fid and size pairs held in RemoteFileInfo, the same form
     * the other tasks return for remote files.
     */
    public static class SalonInfo {
        public String salonID;
        public String salonName;
        public String salonDescription;
        public RemoteFileInfo salonLogo;
        public RemoteFileInfo creatorAvata;
        public String creatorDrno;
        public String creatorName;
        public boolean newFlag;
        public int newSessionCount;
        public int visitCount;
    }

    public static abstract class ResponseHandler implements ProtocolTask.ResponseHandler {
        @Override
        public void onSuccess() {
        }

        abstract public void onSuccess(List<SalonInfo> salonInfoList);
    }

    public void execute(String targetDrNo, ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        httpGetWithSignedInfo("ios_get_user_joined_open_group_list.php", new RequestParams("TARGET_DRNO", targetDrNo));
    }

    void handleJsonResult(JSONObject jsonObject) throws JSONException {
        super.handleJsonResult(jsonObject);
        List<SalonInfo> salonInfoList = new LinkedList<>();
        JSONArray jsonArray = jsonObject.getJSONArray("group_list");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonSalonInfo = (JSONObject) jsonArray.get(i);
            SalonInfo salonInfo = new SalonInfo();
            salonInfo.creatorDrno = jsonSalonInfo.getString("creator_drno");
            salonInfo.newSessionCount = jsonSalonInfo.getInt("new_session_count");
            // Only a new_flag of 1 counts as set.
            salonInfo.newFlag = jsonSalonInfo.getInt("new_flag") == 1;
            salonInfo.salonDescription = jsonSalonInfo.getString("desc");
            salonInfo.salonID = jsonSalonInfo.getString("id");
            salonInfo.salonName = jsonSalonInfo.getString("name");
            // creatorAvata is created here, but its fid and size are filled in on separate lines
            // below; both must be set before the SalonInfo is added to the list.
            salonInfo.creatorAvata = new RemoteFileInfo();
            salonInfo.visitCount = jsonSalonInfo.getInt("visit_count");
            salonInfo.creatorAvata.fid = jsonSalonInfo.getInt("creator_avata_fid");
            salonInfo.salonLogo = new RemoteFileInfo();
            salonInfo.salonLogo.fid = jsonSalonInfo.getInt("logo_fid");
            salonInfo.salonLogo.fileSize = jsonSalonInfo.getInt("logo_size");
            salonInfo.creatorAvata.fileSize = jsonSalonInfo.getInt("creator_avata_size");

            // The name is not stored as the server sent it. ProtocolCommon.getShowedName receives
            // the server name together with the creator's DRNO, and its result is what gets
            // stored.
            salonInfo.creatorName = ProtocolCommon.getInstance().getShowedName(jsonSalonInfo.getString("group_creator_name"), salonInfo.creatorDrno);
            salonInfoList.add(salonInfo);
        }
        ((ResponseHandler) responseHandler).onSuccess(salonInfoList);
    }
}
