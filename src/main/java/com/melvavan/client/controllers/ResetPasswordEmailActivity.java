/*
 * Asks for an email address, checks it, and then runs two requests in sequence: GetDrnoTask looks
 * up the account, and ResetPasswordTask.resetByMail sends the reset mail. One WaitingDialog covers
 * both requests, and currentTask holds whichever request is running so that cancelling the dialog
 * cancels it. On success a confirmation dialog is shown and closes the activity; an unknown
 * account leaves the form open with an error, and other failures show a toast and close.
 */
package com.melvavan.client.controllers;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.CancelableTask;
import com.melvavan.client.models.protocols.GetDrnoTask;
import com.melvavan.client.models.protocols.ResetPasswordTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.ConfirmDialog;
import com.melvavan.client.views.DToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResetPasswordEmailActivity extends BaseActivity {

    /**
     * Non-null after the first attempt; while it is showing, further send attempts are ignored.
     */
    private WaitingDialog waitingDialog;
    private CancelableTask currentTask;
    private EditText accountView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_email);

        accountView = (EditText)findViewById(R.id.account_view);
        accountView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Handles the keyboard's action whose id equals R.id.send, as well as IME_NULL,
                // which is reported when Enter is pressed.
                if (id == R.id.send || id == EditorInfo.IME_NULL) {
                    attempSend();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DLog.operationRecord(ResetPasswordEmailActivity.this, "Click send button");
                attempSend();
            }
        });

        SoftKeyboardHelper.setupKeyboardHandler(findViewById(android.R.id.content));
    }

    private void attempSend() {
        // Prevents a second lookup from starting while one is still in progress.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            return;
        }

        // Store values at the time of the send attempt.
        String account = accountView.getText().toString();

        // Check for a valid account address.
        if (account.isEmpty()) {
            accountView.setError(getString(R.string.error_field_required));
            accountView.requestFocus();
            return;
        }

        Pattern p = Pattern.compile(".+@.+\\.[a-zA-Z]+");
        Matcher m = p.matcher(account);
        if (!m.matches()) {
            accountView.setError(getString(R.string.error_invalid_email));
            accountView.requestFocus();
            return;
        }

        waitingDialog = new WaitingDialog(this);
        GetDrnoTask getDrnoTask = new GetDrnoTask();
        // The cancel listener below cancels whatever task is held here: the lookup task, then the
        // reset request it starts.
        currentTask = getDrnoTask;
        getDrnoTask.execute(account, new GetDrnoResponder(account));
        waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                currentTask.cancel();
            }
        });
        waitingDialog.show();
    }

    /**
     * Carries the entered account so the second request can use it after the lookup succeeds.
     */
    private class GetDrnoResponder extends GetDrnoTask.ResponseHandler {

        private String account;

        public GetDrnoResponder(String account) {
            this.account = account;
        }

        @Override
        public void onSuccess(String drnoString) {
            // A DrNo of "-1" means no account exists. The dialog is dismissed but the activity
            // stays open so the address can be corrected.
            if (drnoString.equalsIgnoreCase("-1")) {
                accountView.setError(getString(R.string.error_no_such_user));
                accountView.requestFocus();
                waitingDialog.dismiss();
            } else {
                ResetPasswordTask resetPasswordTask = new ResetPasswordTask();
                // Switches the cancel target to the reset request before it is started.
                currentTask = resetPasswordTask;
                resetPasswordTask.resetByMail(account, new ResetPasswordTask.ResponseHandler() {
                    @Override
                    public void onWrongValidationCode() {
                        waitingDialog.dismiss();
                        DLog.error(this, "Reset by email has no validation process");
                    }

                    @Override
                    public void onFailure() {
                        waitingDialog.dismiss();
                        DToast.showToast(ResetPasswordEmailActivity.this, R.string.error_other_reason, Toast.LENGTH_LONG);
                        // A reset failure shows a generic error and closes the screen.
                        finish();
                    }

                    @Override
                    public void onSuccess() {
                        waitingDialog.dismiss();
                        ConfirmDialog confirmDialog = new ConfirmDialog(ResetPasswordEmailActivity.this);
                        confirmDialog.setMessage(getString(R.string.check_mail_prompt));
                        confirmDialog.setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The activity closes only after the user confirms the check-mail
                                // prompt.
                                finish();
                            }
                        });
                        confirmDialog.show();
                    }
                });
            }
        }

        @Override
        public void onFailure() {
            // A lookup failure also closes the activity, in the same way a reset failure does.
            DToast.showToast(ResetPasswordEmailActivity.this, R.string.error_other_reason, Toast.LENGTH_LONG);
            waitingDialog.dismiss();
            finish();
        }
    }
}
