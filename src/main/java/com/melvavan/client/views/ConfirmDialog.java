/*
 * Dialog with its own layout holding a title, a message, an OK button and an optional cancel
 * button. OK just dismisses until setPositiveButton installs a callback that runs first.
 * setNegativeButton reveals the cancel button and its separator, and setView replaces the message
 * with custom content.
 */
package com.melvavan.client.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvavan.client.R;

public class ConfirmDialog extends Dialog{
	private TextView msgLabel;
	private TextView titleLabel;
	private Button okButton;
	private Button cancelButton;
	private View buttonSeperator;
	
	public ConfirmDialog(Context context) {
		super(context);
		

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_confirm);
		
		msgLabel = (TextView)findViewById(R.id.message_label);
		titleLabel = (TextView)findViewById(R.id.title_label);
		okButton = (Button)findViewById(R.id.ok_button);
		cancelButton = (Button)findViewById(R.id.cancel_button);
		buttonSeperator = findViewById(R.id.button_seperator);
		
		// Default OK behaviour, so the dialog works even if setPositiveButton is never called.
		okButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		dismiss();
        	}
        	
		});
	}
	
	public void setMessage(int msg){
		msgLabel.setText(msg);
	}
	
	public void setMessage(CharSequence msg){
		msgLabel.setText(msg);
	}
	
	@Override
	public void setTitle(int title){
		titleLabel.setText(title);
	}
	
	@Override
	public void setTitle(CharSequence title){
		titleLabel.setText(title);
	}
	
	public void setPositiveButton(String txt, DialogInterface.OnClickListener onClickListener){
		okButton.setText(txt);
		setPositiveButton(onClickListener);
	}
	
	public void setPositiveButton(final DialogInterface.OnClickListener onClickListener){
		// A null listener keeps the current OK handler, whether that is the default dismiss or an
		// earlier callback.
		if(onClickListener != null){
            okButton.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		// The callback runs before dismiss and receives BUTTON_POSITIVE as the which
            		// argument.
            		onClickListener.onClick(ConfirmDialog.this, DialogInterface.BUTTON_POSITIVE);
            		dismiss();
            	}
            	
    		});
		}
	}
	
	public void setNegativeButton(String txt, DialogInterface.OnClickListener onClickListener){
		cancelButton.setText(txt);
		setNegativeButton(onClickListener);
	}
	
	public void setNegativeButton(final DialogInterface.OnClickListener onClickListener){
		// Even with a null listener the cancel button becomes visible and dismisses on click.
		cancelButton.setVisibility(View.VISIBLE);
		buttonSeperator.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if(onClickListener != null){
        			onClickListener.onClick(ConfirmDialog.this, DialogInterface.BUTTON_NEGATIVE);
        		}
        		
        		dismiss();
        	}
        	
		});
	}
	
	public void setView(View view){
		// Each call adds another full-size child to content_layout; the message label stays hidden
		// afterwards.
		msgLabel.setVisibility(View.GONE);
		((FrameLayout)findViewById(R.id.content_layout)).addView(view, 
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
}
