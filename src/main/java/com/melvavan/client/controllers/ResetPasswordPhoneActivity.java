/*
 * Hosts the two steps of the phone password reset. It places ResetPasswordInputPhoneFragment in
 * the container. When that fragment reports a number through OnNextListener, it swaps in
 * ResetPasswordInputNewPasswdFragment with the number passed as an argument.
 */
package com.melvavan.client.controllers;

import android.app.Fragment;
import android.os.Bundle;

import com.melvavan.client.R;
import com.melvavan.client.utils.DLog;

public class ResetPasswordPhoneActivity extends BaseActivity
		implements ResetPasswordInputPhoneFragment.OnNextListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reset_password_phone);
		// The flow starts with the phone number step; a recreated activity keeps the step it restored.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.container, new ResetPasswordInputPhoneFragment())
					.commit();
		}
	}

	@Override
	public void onNext(String phoneNum) {
		DLog.operationRecord(this, "Click next button");

		Fragment fragment = new ResetPasswordInputNewPasswdFragment();
		Bundle args = new Bundle();
		// The number goes into the new fragment's arguments under the "phone_number" key.
		args.putString("phone_number",
				phoneNum);
		fragment.setArguments(args);

		// Because of addToBackStack, Back goes from the new-password step back to the phone step
		// instead of closing the activity.
		getFragmentManager().beginTransaction()
				.replace(R.id.container, fragment)
				.addToBackStack(null)
				.commit();
	}
}
