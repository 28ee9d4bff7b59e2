/*
 * Sends a batch of mobile numbers to the server and returns which of them are registered, as a map
 * from each registered user's drno to the mobile number. The numbers travel as a JSON array string
 * in the body of a signed POST, together with the drno and session id taken from the shared
 * ProtocolCommon singleton.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckMobilesRegistedTask extends ProtocolTask {
    public static abstract class ResponseHandler implements ProtocolTask.ResponseHandler {
        public abstract void onSuccess(Map<Integer, String> registedMobiles);

        @Override
        public void onSuccess() {
            // ignore the callback
        }
    }

    public void execute(List<String> mobiles,
                        CheckMobilesRegistedTask.ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams queryParams = new RequestParams();
        RequestParams contentParams = new RequestParams();
        contentParams.put("DRNO", ProtocolCommon.getInstance().drno);
        contentParams.put("SSON_ID", ProtocolCommon.getInstance().ssonID);
        // A list of two numbers becomes one string of the form ["a","b"].
        contentParams.put("MOBILE_NUM_LIST", new JSONArray(mobiles).toString());
        // The query part stays empty; every field is carried in the POST body.
        this.httpPostWithSignedInfo("bat_check_mobile_register.php?", queryParams, contentParams);
    }

    @Override
    void handleJsonResult(JSONObject jsonParams) throws JSONException {
        super.handleJsonResult(jsonParams);
        Map<Integer, String> result = new HashMap<Integer, String>();
        JSONArray jsonArray = jsonParams.getJSONArray("registered_list");
        // Each entry adds one drno-to-mobile pair. If two entries share a drno, the later one
        // replaces the earlier in the map, and an empty list gives an empty map.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonRegisterInfo = jsonArray.getJSONObject(i);
            int drno = jsonRegisterInfo.getInt("drno");
            String mobile = jsonRegisterInfo.getString("mobile_num");
            result.put(drno, mobile);
        }
        ((CheckMobilesRegistedTask.ResponseHandler) this.responseHandler).onSuccess(result);
    }
}
