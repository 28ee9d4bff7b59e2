/*
 * Dialog with a title and a ListView whose rows come from a caller-supplied adapter. With a
 * listener, tapping a row passes the dialog and the row position to it and then closes the dialog.
 */
package com.melvavan.client.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavan.client.R;

public class ItemListDialog extends Dialog {

	private TextView titleLabel;
	private ListView itemList;
	
	public ItemListDialog(Context context) {
		super(context);

		// Must come before setContentView, as window features cannot be requested later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_item_list);
		
		titleLabel = (TextView)findViewById(R.id.title_label);
		itemList = (ListView)findViewById(R.id.item_list);
	}
	
	@Override
	public void setTitle(int titleId){
		titleLabel.setText(titleId);
	}
	
	@Override
	public void setTitle(CharSequence title){
		titleLabel.setText(title);
	}
	
	public void setAdapter(ListAdapter adapter){
		// Without a listener, row taps do nothing and the dialog stays open.
		itemList.setAdapter(adapter);
	}
	
	public void setAdapter(ListAdapter adapter, final DialogInterface.OnClickListener listener){
		itemList.setAdapter(adapter);
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row position is passed as the which argument; a null listener throws here on
				// the first tap.
				listener.onClick(ItemListDialog.this, position);
				dismiss();
			}
		});
	}

}
