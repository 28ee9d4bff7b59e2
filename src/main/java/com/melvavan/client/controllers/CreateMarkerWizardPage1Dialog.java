package com.melvavan.client.controllers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melvavan.client.R;

/**
 * A full-screen translucent dialog that lays its image out relative to markerPointPosition. OK and
 * back/cancel both end in onOK.
 */
public class CreateMarkerWizardPage1Dialog extends Dialog {
	private Point markerPointPosition;

	public interface Listener {
		void onOK();
	}

	private Listener listener;

	public CreateMarkerWizardPage1Dialog(Context context, Point markerPointPosition,
			final Listener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		this.markerPointPosition = markerPointPosition;
		this.listener = listener;
		
		// Cancelling counts as OK. dismiss() on the OK button does not trigger this listener, so
		// onOK runs once either way.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onOK();
			}
		});

		setContentView(R.layout.dialog_add_marker_wizard_page1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onOK();
			}
		});
		
		View topView = findViewById(R.id.top_view);
		View leftView = findViewById(R.id.left_view);
		ImageView imageView = (ImageView) findViewById(R.id.image_view);

		// Measure the image view to prepare for sizing the two views
		// around it
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView
				.getLayoutParams();
		// The image is measured by hand because layout has not run yet, and its width is needed
		// below.
		imageView.measure(layoutParams.width, layoutParams.height);

		// Set two views' layout param to cover the whole screen
		layoutParams = (RelativeLayout.LayoutParams) topView.getLayoutParams();
		// This puts the image's vertical position at the marker. For example, y=800 with a 60 px
		// offset gives a 740 px top view.
		layoutParams.height = (int) (markerPointPosition.y - getContext()
				.getResources().getDimension(
						R.dimen.create_marker_wizard_finger_center_offset));
		topView.setLayoutParams(layoutParams);
		layoutParams = (RelativeLayout.LayoutParams) leftView.getLayoutParams();
		// This centres the image on the marker's x. For example, x=300 with a 120 px image gives a
		// 240 px left view. Nearer the left edge the view is 0 px wide.
		layoutParams.width = Math.max(0, markerPointPosition.x - imageView.getMeasuredWidth() / 2);
		leftView.setLayoutParams(layoutParams);
	}
}
