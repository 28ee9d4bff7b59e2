/*
 * Loads the bulletin board entries of one open group and records the newest update time as the
 * locally known bulletin version. execute keeps the salon id in a field because handleJsonResult,
 * which runs when the reply arrives, needs it to call LocalBulletinVersionHelper. The entries are
 * returned as BulletinInfo objects in the order the server sent them.
 */
package com.melvavan.client.models.protocols;

import com.melvavan.client.controllers.LocalBulletinVersionHelper;
import com.loopj.android.http.RequestParams;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBulletinListTask extends ProtocolTask {
    public static class BulletinInfo {
        public int bid;
        public int drno;
        public String bulletinBoardTitle;
        public String bulletinBoardContent;
        public int createTime;
        public int updateTime;
    }

    public static abstract class ResponseHandler implements ProtocolTask.ResponseHandler {
        @Override
        public void onSuccess() {
        }

        abstract public void onSuccess(List<BulletinInfo> bulletinList);
    }

    /**
     * Written by execute and read in handleJsonResult, so a second execute on the same instance
     * replaces the id that the earlier reply would use.
     */
    private String salonID;

    public void execute(String salonID, ResponseHandler responseHandler) {
        this.salonID = salonID;
        this.responseHandler = responseHandler;
        RequestParams requestParams = new RequestParams();
        requestParams.put("OPEN_GROUP_ID", salonID);
        httpGetWithSignedInfo("ios_get_open_group_bulletin_board.php", requestParams);
    }

    void handleJsonResult(JSONObject jsonObject) throws JSONException {
        super.handleJsonResult(jsonObject);
        List<BulletinInfo> bulletinInfoList = new LinkedList<>();
        JSONArray jsonArray = jsonObject.getJSONArray("bulletin_board_list");
        // lastVersion ends as the largest update_time seen; for example, 100, 250 and 180 give
        // 250. An empty list leaves it at 0, and 0 is still written as the local version.
        int lastVersion = 0;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonBulletinInfo = (JSONObject) jsonArray.get(i);
            BulletinInfo bulletinInfo = new BulletinInfo();
            bulletinInfo.bid = jsonBulletinInfo.getInt("bid");
            bulletinInfo.drno = jsonBulletinInfo.getInt("drno");
            bulletinInfo.bulletinBoardTitle = jsonBulletinInfo.getString("bulletin_board_title");
            bulletinInfo.bulletinBoardContent = jsonBulletinInfo.getString("bulletin_board_content");
            bulletinInfo.createTime = jsonBulletinInfo.getInt("create_time");
            bulletinInfo.updateTime = jsonBulletinInfo.getInt("update_time");
            bulletinInfoList.add(bulletinInfo);
            if (lastVersion < bulletinInfo.updateTime) {
                lastVersion = bulletinInfo.updateTime;
            }
        }

        // The version is stored before the handler runs, so the handler already sees it updated.
        LocalBulletinVersionHelper.updateLocalVersion(salonID, lastVersion);
        ((ResponseHandler) responseHandler).onSuccess(bulletinInfoList);
    }
}
