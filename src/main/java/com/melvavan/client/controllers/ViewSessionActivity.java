/*
 * Validates the launching URI, looks up the session, and opens the matching chat activity. A
 * waiting dialog is shown at once, and its cancel listener cancels any lookup and finishes this
 * activity. Both the success path and every error dialog end by cancelling that dialog, so each
 * path closes this activity the same way.
 */
package com.melvavan.client.controllers;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.GetSessionInfoTask;
import com.melvavan.client.views.ConfirmDialog;

/**
 * Opened from the link ChatActivity shares, whose URI carries sid and open_group_id. It looks up
 * the session and forwards to the PPT chat or the plain session chat.
 */
public class ViewSessionActivity extends BaseActivity {

	private String sessionID;
	private String salonID;
	private GetSessionInfoTask getSessionInfoTask;
	private WaitingDialog waitingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		waitingDialog = new WaitingDialog(this);
		waitingDialog.setMessage(R.string.loading);
		// Cancelling the waiting dialog stops the lookup and finishes this activity, so every exit
		// path ends by cancelling it.
		waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (getSessionInfoTask != null) {
					getSessionInfoTask.cancel();
				}
				finish();
			}
		});
		waitingDialog.show();

		setContentView(R.layout.activity_view_session_loading);
		super.onCreate(savedInstanceState);
		Uri data = getIntent().getData();
		if (data == null) {
			showErrorDialog(getString(R.string.error_url));
		} else {
			sessionID = data.getQueryParameter("sid");
			salonID = data.getQueryParameter("open_group_id");
			// A missing or empty parameter shows the URL error without starting a lookup.
			if (sessionID == null || salonID == null || sessionID.isEmpty() || salonID.isEmpty()) {
				showErrorDialog(getString(R.string.error_url));
			} else {
				getSessionInfo();
			}
		}
	}

	private void getSessionInfo() {
		// Any earlier lookup is cancelled so that only one response handler stays active.
		if (getSessionInfoTask != null) {
			getSessionInfoTask.cancel();
		}
		getSessionInfoTask = new GetSessionInfoTask();
		getSessionInfoTask.execute(sessionID, new GetSessionInfoTask.ResponseHandler() {
			@Override
			public void onFailure() {
				showErrorDialog(getString(R.string.session_not_found));
			}

			@Override
			public void onSuccess(GetSessionInfoTask.SessionInfo sessionInfo) {
				startSessionActivity(sessionInfo);
			}
		});
	}

	private void startSessionActivity(GetSessionInfoTask.SessionInfo sessionInfo) {
		Intent intent;
		if (sessionInfo.isPptSession) {
			intent = new Intent(this, PPTChatActivity.class);
			// Only PPT sessions pass a metadata fid.
			intent.putExtra("metadata_fid", sessionInfo.pptMetadataFid);
		} else {
			intent = new Intent(this, SessionChatActivity.class);
		}
		intent.putExtra("session_id", sessionID);
		// Sessions opened this way are never marked as owned.
		intent.putExtra("owned_salon", false);
		intent.putExtra("session_title", sessionInfo.title);
		intent.putExtra("salon_id", salonID);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		// Cancelling the waiting dialog finishes this activity once the chat has been launched.
		waitingDialog.cancel();
	}

	private void showErrorDialog(String errMsg) {
		ConfirmDialog confirmDialog = new ConfirmDialog(this);
		confirmDialog.setMessage(errMsg);
		// Confirming or dismissing the error both close the activity through the waiting dialog.
		confirmDialog.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				waitingDialog.cancel();
			}
		});
		confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				waitingDialog.cancel();
			}
		});
		confirmDialog.show();
	}
}
