/*
 * Shows a translucent full-screen page of the add-marker wizard that places two slider views at
 * the marker's screen position, one on the right and one at the bottom. Pressing OK and cancelling
 * the dialog both call the listener's onOK, so the caller moves on the same way in either case;
 * only OK also dismisses the dialog explicitly. The layout is set in the constructor, so onCreate
 * can find and measure the sliders before it changes their margins.
 */
package com.melvavan.client.controllers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.melvavan.client.R;

public class CreateMarkerWizardPage2Dialog extends Dialog {

	public interface Listener {
		void onOK();
	}

	private Point markerPointPosition;
	private Listener listener;

	public CreateMarkerWizardPage2Dialog(Context context,
			Point markerPointPosition, final Listener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		this.markerPointPosition = markerPointPosition;
		this.listener = listener;

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onOK();
			}
		});

		setContentView(R.layout.dialog_add_marker_wizard_page2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.ok_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						listener.onOK();
					}
				});

		View verticalSlider = findViewById(R.id.vertical_slider);
		View horizontalSlider = findViewById(R.id.horizontal_slider);
		final Resources resources = getContext().getResources();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) verticalSlider.getLayoutParams();
		// The measured height taken here is used just below to centre the slider vertically on the
		// marker.
		verticalSlider.measure(layoutParams.width, layoutParams.height);
		
		// VerticalSlider is displayed in the right,
		layoutParams = (RelativeLayout.LayoutParams) verticalSlider.getLayoutParams();
		// Subtracting half the measured height centres the slider on the marker's y, e.g. y=500
		// with a 60 px slider gives a top margin of 470 px.
		layoutParams.topMargin = markerPointPosition.y - verticalSlider.getMeasuredHeight() / 2;
		// Centres the slider on the line ruler_margin + ruler_size in from the right edge, e.g. 8
		// + 24 - 20/2 = 22 px; the cast truncates the float sum.
		layoutParams.rightMargin = (int) (resources.getDimension(R.dimen.ruler_margin) + resources.getDimension(R.dimen.ruler_size) - verticalSlider.getMeasuredWidth() / 2);
		verticalSlider.setLayoutParams(layoutParams);
		
		layoutParams = (RelativeLayout.LayoutParams) horizontalSlider.getLayoutParams();
		horizontalSlider.measure(layoutParams.width, layoutParams.height);
		
		// HorizontalSlider is displayed in the bottom,
		layoutParams.leftMargin = markerPointPosition.x
				- horizontalSlider.getMeasuredWidth() / 2;
		// The same centring from the bottom, with the add-marker button height added so the slider
		// sits above it, e.g. 48 + 8 + 24 - 20/2 = 70 px.
		layoutParams.bottomMargin = (int) (resources
				.getDimension(R.dimen.add_marker_button_height)
				+ resources.getDimension(R.dimen.ruler_margin)
				+ resources.getDimension(R.dimen.ruler_size) - horizontalSlider
					.getMeasuredHeight() / 2);
		horizontalSlider.setLayoutParams(layoutParams);
	}
}
