/*
 * Entry screen offering three signup paths through public View-taking click handlers. The email
 * and phone buttons both open SimpleSignupActivity, differing only in the type extra. The SMS
 * button opens PhoneSignupActivity instead. Each starts with request code 0 and logs the click
 * first.
 */
package com.melvavan.client.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melvavan.client.R;
import com.melvavan.client.utils.DLog;

public class SignUpEntryActivity extends SlideActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_entry);
    }

    public void onEmailSignup(View v) {
        DLog.operationRecord(this, "Click Email signup button");
        Intent intent = new Intent(this, SimpleSignupActivity.class);
        // SimpleSignupActivity reads this type to show email input instead of phone input.
        intent.putExtra(SimpleSignupActivity.PARAM_SIGN_UP_TYPE, SimpleSignupActivity.SIGN_UP_TYPE_EMAIL);
        startActivityForResult(intent, 0);
    }

    public void onPhoneSignup(View v) {
        DLog.operationRecord(this, "Click phone signup button");
        Intent intent = new Intent(this, SimpleSignupActivity.class);
        intent.putExtra(SimpleSignupActivity.PARAM_SIGN_UP_TYPE, SimpleSignupActivity.SIGN_UP_TYPE_PHONE);
        startActivityForResult(intent, 0);
    }

    /**
     * Phone signup with an SMS code: PhoneSignupActivity, then VerificationCodePasswdActivity.
     */
    public void onSmsSignup(View v) {
        DLog.operationRecord(this, "Click SMS signup button");
        startActivityForResult(new Intent(this, PhoneSignupActivity.class), 0);
    }
}
