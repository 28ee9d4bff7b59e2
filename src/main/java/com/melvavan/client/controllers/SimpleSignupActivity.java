/*
 * Runs a signup flow inside one container: an input step for email or phone, chosen by the intent
 * extra, then a password step that receives the entered account. Both input fragments report
 * through onNext. A result code of 3 from a child activity makes this activity return the same
 * code and finish.
 */
package com.melvavan.client.controllers;

import android.content.Intent;
import android.os.Bundle;

import com.melvavan.client.R;
import com.melvavan.client.utils.DLog;

public class SimpleSignupActivity extends BaseActivity implements SimpleSignupInputEmailFragment.OnNextHandler, SimpleSignupInputPhoneFragment.OnNextHandler {
    /**
     * Values compared against the PARAM_SIGN_UP_TYPE extra; only the email value changes the first
     * step.
     */
    final static int SIGN_UP_TYPE_PHONE = 1;
    final static int SIGN_UP_TYPE_EMAIL = 2;

    final static String PARAM_SIGN_UP_TYPE = "signup_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_phone_signup);
        // Any value other than the email type, including a missing extra that reads as 0, shows
        // phone input. A recreated activity keeps the step it restored.
        if (savedInstanceState != null) {
            return;
        }
        if (getIntent().getIntExtra(PARAM_SIGN_UP_TYPE, 0) == SIGN_UP_TYPE_EMAIL) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new SimpleSignupInputEmailFragment())
                    .commit();
        } else {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new SimpleSignupInputPhoneFragment())
                    .commit();
        }
    }

    @Override
    public void onNext(String account) {
        DLog.info(this, "Check passed");

        SimpleSignupInputPasswdFragment simpleSignupInputPasswdFragment = new SimpleSignupInputPasswdFragment();
        Bundle bundle = new Bundle();
        bundle.putString("account", account);
        simpleSignupInputPasswdFragment.setArguments(bundle);

        getFragmentManager().beginTransaction()
                .replace(R.id.container, simpleSignupInputPasswdFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result code 3 is passed back up the chain and closes this activity
        if (3 == resultCode) {
            // Other result codes are ignored and this activity stays open.
            setResult(3);
            finish();
        }
    }
}
