/*
 * Activity that only sets the information feedback layout after the base activity's setup.
 */
package com.melvavan.client.controllers;

import android.os.Bundle;

import com.melvavan.client.R;

public class InformationFeedbackActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_feedback);
    }
}
