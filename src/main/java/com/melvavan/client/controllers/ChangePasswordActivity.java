package com.melvavan.client.controllers;

import android.os.Bundle;

import com.melvavan.client.R;

/**
 * Hosts ChangePasswordFragment, which checks, sends and finishes this activity by itself.
 */
public class ChangePasswordActivity extends BaseActivity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_change_password);
   }
}
