/*
 * Edit form for a bulletin's title and content, filled from the host activity through
 * ParamProvider. askForChange, called by the host's Done button, finishes unchanged edits and
 * rejects blank fields. Otherwise it calls applyChanges, which runs UpdateBulletinTask behind a
 * waiting dialog. updateBulletinTask is non-null only while a request is pending; the cancel
 * listener, both response callbacks and onDetach use that shared state. On success the host
 * finishes with RESULT_FIRST_USER; on failure a dialog offers retry or quit.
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
import com.melvavan.client.models.protocols.ProtocolTask;
import com.melvavan.client.models.protocols.UpdateBulletinTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.ConfirmDialog;
import com.melvavan.client.views.DToast;

public class EditBulletinFragment extends Fragment {

    private ParamProvider paramProvider;
    private EditText titleView;
    private EditText contentView;
    private UpdateBulletinTask updateBulletinTask;
    private WaitingDialog waitingDialog;

    /**
     * Original values read from the host; askForChange compares the edited text against them.
     */
    private String salonID;
    private int boardID;
    private String bulletinTitle;
    private String bulletinContent;

    /**
     * The host activity must implement this; onAttach casts to it.
     */
    public interface ParamProvider {
        public String getSalonID();
        public int getBoardID();
        public String getBulletinTitle();
        public String getBulletinContent();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with the activity's name, so a host that does not
            // implement ParamProvider fails at attach time.
            paramProvider = (ParamProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ParamProvider");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The response callbacks call getActivity(), which is null after detach, so a pending
        // update is cancelled here, and its waiting dialog closed.
        if (updateBulletinTask != null) {
            updateBulletinTask.cancel();
            waitingDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Parameters are read again each time the view is created, and they refill the fields.
        salonID = paramProvider.getSalonID();
        boardID = paramProvider.getBoardID();
        bulletinTitle = paramProvider.getBulletinTitle();
        bulletinContent = paramProvider.getBulletinContent();
        View view = inflater.inflate(R.layout.fragment_edit_bulletin, container, false);

        titleView = (EditText) view.findViewById(R.id.bulletin_title_text_view);
        contentView = (EditText) view.findViewById(R.id.bulletin_content_text_view);

        // Set up the initial value
        titleView.setText(bulletinTitle);
        contentView.setText(bulletinContent);

        EditTextViewHelper.setupEditTextHandler(view);

        return view;
    }

    public void askForChange() {
        final String title = titleView.getText().toString();
        final String content = contentView.getText().toString();
        // Only exact matches on both fields skip the request; changing one character in either
        // sends an update.
        if (title.equals(bulletinTitle) && content.equals(bulletinContent)) {
            getActivity().finish();
        } else {
            // Old errors are cleared first. The title is checked before the content, so at most
            // one field shows an error.
            titleView.setError(null);
            // The pattern strips all whitespace, so a title such as "  \n " counts as empty.
            if (title.replaceAll("\\s*", "").isEmpty()) {
                titleView.requestFocus();
                titleView.setError(getString(R.string.error_field_required));
            } else {
                contentView.setError(null);
                if (content.replaceAll("\\s*", "").isEmpty()) {
                    contentView.requestFocus();
                    contentView.setError(getString(R.string.error_field_required));
                } else {
                    // Values captured here are reused on retry, even if the user edits the fields
                    // meanwhile.
                    applyChanges(title, content);
                }
            }
        }
    }
    private void applyChanges(final String title, final String content) {
        // A new waiting dialog is made for each attempt, including retries, and it replaces the
        // field that onDetach dismisses.
        waitingDialog = new WaitingDialog(getActivity());
        waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The null check covers a task that has already finished. Clearing it stops
                // onDetach from cancelling it again.
                if (updateBulletinTask != null) {
                    updateBulletinTask.cancel();
                    updateBulletinTask = null;
                }
            }
        });
        // The dialog is shown before the task starts, so it covers the whole request.
        waitingDialog.show();
        updateBulletinTask = new UpdateBulletinTask();
        updateBulletinTask.execute(salonID, boardID, title, content, new ProtocolTask.ResponseHandler() {
            @Override
            public void onFailure() {
                waitingDialog.dismiss();
                // The task is cleared first, so a later detach will not cancel a request that has
                // already finished.
                updateBulletinTask = null;
                ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                confirmDialog.setMessage(R.string.error_occurred);
                confirmDialog.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DLog.operationRecord(EditBulletinFragment.this, "Click retry button");
                        // Retry calls applyChanges again with the same title and content, opening
                        // a new waiting dialog and a new task.
                        applyChanges(title, content);
                    }
                });
                confirmDialog.setNegativeButton(getString(R.string.quit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DLog.operationRecord(EditBulletinFragment.this, "Click quit button");
                        getActivity().finish();
                    }
                });
                confirmDialog.show();
            }

            @Override
            public void onSuccess() {
                waitingDialog.dismiss();
                updateBulletinTask = null;
                // RESULT_FIRST_USER tells the caller that the bulletin was changed.
                getActivity().setResult(Activity.RESULT_FIRST_USER);
                getActivity().finish();
                // The toast is raised after finish() but still uses the finishing activity as its
                // context.
                DToast.showToast(getActivity(), getString(R.string.update_bulletin_success), Toast.LENGTH_LONG);
            }
        });
    }
}
