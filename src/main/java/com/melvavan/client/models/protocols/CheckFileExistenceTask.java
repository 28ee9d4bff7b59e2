/*
 * Asks the server, by a signed GET with a content digest and a byte size, whether that file is
 * already stored. The first file id in the reply is passed to the handler.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CheckFileExistenceTask extends ProtocolTask {

    /**
     * onSuccess(int) carries the result, and the inherited no-argument onSuccess is overridden to
     * do nothing.
     */
    public abstract static class ResponseHandler implements ProtocolTask.ResponseHandler {
        abstract void onSuccess(int fid);

        @Override
        public void onSuccess() {
            // ignore
        }
    }

    public void execute(String digest, long fileSize, ResponseHandler responseHandler) {
        super.responseHandler = responseHandler;
        RequestParams params = new RequestParams();
        params.put("DIGEST", digest);
        params.put("OSIZE", "" + fileSize);
        this.httpGetWithSignedInfo("is_file_exist.php", params);
    }

    @Override
    void handleJsonResult(JSONObject jsonParams) throws JSONException {
        super.handleJsonResult(jsonParams);

        JSONArray fidList = jsonParams.getJSONArray("fid_list");
        // Only the first entry of fid_list is read; an empty list makes getJSONObject(0) throw
        // JSONException.
        JSONObject fidObject = fidList.getJSONObject(0);
        int fid = fidObject.getInt("fid");

        ((ResponseHandler) responseHandler).onSuccess(fid);
    }
}
