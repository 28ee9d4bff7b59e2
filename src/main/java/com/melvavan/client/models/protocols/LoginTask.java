/*
 * Logs in with an account name and password, sending the password as a lowercase hex MD5 digest in
 * an unsigned request. On a positive result, the returned drno and session id are stored before
 * onSuccess runs. Any other result that is not specially handled calls onAuthFailed instead of
 * onFailure.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends ProtocolTask {

	public interface ResponseHandler extends ProtocolTask.ResponseHandler {
		public void onAuthFailed();
	}

	public void execute(String name, String password, ResponseHandler responseHandler) {

		this.responseHandler = responseHandler;

		RequestParams requestParams = new RequestParams();

		requestParams.put("ACCOUNT", name);
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digestData = md.digest(password.getBytes());
			StringBuilder hexString = new StringBuilder(digestData.length * 2);
			for (byte b : digestData) {
				// Adds a leading zero to bytes below 0x10 so each byte gives two hex digits. For
				// example, 0x0a becomes "0a", not "a", so the digest is always 32 characters.
				if ((b & 0xFF) < 0x10)
					hexString.append("0");
				hexString.append(Integer.toHexString(b & 0xFF));
			}
		
			requestParams.put("PASSWORD", hexString.toString());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		httpGet("ios_login.php", requestParams);
	}
	
	@Override
	void handleErrorCode(JSONObject jsonObject) throws JSONException {
		((ResponseHandler)responseHandler).onAuthFailed();
	}

	@Override
	void handleJsonResult(JSONObject jsonObject) throws JSONException {
		// Stored before super so that code run from onSuccess already sees the new login and the
		// web socket connection started by updateLoginInfo.
		ProtocolCommon.getInstance().updateLoginInfo(jsonObject.getString("drno"), jsonObject.getString("sson_id"));
		super.handleJsonResult(jsonObject);
	}
	
}
