/*
 * Recommends an open group to a list of users, sending their drno list as JSON array text. The
 * answer's "already_in_open_group_list" becomes the list passed to onSuccess(List), after the
 * plain onSuccess runs.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendSalonTask extends ProtocolTask {

	public static abstract class ResponseHandler implements ProtocolTask.ResponseHandler {
		public void onSuccess() {}
		public abstract void onSuccess(List<Integer> alreadyInMembers);
	}
	
	public void execute(int salonID, List<Integer> drnoList, final ResponseHandler responseHandler) {
		this.responseHandler = responseHandler;

		RequestParams requestParams = new RequestParams();
		
		// For example, the list 12, 34 is sent as the text "[12,34]".
		JSONArray jsonArray = new JSONArray(drnoList);
		requestParams.put("OPEN_GROUP_ID", String.valueOf(salonID));
		requestParams.put("RECOMMENDEE_DRNO_LIST", jsonArray.toString());
		
		httpGetWithSignedInfo("ios_recommend_open_group.php?", requestParams);
	}

	@Override
	void handleJsonResult(JSONObject jsonObject) throws JSONException {
		super.handleJsonResult(jsonObject);

		List<Integer> alreadyInList = new LinkedList<Integer>();
		JSONArray jsonArray = jsonObject.getJSONArray("already_in_open_group_list");
		// An empty array gives an empty list.
		for (int i = 0; i < jsonArray.length(); i++) {
			alreadyInList.add(jsonArray.getInt(i));
		}
		
		((ResponseHandler)responseHandler).onSuccess(alreadyInList);
	}

}
