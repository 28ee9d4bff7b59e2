/*
 * Collects an old password, a new password and its confirmation, checks them locally, and submits
 * the change through ChangePasswordTask while a WaitingDialog is shown. The OK button and the
 * confirm field's editor action both call attemptReset. That method validates all three fields and
 * focuses the first one that fails, or else starts the task. The task's handler dismisses the
 * dialog, then either finishes the host activity (on success or a general failure) or marks the
 * old password as incorrect so the user can retry.
 */
package com.melvavan.client.controllers;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.ChangePasswordTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.DToast;

public class ChangePasswordFragment extends Fragment {
    /**
     * Bound in onCreateView; attemptReset reads these and sets errors on them, so they are usable
     * only after the view has been created.
     */
    private EditText oldPasswordEditText;
    private EditText newPasswordEditText;
    private EditText confirmPasswordEditText;

    /**
     * Null until the first submit; while it is showing, attemptReset returns early, which stops a
     * second request from starting while one is pending.
     */
    private WaitingDialog waitingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        // Register click event to Reset button.
        view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DLog.operationRecord(this, "Click OK button");
                attemptReset();
            }
        });

        oldPasswordEditText = (EditText) view.findViewById(R.id.old_password_edit_text);
        newPasswordEditText = (EditText) view.findViewById(R.id.new_password_edit_text);
        confirmPasswordEditText = (EditText) view.findViewById(R.id.confirm_password_edit_text);
        confirmPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits when the action id equals R.id.ok or is IME_NULL (as with the Enter
                // key); other actions return false so their default handling still runs.
                if (id == R.id.ok || id == EditorInfo.IME_NULL) {
                    attemptReset();
                    return true;
                }
                return false;
            }
        });

        SoftKeyboardHelper.setupKeyboardHandler(view);
        return view;
    }

    private void attemptReset() {

        if (waitingDialog != null && waitingDialog.isShowing()) {
            return;
        }

        // Reset errors.
        oldPasswordEditText.setError(null);
        newPasswordEditText.setError(null);
        confirmPasswordEditText.setError(null);

        // Store values at the time of the reset attempt.
        String oldPassword = oldPasswordEditText.getText().toString();
        String newPassword = newPasswordEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();

        // cancel records any failure; focusView keeps only the first failing field, since later
        // checks assign it only while it is still null. Example: with an empty old password and a
        // mismatched confirmation, both fields show errors but focus goes to the old password.
        boolean cancel = false;
        View focusView = null;

        // Check old password.
        if (oldPassword.isEmpty()) {
            oldPasswordEditText.setError(getString(R.string.error_field_required));
            focusView = oldPasswordEditText;
            cancel = true;
        } else if (oldPassword.length() < 6) {
            // The minimum length is 6, so a 5-character password gets the too-short error rather
            // than the required-field one.
            oldPasswordEditText.setError(getString(R.string.error_passwd_too_short));
            focusView = oldPasswordEditText;
            cancel = true;
        }

        // Check new password.
        if (newPassword.isEmpty()) {
            newPasswordEditText.setError(getString(R.string.error_field_required));
            focusView = (focusView == null) ? newPasswordEditText : focusView;
            cancel = true;
        } else if (newPassword.length() < 6) {
            newPasswordEditText.setError(getString(R.string.error_passwd_too_short));
            focusView = (focusView == null) ? newPasswordEditText : focusView;
            cancel = true;
        }

        // Check confirm password.
        if (confirmPassword.isEmpty()) {
            confirmPasswordEditText.setError(getString(R.string.error_field_required));
            focusView = (focusView == null) ? confirmPasswordEditText : focusView;
            cancel = true;
        } else if (!confirmPassword.equals(newPassword)) {
            // Only checked when the confirmation is non-empty; a mismatch is reported even if the
            // new password already failed its own check above.
            confirmPasswordEditText.setError(getString(R.string.error_passwd_not_matched));
            focusView = (focusView == null) ? confirmPasswordEditText : focusView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt reset and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Submit the password change; cancelling the waiting dialog cancels the task.
            final ChangePasswordTask changePasswordTask = new ChangePasswordTask();

            // A new dialog is made for each submit, and its cancel listener is tied to this
            // attempt's task only.
            waitingDialog = new WaitingDialog(getActivity());
            waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    changePasswordTask.cancel();
                }
            });

            // Only the old and new passwords are sent; the confirmation is checked locally and
            // never leaves this method.
            changePasswordTask.execute(oldPassword, newPassword,
                new ChangePasswordTask.ResponseHandler() {

                    @Override
                    public void onSuccess() {
                        waitingDialog.dismiss();
                        DToast.showToast(getActivity(), getString(R.string.change_passwd_success),
                                Toast.LENGTH_LONG);
                        // After the toast the host activity is closed, so the form is gone once
                        // the change succeeds.
                        getActivity().finish();
                    }

                    @Override
                    public void onFailure() {
                        waitingDialog.dismiss();
                        DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                        // A general failure also closes the screen, unlike a wrong old password,
                        // which leaves it open for another try.
                        getActivity().finish();
                    }

                    @Override
                    public void onFailWrongPasswd() {
                        // The dialog is dismissed first so the next attemptReset is not blocked by
                        // the isShowing check, then focus returns to the old password field.
                        waitingDialog.dismiss();
                        oldPasswordEditText.setError(getString(R.string.error_incorrect_password));
                        oldPasswordEditText.requestFocus();
                    }
                });

            waitingDialog.show();
        }
    }
}
