/*
 * Final step of a phone password reset. It takes the phone number from the fragment arguments,
 * reads the validation code, the new password and its confirmation, checks all three, and then
 * calls ResetPasswordTask.resetByPhone while a cancellable WaitingDialog is shown. A wrong code
 * keeps the form open with an error on the code field. Success or any other failure finishes the
 * hosting activity.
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
import com.melvavan.client.models.protocols.ResetPasswordTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.DToast;

public class ResetPasswordInputNewPasswdFragment extends Fragment {

    /**
     * Argument key that the creator must set; getArguments() must return a non-null Bundle, or
     * onCreateView fails.
     */
    static final String PARAM_PHONE_NUMBER = "phone_number";
    private WaitingDialog waitingDialog;
    private String phoneNum;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private EditText validationEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final Bundle args = getArguments();
        phoneNum = args.getString(PARAM_PHONE_NUMBER);
        View v = inflater.inflate(R.layout.fragment_reset_password_input_new_passwd, container, false);
        validationEditText = (EditText)v.findViewById(R.id.validation_code_edit_text);
        passwordEditText = (EditText)v.findViewById(R.id.password_edit_text);
        confirmPasswordEditText = (EditText)v.findViewById(R.id.confirm_password_edit_text);

        v.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(ResetPasswordInputNewPasswdFragment.this, "Click OK button");
                attemptSend();
            }
        });

        confirmPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Sends when the IME action id equals R.id.ok_button or is IME_NULL, which is
                // reported for Enter.
                if (actionId == R.id.ok_button || actionId == EditorInfo.IME_NULL) {
                    attemptSend();
                    return true;
                }
                return false;
            }
        });

        return v;
    }

    private void attemptSend() {
        // Ignores taps while a reset request is already waiting.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            return;
        }

        // Holds the first invalid field in the order code, password, confirmation. Every field is
        // still checked so that all errors appear at once; for example, an empty code plus a
        // mismatched confirmation shows both errors and focuses the code field.
        View focusView = null;

        // Store values at the time of the send attempt.
        String validationCode = validationEditText.getText().toString();
        if (validationCode.isEmpty()) {
            validationEditText.setError(getString(R.string.error_field_required));
            focusView = validationEditText;
        }

        String newPassword = passwordEditText.getText().toString();
        if (newPassword.isEmpty()) {
            passwordEditText.setError(getString(R.string.error_field_required));
            if (focusView == null) {
                focusView = passwordEditText;
            }
        }

        String confirmPassword = confirmPasswordEditText.getText().toString();
        if (confirmPassword.isEmpty()) {
            confirmPasswordEditText.setError(getString(R.string.error_field_required));
            if (focusView == null) {
                focusView = confirmPasswordEditText;
            }
        } else if (!confirmPassword.equals(newPassword)) {
            confirmPasswordEditText.setError(getString(R.string.error_passwd_not_matched));
            if (focusView == null) {
                focusView = confirmPasswordEditText;
            }
        }

        // A null focusView means every check passed.
        if (focusView == null) {
            final ResetPasswordTask resetPasswordTask = new ResetPasswordTask();
            waitingDialog = new WaitingDialog(getActivity());
            // Cancelling the dialog cancels this specific task instance.
            waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    resetPasswordTask.cancel();
                }
            });
            waitingDialog.show();
            resetPasswordTask.resetByPhone(
                    phoneNum, validationCode, newPassword,
                    new ResetPasswordTask.ResponseHandler() {
                        @Override
                        public void onWrongValidationCode() {
                            waitingDialog.dismiss();
                            // The fragment stays open so that the code can be entered again.
                            validationEditText.setError(getString(R.string.error_validation_code_not_matched));
                            validationEditText.requestFocus();
                        }

                        @Override
                        public void onFailure() {
                            waitingDialog.dismiss();
                            DToast.showToast(getActivity(), getString(R.string.error_other_reason), Toast.LENGTH_LONG);
                            // Failures other than a wrong code end the whole reset flow.
                            getActivity().finish();
                        }

                        @Override
                        public void onSuccess() {
                            waitingDialog.dismiss();
                            // Success closes the host activity without showing any message.
                            getActivity().finish();
                        }
                    }
            );
        } else {
            focusView.requestFocus();
        }
    }
}
