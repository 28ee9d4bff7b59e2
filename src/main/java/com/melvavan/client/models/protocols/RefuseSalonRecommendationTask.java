/*
 * Tells the server that the user declines the recommendation to join the given open group, with
 * request signing and result handling taken from ProtocolTask.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

public class RefuseSalonRecommendationTask extends ProtocolTask {
	public void execute(String salonID, final ResponseHandler responseHandler) {
		this.responseHandler = responseHandler;

		RequestParams requestParams = new RequestParams();
		requestParams.put("OPEN_GROUP_ID", salonID);
		
		httpGetWithSignedInfo("ios_refuse_to_join_open_group.php",
				requestParams);
	}
}
