/*
 * Sends a feedback message as the signed GET parameter MSG. The server's answer reaches the
 * handler through ProtocolTask's common result handling.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

public class InformationFeedbackTask extends ProtocolTask {
	public void execute(String information, final ResponseHandler responseHandler) {
		this.responseHandler = responseHandler;

		RequestParams requestParams = new RequestParams();
		requestParams.put("MSG", information);

		httpGetWithSignedInfo("ios_send_feedback.php",
				requestParams);
	}
}
