/*
 * Second step of sign-up: collects the verification code sent to the phone number passed in the
 * intent, plus a password typed twice. attemptSend validates the three fields locally, then asks
 * the server to check the code while a waiting dialog blocks further attempts. A correct code
 * opens ProfileSettingActivity with the password, code and phone number. A wrong code puts an
 * error on the code field, and any other failure shows a toast. Cancelling the waiting dialog
 * cancels the request.
 */
package com.melvavan.client.controllers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.CheckValidationCodeTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.DToast;

public class VerificationCodePasswdActivity extends SlideActivity {

    /**
     * The intent extra key that callers use to pass the full phone number that received the code.
     */
    public final static String PARAM_PHONE_NUM = "phone_number";

    private EditText validationCodeView;
    private EditText passwdView;
    private EditText confirmpasswdView;

    private String fullPhoneNum;
    /**
     * This also serves as a busy flag: while the dialog is showing, a check is in flight.
     */
    private WaitingDialog waitingDialog;
    /**
     * Kept in a field so that the dialog's cancel listener can stop the request.
     */
    private CheckValidationCodeTask checkValidationCodeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fullPhoneNum = getIntent().getStringExtra(PARAM_PHONE_NUM);

        setContentView(R.layout.activity_validation_code_passwd);

        validationCodeView = (EditText)findViewById(R.id.validation_code_edit_text);
        passwdView = (EditText)findViewById(R.id.password_edit_text);
        confirmpasswdView = (EditText)findViewById(R.id.confirm_password_edit_text);
        confirmpasswdView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is reported for the Enter key, so both the custom send action and Enter
                // submit the form.
                if (id == R.id.send || id == EditorInfo.IME_NULL) {
                    attemptSend();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DLog.operationRecord(VerificationCodePasswdActivity.this, "Click next button");
                attemptSend();
            }
        });
    }

    private void attemptSend() {
        if (waitingDialog != null && waitingDialog.isShowing() == true) {
            // another task is running
            return;
        }

        // Reset errors.
        validationCodeView.setError(null);
        passwdView.setError(null);
        confirmpasswdView.setError(null);

        // Store values at the time of the send attempt.
        String validationCode = validationCodeView.getText().toString();
        String passwd = passwdView.getText().toString();
        String confirmPasswd = confirmpasswdView.getText().toString();

        // Every check runs, so all invalid fields get an error at once, and each later failure
        // overwrites focusView.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid confirm password
        if (TextUtils.isEmpty(confirmPasswd)) {
            confirmpasswdView.setError(getString(R.string.error_field_required));
            focusView = confirmpasswdView;
            cancel = true;
        } else if (!confirmPasswd.equals(passwd)) {
            confirmpasswdView.setError(getString(R.string.error_passwd_not_matched));
            focusView = confirmpasswdView;
            cancel = true;
        }

        // Check for a valid password.
        if (TextUtils.isEmpty(passwd)) {
            passwdView.setError(getString(R.string.error_field_required));
            focusView = passwdView;
            cancel = true;
        } else if (passwd.length() < 6) {
            passwdView.setError(getString(R.string.error_passwd_too_short));
            focusView = passwdView;
            cancel = true;
        }

        if (TextUtils.isEmpty(validationCode)) {
            validationCodeView.setError(getString(R.string.error_field_required));
            focusView = validationCodeView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't send and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a waiting dialog, and kick off a background task to
            // check the validation code.
            checkValidationCodeTask = new CheckValidationCodeTask();

            waitingDialog = new WaitingDialog(VerificationCodePasswdActivity.this);
            // Check the validation code
            checkValidationCodeTask.execute(validationCode, fullPhoneNum, CheckValidationCodeTask.SIGN_UP, new CheckValidationCodeTask.ResponseHandler() {
                @Override
                public void onSuccess(boolean checkOK) {
                    // Dismissing here also clears the busy state that attemptSend tests at its
                    // start.
                    waitingDialog.dismiss();
                    if (checkOK) {
                        Intent nextIntent = new Intent(VerificationCodePasswdActivity.this, ProfileSettingActivity.class);
                        // The fields are read again when the reply arrives, instead of using the
                        // values validated above.
                        nextIntent.putExtra("password", passwdView.getText().toString());
                        nextIntent.putExtra("verification_code", validationCodeView.getText().toString());
                        nextIntent.putExtra("phone_number", fullPhoneNum);
                        startActivityForResult(nextIntent, 0);
                    } else {
                        validationCodeView.setError(getString(R.string.error_validation_code_not_matched));
                        validationCodeView.requestFocus();
                    }
                }

                @Override
                public void onFailure() {
                    waitingDialog.dismiss();
                    DToast.showToast(VerificationCodePasswdActivity.this, R.string.error_other_reason, Toast.LENGTH_LONG);
                }
            });
            // The listener is registered after execute but before show, so it is in place as soon
            // as the dialog appears.
            waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    checkValidationCodeTask.cancel();
                }
            });
            waitingDialog.show();
        }
    }
}
