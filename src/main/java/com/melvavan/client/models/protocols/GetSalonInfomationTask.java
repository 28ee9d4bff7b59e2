/*
 * Loads one salon's profile by id and returns it as a single SalonInfo. execute sends the id as
 * OPEN_GROUP_ID in a signed GET. handleJsonResult runs the shared result handling, copies the flat
 * fields of the reply and builds RemoteFileInfo pairs for the creator avatar and the logo. It then
 * calls the handler's typed onSuccess.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSalonInfomationTask extends ProtocolTask {
	public abstract static class ResponseHandler implements ProtocolTask.ResponseHandler {
		@Override
		public void onSuccess() {}
		
		public abstract void onSuccess(SalonInfo salonInfo);
	}
	
	/**
	 * Named membership values; memberFlag is stored as the raw member_flag integer, and nothing in
	 * this class compares it with these constants.
	 */
	public static final int NOT_MEMBER = 0;
	public static final int MEMBER = 1;
	public static final int CREATOR = 2;
	
	/**
	 * Serializable so it can be passed around whole; serializing succeeds only if RemoteFileInfo
	 * is Serializable too.
	 */
	public static class SalonInfo implements Serializable{		
		public String salonName;
		public String salonDesc;
		public int memberFlag;
		public int memberCount;
		public int sessionCount;
		public int creatorDrNo;
		public String creatorName;
		public RemoteFileInfo creatorAvata;
		public RemoteFileInfo salonLogo;
	}
	
	public void execute(String salonID, GetSalonInfomationTask.ResponseHandler responseHandler) {
		// Set before the request so the reply handler can cast it.
		this.responseHandler = responseHandler;
		
		RequestParams params = new RequestParams();
		params.put("OPEN_GROUP_ID", salonID);
		
		httpGetWithSignedInfo("ios_get_open_group_profile.php", params);
	}
	
	@Override
	void handleJsonResult(JSONObject jsonObject) throws JSONException {
		super.handleJsonResult(jsonObject); // Common result code handle
		
		SalonInfo resultSalonInfo = new SalonInfo();
		// Any missing key throws JSONException, and then no onSuccess is delivered.
		resultSalonInfo.salonName = jsonObject.getString("name");
		resultSalonInfo.salonDesc = jsonObject.getString("desc");
		resultSalonInfo.sessionCount = jsonObject.getInt("session_count");
		resultSalonInfo.memberFlag = jsonObject.getInt("member_flag");
		resultSalonInfo.memberCount = jsonObject.getInt("member_count");
		resultSalonInfo.creatorDrNo = jsonObject.getInt("creator_drno");
		// The numeric creator id is converted to a string for getShowedName, e.g. 7 becomes "7".
		resultSalonInfo.creatorName = ProtocolCommon.getInstance().getShowedName(jsonObject.getString("creator_name"), ""+resultSalonInfo.creatorDrNo);
		resultSalonInfo.creatorAvata = new RemoteFileInfo();
		resultSalonInfo.creatorAvata.fid = jsonObject.getInt("creator_avata_fid");
		resultSalonInfo.creatorAvata.fileSize = jsonObject.getInt("creator_avata_size");
		resultSalonInfo.salonLogo = new RemoteFileInfo();
		resultSalonInfo.salonLogo.fid = jsonObject.getInt("logo_fid");
		resultSalonInfo.salonLogo.fileSize = jsonObject.getInt("logo_size");
		
		((ResponseHandler) this.responseHandler).onSuccess(resultSalonInfo);
	}
}
