/*
 * Sends a text message to a session with signed login info, and reports a missing session through
 * onNotExist on its own handler interface.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

public class SendTextChatTask extends ProtocolTask {
    public interface ResponseHandler extends ProtocolTask.ResponseHandler {
        public void onNotExist();
    }

    public void execute(
            String sid,
            String text,
            ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams params = new RequestParams();
        params.put("SID", sid);
        // Newlines become <br> before sending, so "a\nb" goes out as "a<br>b"; text must not be
        // null, since replace is called on it.
        params.put("TEXT", text.replace("\n", "<br>"));
        httpGetWithSignedInfo("ios_upload_session_text.php", params);
    }

    @Override
    public void handleNotExist() {
        ((ResponseHandler) responseHandler).onNotExist();
    }
}
