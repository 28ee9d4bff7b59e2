/*
 * Fetches a session's title and slide metadata fid for a session id and gives them to the caller
 * as a SessionInfo. execute sends a signed request, and ProtocolTask passes a positive result to
 * handleJsonResult, which calls the plain onSuccess first and then onSuccess(info).
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSessionInfoTask extends ProtocolTask {

	public static abstract class ResponseHandler implements ProtocolTask.ResponseHandler {
		public void onSuccess() {}
		public abstract void onSuccess(SessionInfo info);
	}
	
	public void execute(String sessionID, final ResponseHandler responseHandler) {
		this.responseHandler = responseHandler;

		RequestParams requestParams = new RequestParams();
		requestParams.put("DRNO", ProtocolCommon.getInstance().drno);
		requestParams.put("SSON_ID", ProtocolCommon.getInstance().ssonID);

		requestParams.put("SID", sessionID);
		
		httpGetWithSignedInfo("ajax_get_session_info.php?", requestParams);
		
	}

	@Override
	void handleJsonResult(JSONObject jsonObject) throws JSONException {
		super.handleJsonResult(jsonObject);

		SessionInfo info = new SessionInfo();
		JSONObject jsonInfo = jsonObject.getJSONObject("info");
		
		info.title = jsonInfo.getString("title");
		info.pptMetadataFid = jsonInfo.getInt("ppt_metadata_fid");
		// A fid of 0 or below means no slides; for example, 57 gives true and 0 gives false.
		info.isPptSession = (info.pptMetadataFid > 0);
		
		((ResponseHandler)responseHandler).onSuccess(info);
	}

	public static class SessionInfo {
		public String title;
		public boolean isPptSession;
		public int pptMetadataFid;
	}
	
}
