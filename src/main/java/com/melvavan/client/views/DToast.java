package com.melvavan.client.views;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts through the application context, so a toast may follow finish(). A null context,
 * as getActivity() gives after a fragment is detached, shows nothing.
 */
public class DToast {
	private DToast() {
	}

	public static void showToast(Context context, CharSequence text, int duration) {
		if (context == null) {
			return;
		}
		Toast.makeText(context.getApplicationContext(), text, duration).show();
	}

	public static void showToast(Context context, int resId, int duration) {
		if (context == null) {
			return;
		}
		showToast(context, context.getText(resId), duration);
	}
}
