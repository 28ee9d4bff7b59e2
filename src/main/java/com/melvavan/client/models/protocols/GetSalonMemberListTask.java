/*
 * Retrieves the members of one salon. execute sends the salon id as OPEN_GROUP_ID in a signed GET.
 * handleJsonResult runs the shared result handling, turns each member_list entry into a MemberInfo
 * and hands the list to the typed onSuccess.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSalonMemberListTask extends ProtocolTask {
	public abstract static class ResponseHandler implements ProtocolTask.ResponseHandler {
		@Override
		public void onSuccess() {}
		
		public abstract void onSuccess(List<MemberInfo> infolist);
	}
	
	/**
	 * The avatar is kept as two plain ints rather than a RemoteFileInfo; role and departmentId are
	 * raw server integers.
	 */
	public static class MemberInfo {
		public int drNo;
		public String name;
		public int departmentId;
		public String hospital;
		public int avataFid;
		public int avataSize;
		public int role;
	}
	
	public void execute(String salonID, GetSalonMemberListTask.ResponseHandler responseHandler) {
		// Stored before the request because handleJsonResult casts it to deliver the list.
		this.responseHandler = responseHandler;
		
		RequestParams params = new RequestParams();
		params.put("OPEN_GROUP_ID", salonID);
		
		httpGetWithSignedInfo("ios_get_open_group_member_list.php",  params);
	}
	
	@Override
	void handleJsonResult(JSONObject jsonObject) throws JSONException {
		super.handleJsonResult(jsonObject); // Common result code handle
		// Server order is kept; an empty member_list gives an empty list.
		List<MemberInfo> resultList = new ArrayList<MemberInfo>();

		JSONArray memberListJsonArray = jsonObject.getJSONArray("member_list");
		for (int i = 0; i < memberListJsonArray.length(); i++) {
			// getJSONObject turns a non-object entry into a JSONException, which ends the parse
			// without any callback.
			JSONObject memberJsonObject = memberListJsonArray.getJSONObject(i);
			MemberInfo memberInfo = new MemberInfo();
			memberInfo.drNo = memberJsonObject.getInt("drno");
			// drno must be read first, since its string form is passed along with the name.
			memberInfo.name = ProtocolCommon.getInstance().getShowedName(memberJsonObject.getString("name"), ""+memberInfo.drNo);
			memberInfo.departmentId = memberJsonObject.getInt("department_id");
			memberInfo.hospital = memberJsonObject.getString("hospital");
			memberInfo.avataFid = memberJsonObject.getInt("avata_fid");
			memberInfo.avataSize = memberJsonObject.getInt("avata_size");
			memberInfo.role = memberJsonObject.getInt("role");
			resultList.add(memberInfo);
		}
		
		((ResponseHandler) this.responseHandler).onSuccess(resultList);
	}
}
