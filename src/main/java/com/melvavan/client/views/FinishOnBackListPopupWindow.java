/*
 * ListPopupWindow that records itself in its Context, which must implement Container, so each
 * container tracks at most one open popup. The dismiss listener clears that slot, letting the next
 * popup be shown.
 */
package com.melvavan.client.views;

import android.content.Context;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

public class FinishOnBackListPopupWindow extends ListPopupWindow {
	
	public interface Container{
		FinishOnBackListPopupWindow getPoput();
		void setPoput(FinishOnBackListPopupWindow finishOnBackListPopupWindow);
	}

	private Container container;

	public FinishOnBackListPopupWindow(Context context) {
		super(context);
		// Throws ClassCastException if the context does not implement Container.
		container = (Container)context;
		
		setOnDismissListener(new PopupWindow.OnDismissListener() {
			 @Override
	            public void onDismiss() {
				 container.setPoput(null);
	            }
	    });
	}

	// Only one popup per container: showing while another is open dismisses the open one instead
	@Override
	public void show() {
		// The dismiss clears the slot through the listener above, but this popup stays closed; a
		// later show() call is needed to open it.
		if(container.getPoput() != null && container.getPoput() != this){
			container.getPoput().dismiss();
		}
		else{
			container.setPoput(this);
			super.show();
		}
	}

}
