package com.melvavan.client.controllers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.LoginTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.DToast;

/**
 * Logs in with an account and a password. The account is an e-mail, or the country code and
 * mobile number without "+", as the sign-up screens store it. On success MainActivity is
 * re-entered and shows the logged-in view.
 */
public class LoginActivity extends SlideActivity {

   private EditText accountView;
   private EditText passwordView;
   private WaitingDialog waitingDialog;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_email_login);

      accountView = (EditText) findViewById(R.id.account_view);
      passwordView = (EditText) findViewById(R.id.passwordView);
      passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            if (id == R.id.login || id == EditorInfo.IME_NULL) {
               attemptLogin();
               return true;
            }
            return false;
         }
      });

      findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            DLog.operationRecord(LoginActivity.this, "Click sign in button");
            attemptLogin();
         }
      });

      findViewById(R.id.forget_password_button).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            DLog.operationRecord(LoginActivity.this, "Click forget password button");
            // an e-mail account resets by mail, any other by an SMS code
            boolean isEmail = accountView.getText().toString().contains("@");
            startActivity(new Intent(LoginActivity.this,
                     isEmail ? ResetPasswordEmailActivity.class : ResetPasswordPhoneActivity.class));
         }
      });

      SoftKeyboardHelper.setupKeyboardHandler(findViewById(android.R.id.content));
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // the way to sign up for a guest without an account
      MenuItem signUpItem = menu.add(R.string.sign_up_button);
      signUpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      signUpItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
         @Override
         public boolean onMenuItemClick(MenuItem item) {
            DLog.operationRecord(LoginActivity.this, "Click sign up button");
            startActivityForResult(new Intent(LoginActivity.this, SignUpEntryActivity.class), 0);
            return true;
         }
      });
      return super.onCreateOptionsMenu(menu);
   }

   private void attemptLogin() {
      // A visible waiting dialog means a login is in flight.
      if (waitingDialog != null && waitingDialog.isShowing()) {
         return;
      }

      // Reset errors.
      accountView.setError(null);
      passwordView.setError(null);

      // Store values at the time of the login attempt.
      String account = accountView.getText().toString();
      String password = passwordView.getText().toString();

      View focusView = null;

      // Check the fields from the bottom up, so focus ends on the topmost failing one.
      if (password.isEmpty()) {
         passwordView.setError(getString(R.string.error_field_required));
         focusView = passwordView;
      }
      if (account.isEmpty()) {
         accountView.setError(getString(R.string.error_field_required));
         focusView = accountView;
      }

      if (focusView != null) {
         focusView.requestFocus();
         return;
      }

      // The task hashes the plain password itself.
      final LoginTask loginTask = new LoginTask();
      waitingDialog = new WaitingDialog(this);
      waitingDialog.setMessage(R.string.login_progress_signing_in);
      waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialogInterface) {
            loginTask.cancel();
         }
      });
      loginTask.execute(account, password, new LoginTask.ResponseHandler() {
         @Override
         public void onSuccess() {
            waitingDialog.dismiss();
            // MainActivity refreshes its managers and swaps to the logged-in view on re-entry
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
         }

         @Override
         public void onAuthFailed() {
            waitingDialog.dismiss();
            passwordView.setError(getString(R.string.error_incorrect_password));
            passwordView.requestFocus();
         }

         @Override
         public void onFailure() {
            waitingDialog.dismiss();
            DToast.showToast(LoginActivity.this, R.string.error_other_reason, Toast.LENGTH_LONG);
         }
      });
      waitingDialog.show();
   }
}
