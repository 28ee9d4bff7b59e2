/*
 * Lists the tags of an open group for a salon id and passes them to the handler. Each entry of the
 * response's "tag_list" array becomes one TagInfo, in array order, and the plain onSuccess runs
 * before the list one.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTagListTask extends ProtocolTask {

	public static abstract class ResponseHandler implements ProtocolTask.ResponseHandler {
		public void onSuccess() {}
		public abstract void onSuccess(List<TagInfo> tagList);
	}

	public static class TagInfo implements Serializable {
		public int tagID;
		public String tagTitle;
		public int sessionCount;
		public boolean isLocked;
	}
	
	public void execute(String salonID, final ResponseHandler responseHandler) {
		this.responseHandler = responseHandler;

		RequestParams requestParams = new RequestParams();
		requestParams.put("OPEN_GROUP_ID", salonID);
		httpGetWithSignedInfo("ios_get_tag_list_in_open_group.php", requestParams);
	}
	

	@Override
	void handleJsonResult(JSONObject jsonObject) throws JSONException {
		super.handleJsonResult(jsonObject);
		
		JSONArray jsonArray = jsonObject.getJSONArray("tag_list");

		List<TagInfo> tagInfos = new LinkedList<TagInfo>();
		
		// An empty array yields an empty list, which is still delivered through onSuccess.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject tagItem = jsonArray.getJSONObject(i);
			
			TagInfo tagInfo = new TagInfo();
			tagInfo.tagID = tagItem.getInt("tag_id");
			tagInfo.tagTitle = tagItem.getString("tag_text");
			tagInfo.sessionCount = tagItem.getInt("session_count");
			// Locked only when "status" is exactly the string "1", so "0" or "2" leave it
			// unlocked. A missing key throws JSONException, which ProtocolTask reports as
			// onFailure.
			tagInfo.isLocked = tagItem.getString("status").equals("1");
			
			tagInfos.add(tagInfo);
		}
		
		((ResponseHandler)responseHandler).onSuccess(tagInfos);
	}

}
