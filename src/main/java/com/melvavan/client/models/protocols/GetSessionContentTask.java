/*
 * Downloads the threads of one session after a given thread id and returns them as typed
 * SessionThread subclasses. execute sends SID, LTID and PAGE in a signed GET. handleJsonResult
 * reads the result code itself instead of calling the shared handling: code 1 parses thread_list
 * through parseThread, code 2 reports only the last thread id, and any other code calls no handler
 * method. parseThread picks a subclass from the thread's type string and fills first its content
 * fields, then the fields all threads share. A thread it cannot parse is dropped rather than
 * failing the reply.
 */
package com.melvavan.client.models.protocols;

import android.text.Html;
import android.text.Spanned;

import com.melvavan.client.utils.DLog;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSessionContentTask extends ProtocolTask {	
	/**
	 * DICOM files are marked MOVIE and every other file STILL_IMAGE, as decided in parseThread.
	 */
	public enum FILE_TYPE {
		STILL_IMAGE,
		MOVIE,
	}
	
	/**
	 * One value per SessionThread subclass, set together with the subclass so callers can switch
	 * on type instead of testing instanceof.
	 */
	public enum THREAD_TYPE {
		THREAD_IMAGE,
		THREAD_TEXT,
		THREAD_RECORD,
		THREAD_MARKER,
		THREAD_DELETE,
		THREAD_REMARK,
	}
	
	public static class ImageFileInfo {
		public RemoteFileInfo remoteFileInfo;
		public String remark;
		public FILE_TYPE fileType;
	}
	
	public static class SessionThread {
		public THREAD_TYPE type;
		public int tid;
		public Date createTime;
		public String creatorDrNo;
		public String creatorName;
		public RemoteFileInfo avataFile;
		
		/**
		 * Compares the thread creator's number with the signed-in user's drno from ProtocolCommon,
		 * ignoring case.
		 */
		public boolean isSentFromMe() {
			if (this.creatorDrNo.equalsIgnoreCase(ProtocolCommon.getInstance().drno)) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public static class ImageThread extends SessionThread {
		public List<ImageFileInfo> files;
		public RemoteFileInfo preview;
	}
	
	public static class TextThread extends SessionThread {
		public String text;
	}
	
	public static class RecordThread extends SessionThread {
		public RemoteFileInfo previewFile;
		public RemoteFileInfo soundFile;
		public RemoteFileInfo screenFile;
	}
	
	public static class MarkerThread extends SessionThread {
		public int mid;
		public int rtid;
		public int fid;
		public int frame;
		public int x;
		public int y;
		public String desc;
	}
	
	public static class Deletethread extends SessionThread {
		public int deletedTid;
	}
	
	public static class RemarkThread extends SessionThread {
		public int rtid;
		public int fid;
		public String remark;
	}
	
	/**
	 * An interface rather than an abstract class, so implementers must also supply the methods of
	 * ProtocolTask.ResponseHandler, such as the no-argument onSuccess that the other tasks stub
	 * out.
	 */
	public interface ResponseHandler extends ProtocolTask.ResponseHandler {
		public void onSuccess(int lastThreadTid, List<SessionThread> resultThreads);
		public void onNotExist();
	}
	
	/**
	 * tid is sent as the LTID string, and PAGE is always -1.
	 */
	public void execute(String sid, int tid, GetSessionContentTask.ResponseHandler responseListener) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("SID", sid);
		requestParams.put("LTID", ""+tid);
		requestParams.put("PAGE", "-1");
		
		// Set before the request is sent, which handleJsonResult and handleNotExist rely on when
		// they cast it.
		this.responseHandler = responseListener;
		
		httpGetWithSignedInfo("ios_get_session_content.php", requestParams);
	}
	
	/**
	 * Returns null for an unknown type or whenever a JSONException or ParseException occurs, so
	 * the caller can skip that thread.
	 */
	private SessionThread parseThread(JSONObject threadJsonObject) {
		SessionThread theThread = null;
		try {
			String type = threadJsonObject.getString("type");
			JSONObject contentJsonObject = threadJsonObject.getJSONObject("content");
			// Three type names share one subclass; for IMAGE each file carries its own type, while
			// for the other two the thread type applies to every file.
			if (type.equalsIgnoreCase("DICOM") || type.equalsIgnoreCase("STILL_IMAGE") || type.equalsIgnoreCase("IMAGE")) {
				theThread = new ImageThread();
				theThread.type = THREAD_TYPE.THREAD_IMAGE;
				JSONArray fileListJsonArray = contentJsonObject.getJSONArray("file_list");
				((ImageThread)theThread).files = new LinkedList<ImageFileInfo>();
				for (int i = 0; i < fileListJsonArray.length(); i++) {
					JSONObject fileJsonObject = fileListJsonArray.getJSONObject(i);
					RemoteFileInfo remoteFile = new RemoteFileInfo();
					remoteFile.fid = fileJsonObject.getInt("fid");
					remoteFile.fileSize = fileJsonObject.getInt("size");
					ImageFileInfo newImageFile = new ImageFileInfo();
					newImageFile.remoteFileInfo = remoteFile;
					// Example: an IMAGE thread whose files have types DICOM and then anything else
					// yields MOVIE, then STILL_IMAGE; a DICOM thread marks every file MOVIE.
					if (type.equalsIgnoreCase("IMAGE")) {
						String fileTypeString = fileJsonObject.getString("type");
						if (fileTypeString.equalsIgnoreCase("DICOM")) {
							newImageFile.fileType = FILE_TYPE.MOVIE;
						} else {
							newImageFile.fileType = FILE_TYPE.STILL_IMAGE;
						}
					} else {
						if (type.equalsIgnoreCase("DICOM")) {
							newImageFile.fileType = FILE_TYPE.MOVIE;
						} else {
							newImageFile.fileType = FILE_TYPE.STILL_IMAGE;
						}
					}
					((ImageThread)theThread).files.add(newImageFile);
				}
				//parse preview information
				((ImageThread)theThread).preview = new RemoteFileInfo();
				((ImageThread)theThread).preview.fid =  contentJsonObject.getInt("preview_fid");
				((ImageThread)theThread).preview.fileSize = contentJsonObject.getInt("preview_size");
			} else if (type.equalsIgnoreCase("MARKER")) {
				theThread = new MarkerThread();
				theThread.type = THREAD_TYPE.THREAD_MARKER;
				((MarkerThread)theThread).mid = contentJsonObject.getInt("mid");
				((MarkerThread)theThread).rtid = contentJsonObject.getInt("rtid");
				((MarkerThread)theThread).fid = contentJsonObject.getInt("fid");
				((MarkerThread)theThread).frame = contentJsonObject.getInt("frame");
				// x is read as a string first so that an empty value leaves x at its default 0
				// instead of throwing.
				String x = contentJsonObject.getString("x");
				if (!x.isEmpty()) {
					((MarkerThread)theThread).x = contentJsonObject.getInt("x");
				}
				((MarkerThread)theThread).y = contentJsonObject.getInt("y");
				((MarkerThread)theThread).desc = contentJsonObject.getString("desc");
			} else if (type.equalsIgnoreCase("DEL")) {
				theThread = new Deletethread();
				theThread.type = THREAD_TYPE.THREAD_DELETE;
				((Deletethread)theThread).deletedTid = contentJsonObject.getInt("deleted_tid");
			} else if (type.equalsIgnoreCase("RECORDING")) {
				theThread = new RecordThread();
				theThread.type = THREAD_TYPE.THREAD_RECORD;
				((RecordThread)theThread).previewFile = new RemoteFileInfo();
				((RecordThread)theThread).previewFile.fid = contentJsonObject.getInt("preview_fid");
				((RecordThread)theThread).previewFile.fileSize = contentJsonObject.getInt("preview_size");
				((RecordThread)theThread).screenFile = new RemoteFileInfo();
				((RecordThread)theThread).screenFile.fid = contentJsonObject.getInt("screen_fid");
				((RecordThread)theThread).screenFile.fileSize = contentJsonObject.getInt("screen_size");
				((RecordThread)theThread).soundFile = new RemoteFileInfo();
				((RecordThread)theThread).soundFile.fid = contentJsonObject.getInt("sound_fid");
				((RecordThread)theThread).soundFile.fileSize = contentJsonObject.getInt("sound_size");
			} else if (type.equalsIgnoreCase("TEXT")) {
				theThread = new TextThread();
				theThread.type = THREAD_TYPE.THREAD_TEXT;
				Spanned spanMsg = Html.fromHtml(contentJsonObject.getString("msg"));
				((TextThread)theThread).text = spanMsg.toString();
			} else if (type.equalsIgnoreCase("UPDATE_REMARK")) {
				// Its rtid is read from the to_tid key rather than an rtid key.
				theThread = new RemarkThread();
				theThread.type = THREAD_TYPE.THREAD_REMARK;
				((RemarkThread)theThread).rtid = contentJsonObject.getInt("to_tid");
				((RemarkThread)theThread).fid = contentJsonObject.getInt("fid");
				((RemarkThread)theThread).remark = contentJsonObject.getString("remark");
			} else {
				// Unknown types are logged and skipped, not treated as an error for the whole
				// reply.
				DLog.error(this, "Wrong thread type");
				return null;
			}
			
			//parse common information
			theThread.tid = threadJsonObject.getInt("tid");
			// A fresh SimpleDateFormat for each thread, using the default time zone and locale; a
			// malformed time drops the thread through the catch.
			theThread.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(threadJsonObject.getString("create_time"));
			theThread.creatorDrNo = threadJsonObject.getString("creator_drno");
			// Unlike the salon session list, the display name is resolved once here, at parse
			// time.
			theThread.creatorName = ProtocolCommon.getInstance().getShowedName(threadJsonObject.getString("creator_name"), theThread.creatorDrNo);
			theThread.avataFile = new RemoteFileInfo();
			theThread.avataFile.fid = threadJsonObject.getInt("creator_avata_fid");
			theThread.avataFile.fileSize = threadJsonObject.getInt("creator_avata_size");
		} catch (JSONException | ParseException e) {
			e.printStackTrace();
			theThread = null;
		}
		return theThread;
	}
	
	@Override
	void handleJsonResult(JSONObject jsonObject) throws JSONException {
		ResponseHandler thisHandler = (ResponseHandler) this.responseHandler;
		// A missing result key throws JSONException before any handler call.
		switch(jsonObject.getInt("result")) {
			case 1: // success
				List<SessionThread> resultThreads = new LinkedList<SessionThread>();
				JSONArray threadListJsonArray = jsonObject.getJSONArray("thread_list");
				for (int i = 0; i < threadListJsonArray.length(); i++) {
					JSONObject threadJsonObject = threadListJsonArray.getJSONObject(i);
					SessionThread theThread = parseThread(threadJsonObject);
					// Null threads from parseThread are skipped, so the list can be shorter than
					// thread_list.
					if (theThread != null) {
						resultThreads.add(theThread);
					}
				}
				// ltid is required even on success; handlers receive it together with the parsed
				// list.
				thisHandler.onSuccess(jsonObject.getInt("ltid"), resultThreads);
				break;
			case 2:
				// Result 2 delivers a null list, so handlers must check for null rather than
				// expect an empty list.
				thisHandler.onSuccess(jsonObject.getInt("ltid"), null);
				break;
		}
	}
	
	/**
	 * Routes the not-exist case to the handler's onNotExist; this class does not decide when that
	 * case applies.
	 */
	@Override
	void handleNotExist() {
		((ResponseHandler) this.responseHandler).onNotExist();
	}
}
