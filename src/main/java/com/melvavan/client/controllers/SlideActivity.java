package com.melvavan.client.controllers;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.melvavan.client.R;

/**
 * Activity that slides in from the right when it starts another activity and slides back to the
 * right when it finishes. Result code 3 (signup finished) is passed up the chain and closes it.
 */
@SuppressLint("Registered")
public class SlideActivity extends BaseActivity {

    /**
     * startActivity and both startActivityForResult forms end here.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result code 3 is passed back up the chain and closes this activity
        if (3 == resultCode) {
            setResult(3);
            finish();
        }
    }
}
