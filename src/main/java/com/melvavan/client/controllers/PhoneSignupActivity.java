package com.melvavan.client.controllers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.CountryCodeInformation;
import com.melvavan.client.models.protocols.ProtocolTask;
import com.melvavan.client.models.protocols.RequestVerifyCodeTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.DToast;

/**
 * First step of the phone signup with an SMS code: it asks the server to send a sign-up code to
 * the number, then VerificationCodePasswdActivity takes the code and the password.
 */
public class PhoneSignupActivity extends SlideActivity {

   private Spinner spinner;
   private EditText phoneNumberView;
   private WaitingDialog waitingDialog;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_phone_signup);

      spinner = (Spinner) findViewById(R.id.spinner);
      spinner.setAdapter(new BaseAdapter() {
         @Override
         public int getCount() {
            return CountryCodeInformation.countryCode.length;
         }

         @Override
         public Object getItem(int i) {
            return null;
         }

         @Override
         public long getItemId(int i) {
            return 0;
         }

         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
               convertView = getLayoutInflater().inflate(R.layout.view_area_code_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.areaCodeLabel))
                     .setText("+" + CountryCodeInformation.countryCode[position]);
            ((TextView) convertView.findViewById(R.id.areaNameLabel))
                     .setText(CountryCodeInformation.countryName[position]);
            return convertView;
         }
      });

      phoneNumberView = (EditText) findViewById(R.id.phone_number_view);
      phoneNumberView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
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
            DLog.operationRecord(PhoneSignupActivity.this, "Click next button");
            attemptSend();
         }
      });

      SoftKeyboardHelper.setupKeyboardHandler(findViewById(android.R.id.content));
   }

   private void attemptSend() {
      // A visible waiting dialog means a request is in flight.
      if (waitingDialog != null && waitingDialog.isShowing()) {
         return;
      }

      phoneNumberView.setError(null);
      String phone = phoneNumberView.getText().toString();
      if (phone.isEmpty()) {
         phoneNumberView.setError(getString(R.string.error_field_required));
         phoneNumberView.requestFocus();
         return;
      }
      // the format is only checked for the first country code
      if (spinner.getSelectedItemPosition() == 0 && (!phone.startsWith("1") || phone.length() != 11)) {
         phoneNumberView.setError(getString(R.string.error_phone_number_format));
         phoneNumberView.requestFocus();
         return;
      }

      // The country code is prepended with no "+", as the other sign-up screens store it.
      final String fullPhoneNum = CountryCodeInformation.countryCode[spinner.getSelectedItemPosition()] + phone;
      final RequestVerifyCodeTask task = new RequestVerifyCodeTask();
      waitingDialog = new WaitingDialog(this);
      waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialogInterface) {
            task.cancel();
         }
      });
      task.execute(fullPhoneNum, RequestVerifyCodeTask.SIGN_UP, new ProtocolTask.ResponseHandler() {
         @Override
         public void onSuccess() {
            waitingDialog.dismiss();
            Intent intent = new Intent(PhoneSignupActivity.this, VerificationCodePasswdActivity.class);
            intent.putExtra(VerificationCodePasswdActivity.PARAM_PHONE_NUM, fullPhoneNum);
            // result 3 (signup finished) closes this screen through SlideActivity
            startActivityForResult(intent, 0);
         }

         @Override
         public void onFailure() {
            waitingDialog.dismiss();
            DToast.showToast(PhoneSignupActivity.this, R.string.error_other_reason, Toast.LENGTH_LONG);
         }
      });
      waitingDialog.show();
   }
}
