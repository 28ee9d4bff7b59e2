/*
 * Collects a bulletin title and body for the salon named by the host activity, checks that neither
 * is blank, and sends them with CreateBulletinTask while a waiting dialog is shown. The host must
 * implement ParamProvider, and the salon ID is read from it when the view is built, so onAttach
 * has to run before onCreateView. The request in flight is held in createBulletinTask: cancelling
 * the dialog or detaching the fragment cancels it, and each response clears it. On success the
 * host finishes with RESULT_FIRST_USER; on failure a dialog offers a retry with the same text or
 * quits with RESULT_CANCELED.
 */
package com.melvavan.client.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.CreateBulletinTask;
import com.melvavan.client.models.protocols.ProtocolTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.ConfirmDialog;
import com.melvavan.client.views.DToast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CreateBulletinFragment extends Fragment {

	public interface ParamProvider {
		String getSalonID();
	}

	private ParamProvider paramProvider;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast makes attaching to a host without ParamProvider fail at once, so
			// onCreateView always has a salon source.
			paramProvider = (ParamProvider) activity;
		}
		catch(ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ParentActivity");
		}
	}

	private EditText titleView;
	private EditText contentView;
	private CreateBulletinTask createBulletinTask;

	private String salonID;

	@Override
	public void onDetach() {
		super.onDetach();
		// The field is null when nothing is in flight, because both responses and the dialog's
		// cancel listener set it back to null.
		if(createBulletinTask != null) {
			createBulletinTask.cancel();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		salonID = paramProvider.getSalonID();

		View view = inflater.inflate(R.layout.fragment_edit_bulletin,
				container, false);
		titleView = (EditText) view.findViewById(R.id.bulletin_title_text_view);
		contentView = (EditText) view
				.findViewById(R.id.bulletin_content_text_view);

		// Pre-fills the title with the prefix string followed by today's date as two-digit month,
		// two-digit day and four-digit year, separated by slashes.
		SimpleDateFormat formater = new SimpleDateFormat("MM/dd/yyyy");
		String formatDate = formater.format(new Date());
		titleView.setText(getString(R.string.default_bulletin_title_prefix)
				+ formatDate);
		contentView.setText("");

		EditTextViewHelper.setupEditTextHandler(view);

		return view;
	}

	public void askForCreate() {
		String title = titleView.getText().toString();
		String content = contentView.getText().toString();

		// Reset errors.
		titleView.setError(null);

		// Title and content must not be blank.
		if (title.replaceAll("\\s*", "").isEmpty()) {
			titleView.requestFocus();
			titleView.setError(getString(R.string.error_field_required));
		} else {
			// The content error is cleared and checked only after the title passes, so at most one
			// field is flagged per attempt.
			contentView.setError(null);
			if (content.replaceAll("\\s*", "").isEmpty()) {
				contentView.requestFocus();
				contentView.setError(getString(R.string.error_field_required));
			} else {
				createBulletin(title, content);
			}
		}
	}

	private void createBulletin(final String title, final String content) {
		final WaitingDialog waitingDialog = new WaitingDialog(getActivity());
		// Cancelling the waiting dialog cancels the request and drops the reference, so onDetach
		// does not cancel it a second time.
		waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (createBulletinTask != null) {
					createBulletinTask.cancel();
					createBulletinTask = null;
				}
			}
		});
		waitingDialog.show();
		// A new task is made for each attempt, including each retry, and stored in the field so
		// that the cancel paths can reach it.
		createBulletinTask = new CreateBulletinTask();
		createBulletinTask.execute(salonID, title, content,
				new ProtocolTask.ResponseHandler() {

					@Override
					public void onFailure() {
						waitingDialog.dismiss();
						createBulletinTask = null;
						ConfirmDialog confirmDialog = new ConfirmDialog(
								getActivity());
						confirmDialog.setMessage(R.string.error_occurred);
						confirmDialog.setPositiveButton(
								getString(R.string.retry),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										DLog.operationRecord(CreateBulletinFragment.this, "Click retry button");
										// Retrying resends the title and content captured at the
										// first attempt, not the fields' current text, and shows a
										// fresh waiting dialog.
										createBulletin(title, content);
									}
								});
						confirmDialog.setNegativeButton(
								getString(R.string.quit),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										DLog.operationRecord(CreateBulletinFragment.this, "Click quit button");
										getActivity().setResult(Activity.RESULT_CANCELED);
										getActivity().finish();
									}
								});
						confirmDialog.show();
					}

					@Override
					public void onSuccess() {
						waitingDialog.dismiss();
						createBulletinTask = null;

						// The caller can tell creation from quitting by RESULT_FIRST_USER versus
						// the RESULT_CANCELED sent by the quit button.
						getActivity().setResult(Activity.RESULT_FIRST_USER);
						getActivity().finish();
						DToast.showToast(
								getActivity(),
								getString(R.string.create_bulletin_success),
								Toast.LENGTH_LONG);
					}
				});
	}
}
