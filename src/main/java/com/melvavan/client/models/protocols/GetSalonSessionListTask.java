/*
 * Fetches a salon's bulletin board and session list and returns them as one SalonDetailInfo.
 * execute sends OPEN_GROUP_ID in a signed GET. handleJsonResult reads the board text and version,
 * then builds each session through SalonSessionInfo.fromJSON, which fills the flat fields, the
 * tags and a summary of the latest thread. One malformed session throws, so the whole reply fails
 * and onSuccess is not called. The latest-thread summary reads Android string resources through
 * the application context.
 */
package com.melvavan.client.models.protocols;

import android.text.Html;
import android.text.Spanned;

import com.melvavan.client.MelvaVanApplication;
import com.melvavan.client.R;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSalonSessionListTask extends ProtocolTask {
	public abstract static class ResponseHandler implements ProtocolTask.ResponseHandler {
		@Override
		public void onSuccess() {}
		
		public abstract void onSuccess(SalonDetailInfo detailInfo);
	}
	
	public static class TagInfo {
		public int tagID;
		public String tagText;
	}
	
	/**
	 * Mapped from the numeric type code in fromJSON: 1, 2 and 3 in declaration order.
	 */
	public static enum SESSION_TYPE {
		CHAT_SESSION, PPT_SESSION, PPT_RECORD_SESSION
	};
	
	public static class SalonSessionInfo {
		public String sid;
		public SESSION_TYPE type;
		public String title;
		public int previewFid;
		public int previewSize;
		public int threadCount;
		public int creatorAvataFid;
		public int creatorAvataSize;
		public String creatorDrNO;
		public String creatorName;
		public boolean newMsgFlag;
		public String lastMessage;
		public String lastThreadName;
		public String lastThreadDrNO;
		public boolean liked;
		public int likedNum;
		public int pptMetadataFid;
		public int pptRecordingDuration;
		public Date lastUpdateTime;
		public List<TagInfo> tags;
		
		/**
		 * Computed on each call from the stored name and number rather than cached.
		 */
		public String getShowedName() {
			return ProtocolCommon.getInstance().getShowedName(creatorName, creatorDrNO);
		}
		
		public String getLastThreadName() {
			return ProtocolCommon.getInstance().getShowedName(lastThreadName, lastThreadDrNO);
		}
		
		/**
		 * Builds one session from its JSON object; any missing key, unknown type code or
		 * unparsable time throws JSONException.
		 */
		private static SalonSessionInfo fromJSON(JSONObject jsonObject) throws JSONException {
			SalonSessionInfo resultSessionInfo = new SalonSessionInfo();
			resultSessionInfo.sid = jsonObject.getString("sid");
			switch (jsonObject.getInt("type")) {
			case 1: resultSessionInfo.type = SESSION_TYPE.CHAT_SESSION; break;
			case 2: resultSessionInfo.type = SESSION_TYPE.PPT_SESSION; break;
			case 3: resultSessionInfo.type = SESSION_TYPE.PPT_RECORD_SESSION; break;
			// Any code other than 1 to 3, such as 4, rejects the session and with it the whole
			// list.
			default: throw new JSONException("Wrong session type");
			}
			resultSessionInfo.title = jsonObject.getString("title");
			resultSessionInfo.previewFid = jsonObject.getInt("preview_fid");
			resultSessionInfo.previewSize = jsonObject.getInt("preview_size");
			resultSessionInfo.creatorAvataFid = jsonObject.getInt("creator_avata_fid");
			resultSessionInfo.creatorAvataSize = jsonObject.getInt("creator_avata_size");
			resultSessionInfo.creatorDrNO = jsonObject.getString("creator_drno");
			resultSessionInfo.creatorName = jsonObject.getString("creator_name");
			// Only the value 1 counts as true; 0 or any other number gives false. The liked flag
			// below follows the same rule.
			resultSessionInfo.newMsgFlag = (jsonObject.getInt("new_flag") == 1);
			resultSessionInfo.threadCount = jsonObject.getInt("thread_count");
			resultSessionInfo.pptMetadataFid = jsonObject.getInt("ppt_metadata_fid");
			resultSessionInfo.liked = jsonObject.getInt("flag_self_ever_thumbs_up") == 1 ? true : false;
			resultSessionInfo.likedNum = jsonObject.getInt("thumbs_up_count");
			resultSessionInfo.pptRecordingDuration = jsonObject.getInt("ppt_recording_duration");
			// Order matters: parseLatestThread may copy creatorName and creatorDrNO, so those must
			// already be set.
			resultSessionInfo.parseTagInfo(jsonObject.getJSONArray("tag_list"));
			resultSessionInfo.parseLatestThread(jsonObject.getJSONObject("last_thread"));
			try {
				// Parsed with the device's default time zone and locale; a ParseException is
				// rewrapped so that fromJSON only throws JSONException.
				resultSessionInfo.lastUpdateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jsonObject.getString("last_update_time"));
			}catch (ParseException e) {
				throw new JSONException("Wrong date format");
			}
			
			return resultSessionInfo;
		}
		
		/**
		 * Replaces tags with a fresh list on each call; an empty tag_list gives an empty list.
		 */
		private void parseTagInfo(JSONArray jsonArray) throws JSONException {
			tags = new LinkedList<TagInfo>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				TagInfo tagInfo = new TagInfo();
				tagInfo.tagID = jsonObject.getInt("tag_id");
				tagInfo.tagText = jsonObject.getString("tag_text");
				tags.add(tagInfo);
			}
		}
		
		private void parseLatestThread(JSONObject jsonObject) throws JSONException {
			// An object without creator_drno stands for no thread, so the session creator and a
			// fixed PPT message are used instead.
			if (!jsonObject.has("creator_drno")) {
				lastThreadName = creatorName;
				lastThreadDrNO = creatorDrNO;
				lastMessage = MelvaVanApplication.getAppContext().getResources().getString(R.string.send_ppt_info);
			} else {
				lastThreadDrNO = jsonObject.getString("creator_drno");
				lastThreadName = jsonObject.getString("creator_name");
				String threadType = jsonObject.getString("type");
				// Type names match case-insensitively; a type not listed here leaves lastMessage
				// null.
				if (threadType.equalsIgnoreCase("DICOM")) {
					lastMessage = MelvaVanApplication.getAppContext().getResources().getString(R.string.send_dicom_info);
				} else if (threadType.equalsIgnoreCase("STILL_IMAGE")) {
					lastMessage = MelvaVanApplication.getAppContext().getResources().getString(R.string.send_still_image_info);
				} else if (threadType.equalsIgnoreCase("MARKER")) {
					lastMessage = MelvaVanApplication.getAppContext().getResources().getString(R.string.add_marker_info);
				} else if (threadType.equalsIgnoreCase("TEXT")) {
					// Html.fromHtml drops the markup, and formatting with %s takes the Spanned's
					// plain text, so "<b>hi</b>" becomes "hi".
					Spanned spanMsg = Html.fromHtml(jsonObject.getString("txt_msg"));
					lastMessage = String.format("%s", spanMsg);
				} else if (threadType.equalsIgnoreCase("DEL")) {
					lastMessage = MelvaVanApplication.getAppContext().getResources().getString(R.string.delete_marker_info);
				} else if(threadType.equalsIgnoreCase("RECORDING")) {
					lastMessage = MelvaVanApplication.getAppContext().getString(R.string.send_record_info);
				}
			}
		}
	}
	
	public static class SalonDetailInfo {
		public String bulletinBoard;
		public int bulletinBoardVersion;
		public List<SalonSessionInfo> sessions;
	}
	
	/**
	 * Stores the handler before the request so handleJsonResult can cast it.
	 */
	public void execute(String salonID, GetSalonSessionListTask.ResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
		RequestParams params = new RequestParams("OPEN_GROUP_ID", salonID);
		httpGetWithSignedInfo("ios_get_open_group_session_list.php", params);
	}
	
	@Override
	void handleJsonResult(JSONObject jsonObject) throws JSONException {
		super.handleJsonResult(jsonObject); // Common result code handle
		SalonDetailInfo salonDetailInfo = new SalonDetailInfo();
		salonDetailInfo.bulletinBoard = jsonObject.getString("bulletin_board");
		// The version number is reported as received; nothing here compares it with an earlier
		// one.
		salonDetailInfo.bulletinBoardVersion = jsonObject.getInt("bulletin_board_version_num");
		salonDetailInfo.sessions = new LinkedList<SalonSessionInfo>();
		JSONArray sessionJSONArray = jsonObject.getJSONArray("session_list");
		// Sessions are added in server order; an empty session_list gives an empty list.
		for (int i = 0; i < sessionJSONArray.length(); i++) {
			salonDetailInfo.sessions.add(SalonSessionInfo.fromJSON(sessionJSONArray.getJSONObject(i)));
		}
		((ResponseHandler) this.responseHandler).onSuccess(salonDetailInfo);
	}
}
