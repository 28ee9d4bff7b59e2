/*
 * Fetches the list of recommended salons with a signed GET request and hands it to the caller as
 * SalonInfo objects. execute stores the handler and sends the request. When the reply arrives,
 * handleJsonResult runs the shared result-code handling and turns each recommend_list entry into a
 * SalonInfo. It then passes the whole list to the handler's typed onSuccess.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRecommendationListTask extends ProtocolTask {
	/**
	 * Stubs out the untyped onSuccess so callers only implement the list-taking one, which
	 * handleJsonResult reaches by casting the stored handler.
	 */
	public abstract static class ResponseHandler implements ProtocolTask.ResponseHandler {
		@Override
		public void onSuccess() {}
		
		public abstract void onSuccess(List<SalonInfo> resultSalonList);
	}
	
	public static class SalonInfo {
		public int creatorDrNo;
		public String salonName;
		public String recommenderDrNo;
		public String salonID;
		public String salonDesc;
		public String creatorName;
		public String recommenderName;
		public int visitCount;
		public RemoteFileInfo creatorAvata;
		public RemoteFileInfo salonLogo;
		public RemoteFileInfo recommenderAvata;
	}
	
	public void execute(GetRecommendationListTask.ResponseHandler responseHandler) {
		// Stored before the request goes out, because handleJsonResult casts this field to deliver
		// the result.
		this.responseHandler = responseHandler;
		
		RequestParams params = new RequestParams();
		
		httpGetWithSignedInfo("ios_get_open_group_recommend_list.php", params);
	}
	
	@Override
	void handleJsonResult(JSONObject jsonObject) throws JSONException {
		super.handleJsonResult(jsonObject); // Common result code handle
		// LinkedList keeps server order; an empty recommend_list yields an empty list, not null.
		List<SalonInfo> resultSalonList = new LinkedList<SalonInfo>();
		
		JSONArray salonListJSONArray = jsonObject.getJSONArray("recommend_list");
		for (int i = 0; i < salonListJSONArray.length(); i++) {
			// A direct cast, so an entry that is not a JSON object raises ClassCastException
			// instead of JSONException.
			JSONObject salonJsonObject = (JSONObject) salonListJSONArray.get(i);
			SalonInfo salonInfo = new SalonInfo();
			// Every key below is required: a missing one throws JSONException, which abandons the
			// whole list and skips onSuccess.
			salonInfo.salonID = salonJsonObject.getString("group_id");
			salonInfo.salonName = salonJsonObject.getString("group_name");
			salonInfo.salonDesc = salonJsonObject.getString("group_desc");
			salonInfo.creatorDrNo = salonJsonObject.getInt("group_creator_drno");
			// creatorDrNo is an int here, so it is turned into a string (42 becomes "42") before
			// being paired with the name; the recommender number already arrives as a string.
			salonInfo.creatorName = ProtocolCommon.getInstance().getShowedName(salonJsonObject.getString("group_creator_name"), ""+salonInfo.creatorDrNo);
			salonInfo.recommenderName = ProtocolCommon.getInstance().getShowedName(salonJsonObject.getString("recommender_name"),
					salonJsonObject.getString("recommender_drno"));
			salonInfo.recommenderDrNo = salonJsonObject.getString("recommender_drno");
			salonInfo.visitCount = salonJsonObject.getInt("visit_count");
			
			// Each RemoteFileInfo pairs a file id with its size and is created fresh for each
			// salon.
			salonInfo.recommenderAvata = new RemoteFileInfo();
			salonInfo.recommenderAvata.fid = salonJsonObject.getInt("recommender_avata_fid");
			salonInfo.recommenderAvata.fileSize =salonJsonObject.getInt("recommender_avata_size");
			
			salonInfo.salonLogo = new RemoteFileInfo();
			salonInfo.salonLogo.fid = salonJsonObject.getInt("logo_fid");
			salonInfo.salonLogo.fileSize = salonJsonObject.getInt("logo_size");
			
			salonInfo.creatorAvata = new RemoteFileInfo();
			salonInfo.creatorAvata.fid = salonJsonObject.getInt("group_creator_avata_fid");
			salonInfo.creatorAvata.fileSize = salonJsonObject.getInt("group_creator_avata_size");
			
			resultSalonList.add(salonInfo);
		}
		
		((ResponseHandler) this.responseHandler).onSuccess(resultSalonList);
	}
}
