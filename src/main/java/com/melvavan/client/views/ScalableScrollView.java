package com.melvavan.client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ScrollView;

/**
 * Vertical ScrollView that feeds every touch to a scale and a gesture detector, so pinches, taps
 * and long presses reach them even when an inner scroll view takes the touch. It does not scroll
 * while a pinch is going on, and tells its listener each time it scrolls.
 */
public class ScalableScrollView extends ScrollView {
	public interface Listener {
		void onScroll();
	}

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private Listener listener;

	public ScalableScrollView(Context context) {
		super(context);
	}

	public ScalableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScalableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScaleDetector(ScaleGestureDetector scaleDetector) {
		this.scaleDetector = scaleDetector;
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (scaleDetector != null) {
			scaleDetector.onTouchEvent(ev);
		}
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}
		// A pinch goes to the scale detector only; the scroll views stay where they are.
		if (ev.getPointerCount() > 1 || (scaleDetector != null && scaleDetector.isInProgress())) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			listener.onScroll();
		}
	}
}
