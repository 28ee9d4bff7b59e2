package com.melvavan.client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that tells its listener each time it scrolls.
 */
public class ListenableHorizontalScrollView extends HorizontalScrollView {
	public interface Listener {
		void onScroll();
	}

	private Listener listener;

	public ListenableHorizontalScrollView(Context context) {
		super(context);
	}

	public ListenableHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListenableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			listener.onScroll();
		}
	}
}
