/*
 * Base class of the JSON command tasks. A subclass's execute stores the caller's handler, fills
 * parameters and sends through ProtocolCommon, using one internal handler per task. That handler
 * logs the exchange and ignores every answer after cancel. It dispatches on "result": positive
 * values go to handleJsonResult, -100 logs out and ends the process, -404 goes to handleNotExist,
 * and anything else goes to handleErrorCode. Subclasses override these hooks and call super where
 * the plain onSuccess or onFailure should also run.
 */
package com.melvavan.client.models.protocols;

import com.melvavan.client.utils.DLog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolTask implements CancelableTask {

	public interface ResponseHandler {
		public void onSuccess();

		public void onFailure();
	}

	private RequestHandle requestHandle;
	/**
	 * Set by each execute before sending; the hooks cast it to the subclass's handler type.
	 */
	protected ResponseHandler responseHandler;

	protected InternalJsonHttpResponseHandler jsonHttpResponseHandler;

	private boolean canceled = false;

	ProtocolTask() {
		jsonHttpResponseHandler = new InternalJsonHttpResponseHandler();
	}

	/**
	 * Does nothing by default, so a -404 result reaches neither onSuccess nor onFailure unless a
	 * subclass overrides this method.
	 */
	void handleNotExist() {

	}

	void handleErrorCode(JSONObject jsonObject) throws JSONException {
		responseHandler.onFailure();
	}

	void handleJsonResult(JSONObject jsonObject) throws JSONException {
		responseHandler.onSuccess();
	}

	void httpGetWithSignedInfo(String command, RequestParams params) {
		// Overwrites any DRNO or SSON_ID already in params with the current login values.
		params.put("DRNO", ProtocolCommon.getInstance().drno);
		params.put("SSON_ID", ProtocolCommon.getInstance().ssonID);

		httpGet(command, params);
	}

	void httpPostWithSignedInfo(String command, RequestParams params,
			RequestParams content) {
		params.put("DRNO", ProtocolCommon.getInstance().drno);
		params.put("SSON_ID", ProtocolCommon.getInstance().ssonID);

		requestHandle = ProtocolCommon.getInstance().httpPost(command, params,
				content, jsonHttpResponseHandler);
	}

	void httpGet(String command, RequestParams params) {
		requestHandle = ProtocolCommon.getInstance().httpGet(command, params,
				jsonHttpResponseHandler);
	}

	/**
	 * Must follow a send, because requestHandle stays null until one is made.
	 */
	@Override
	public void cancel() {
		// Not interrupted: the library drops the answer of an interrupted request without
		// releasing its connection, and ten of those stop every later request. The answer
		// still comes, and canceled keeps it from the response handler.
		requestHandle.cancel(false);
		canceled = true;
		// Released here as well as in onFinish, and the second removal finds nothing.
		ProtocolCommon.getInstance().release(jsonHttpResponseHandler);
	}

	class InternalJsonHttpResponseHandler extends JsonHttpResponseHandler {
		@Override
		public void onFinish() {
			ProtocolCommon.getInstance().release(this);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			if (!canceled) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				DLog.error(ProtocolTask.this, "statusCode:" + statusCode
						+ " throwable:" + throwable + " errorResponse:"
						+ errorResponse);
				responseHandler.onFailure();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			if (!canceled) {
				super.onFailure(statusCode, headers, responseBody, error);
				DLog.error(ProtocolTask.this, "statusCode:" + statusCode
						+ " responseBody:"
						+ (responseBody != null ? (new String(responseBody))
								: " empty ") + " error:" + error);
				responseHandler.onFailure();
			}
		}

		@Override
		public void onFailure(String responseBody, Throwable e) {
			if (!canceled) {
				super.onFailure(responseBody, e);
				DLog.error(ProtocolTask.this, "responseBody:" + responseBody
						+ " e:" + e);
				responseHandler.onFailure();
			}
		}

		@Override
		public void onStart() {
			// the query string carries the session id and password hash, so only the path is logged
			DLog.info(ProtocolTask.this, String.valueOf(this.getRequestURI().getPath()));
			super.onStart();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			DLog.info(ProtocolTask.this, new String(responseBody));
			super.onSuccess(statusCode, headers, responseBody);
		}

		@Override
		public void onSuccess(JSONObject jsonObject) {
			if (!canceled) {
				try {
					// A missing or non-integer "result" throws JSONException, which leads to
					// onFailure below; a JSONException from a subclass hook does the same.
					int result = jsonObject.getInt("result");
					if (result > 0) {
						handleJsonResult(jsonObject);
					} else if (result == -100) {
						LoginInfoHelper.logout();
						// The process ends right after the login is cleared, so no handler
						// callback runs for this answer.
						System.exit(0);
					} else if (result == -404){ 
						handleNotExist();
					} else {
						handleErrorCode(jsonObject); 
					}
				} catch(JSONException e) {
					e.printStackTrace(); 
					responseHandler.onFailure();
				}
			}
		}
	}
}
