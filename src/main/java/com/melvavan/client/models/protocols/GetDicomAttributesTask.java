/*
 * Fetches DICOM attributes for a file id and turns them into VideoAttributes, which DownloadTask
 * uses before caching a MOVIE file. Frame rate and patient gender fall back to -1 when they are
 * missing or not integers. Modality and both dates are read only when a gender was parsed. Dates
 * use the yyyyMMdd pattern, and a date that fails to parse is rethrown as JSONException.
 */
package com.melvavan.client.models.protocols;

import com.melvavan.client.models.VideoAttributes;
import com.melvavan.client.utils.DLog;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDicomAttributesTask extends ProtocolTask {
    public static abstract class ResponseListener implements ProtocolTask.ResponseHandler {
        @Override
        public void onSuccess() { }

        /**
         * Declared without public, so only classes in this package, such as DownloadTask's
         * anonymous listener, can implement it.
         */
        abstract void onSuccess(VideoAttributes videoAttributes);
    }

    public void execute(int fid, ResponseListener responseListener) {
        this.responseHandler = responseListener;
        RequestParams requestParams = new RequestParams("FID", fid);
        httpGetWithSignedInfo("get_dicom_file_attr.php", requestParams);
    }

    void handleJsonResult(JSONObject jsonObject) throws JSONException {
        super.handleJsonResult(jsonObject);

        VideoAttributes videoAttributes = new VideoAttributes();
        try {
            videoAttributes.frameRate = jsonObject.getInt("frame_rate");
        } catch (JSONException e) {
            DLog.error(this, "Got invalid frame rate");
            videoAttributes.frameRate = -1;
        }

        try {
            videoAttributes.gender = jsonObject.getInt("patient_gender");
        } catch (JSONException e) {
            videoAttributes.gender = -1;
        }
        // When gender is -1, this method leaves modality and both dates unset.
        if (videoAttributes.gender != -1) {
            videoAttributes.modality = jsonObject.getString("modality");
            // An eight-digit year-month-day string is parsed, and an empty string leaves the
            // matching field unset.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            String dateString = jsonObject.getString("date_of_taking_image");
            try {
                if (dateString.length() > 0) {
                    videoAttributes.imageDate = simpleDateFormat.parse(dateString);
                }
                dateString = jsonObject.getString("patient_dob");
                if (dateString.length() > 0) {
                    videoAttributes.patientDob = simpleDateFormat.parse(dateString);
                }
            } catch (ParseException e) {
                // Wrapping the ParseException lets it leave through the JSONException that
                // handleJsonResult declares.
                throw new JSONException("date format error");
            }
        }
        ((ResponseListener)responseHandler).onSuccess(videoAttributes);
    }
}
