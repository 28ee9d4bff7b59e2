/*
 * Lets the user send a piece of free-text feedback. A click on send reads the text field, ignores
 * empty input, shows a waiting dialog and runs InformationFeedbackTask with the text. On success
 * it thanks the user and closes the activity; on failure it shows an error and keeps the screen
 * open with the text still in place.
 */
package com.melvavan.client.controllers;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.InformationFeedbackTask;
import com.melvavan.client.models.protocols.ProtocolTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.DToast;

public class InformationFeedbackFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_information_feedback, container, false);
        rootView.findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(InformationFeedbackFragment.this, "Click send button");

                String information = ((EditText) rootView.findViewById(R.id.information_edit_text)).getText().toString();
                // Empty text is dropped silently with no message; whitespace-only text is not
                // empty and is still sent.
                if (information.isEmpty()) {
                    return;
                }

                final WaitingDialog waitingDialog = new WaitingDialog(getActivity());
                InformationFeedbackTask task = new InformationFeedbackTask();
                // Cancelling only closes the dialog; the task keeps running, and its reply can
                // still show a toast or finish the activity.
                waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        waitingDialog.dismiss();
                    }
                });
                waitingDialog.show();
                task.execute(information, new ProtocolTask.ResponseHandler() {
                    @Override
                    public void onSuccess() {
                        // A null activity means the fragment was detached before the reply.
                        if (getActivity() == null) {
                            return;
                        }
                        waitingDialog.dismiss();
                        DToast.showToast(getActivity(), getString(R.string.thanks_message), Toast.LENGTH_LONG);
                        getActivity().finish();
                    }

                    @Override
                    public void onFailure() {
                        if (getActivity() == null) {
                            return;
                        }
                        // The activity stays open on failure, so the same text can be sent again.
                        waitingDialog.dismiss();
                        DToast.showToast(getActivity(), getString(R.string.error_other_reason), Toast.LENGTH_LONG);
                    }
                });
            }
        });
        return rootView;
    }
}
