/*
 * Shows a title-less translucent dialog with a message and an optional numeric progress label.
 */
package com.melvavan.client.controllers;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melvavan.client.R;

public class WaitingDialog extends Dialog {

	public WaitingDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		setContentView(R.layout.view_waiting_dialog);
	}

	public void setMessage(int ResID) {
		TextView textView = (TextView) findViewById(R.id.message_label);
		textView.setText(ResID);
	}

	public void setProgress(int progress) {
		// A progress of 0 leaves the label unchanged; other values are shown as plain numbers.
		if (progress != 0) {
			TextView textView = (TextView) findViewById(R.id.progress_view);
			textView.setText("" + progress);
			textView.setVisibility(View.VISIBLE);
		}
	}
}
