/*
 * Requests the JPEG pages the server produced from a PPT source file and returns one PPTInfo per
 * rendered size. Each PPTInfo carries its page images as RemoteFileInfo entries in server order,
 * its width and height, a default-size flag and a page mapping made of integer lists.
 * handleErrorCode catches result -700 and reports it through onFailParsingOnServer; every other
 * error code goes to the ProtocolTask handling.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetConvertedPPTTask extends ProtocolTask {
    public static class PPTInfo {
        public List<RemoteFileInfo> fileList;
        public int width;
        public int height;
        /**
         * Holds one inner list per entry of the server's page_mapping array, with that entry's
         * integers kept in the order given; this class does not interpret them.
         */
        public List<List<Integer>> pageMapping;
        public boolean isDefaultConfigure;
    }

    public static abstract class ResponseHandler implements ProtocolTask.ResponseHandler {
        @Override
        public void onSuccess() {
        }

        abstract public void onSuccess(List<PPTInfo> pptList);

        abstract public void onFailParsingOnServer();
    }

    public void execute(int srcFid, ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams requestParams = new RequestParams();
        requestParams.put("PPT_SRC_FID", "" + srcFid);
        httpGetWithSignedInfo("get_ppt_converted_jpg_list.php", requestParams);
    }

    void handleJsonResult(JSONObject jsonObject) throws JSONException {
        super.handleJsonResult(jsonObject);
        List<PPTInfo> pptList = new LinkedList<>();
        JSONArray jsonArray = jsonObject.getJSONArray("jpg_list");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonPptInfo = (JSONObject) jsonArray.get(i);
            PPTInfo pptInfo = new PPTInfo();
            pptInfo.width = jsonPptInfo.getInt("width");
            pptInfo.height = jsonPptInfo.getInt("height");
            // Only the value 1 marks the default configuration; any other integer gives false.
            pptInfo.isDefaultConfigure = jsonPptInfo.getInt("default_size_flag") == 1;
            pptInfo.fileList = new LinkedList<>();
            JSONArray fileList = jsonPptInfo.getJSONArray("jpg_file_list");
            for (int j = 0; j < fileList.length(); j++) {
                JSONObject fileInfo = fileList.getJSONObject(j);
                RemoteFileInfo imageFile = new RemoteFileInfo();
                imageFile.fid = fileInfo.getInt("fid");
                imageFile.fileSize = fileInfo.getInt("size");
                pptInfo.fileList.add(imageFile);
            }
            // The PPTInfo is added to the list before its pageMapping is filled. The list holds
            // the same object, so the mapping is complete by the time onSuccess runs.
            pptList.add(pptInfo);

            pptInfo.pageMapping = new LinkedList<>();
            JSONArray pageMapping = jsonPptInfo.getJSONArray("page_mapping");
            for (int j = 0; j < pageMapping.length(); j++){
                JSONArray pageList = pageMapping.getJSONArray(j);
                List<Integer> list = new LinkedList<>();
                for (int k = 0; k < pageList.length(); k++) {
                    list.add(pageList.getInt(k));
                }
                pptInfo.pageMapping.add(list);
            }
        }

        ((ResponseHandler) responseHandler).onSuccess(pptList);
    }

    @Override
    void handleErrorCode(JSONObject jsonObject) throws JSONException {
        int errorCode = jsonObject.getInt("result");
        // -700 gets its own callback and never reaches super.handleErrorCode.
        if (errorCode == -700) {
            ((ResponseHandler) responseHandler).onFailParsingOnServer();
        } else {
            super.handleErrorCode(jsonObject);
        }
    }
}
