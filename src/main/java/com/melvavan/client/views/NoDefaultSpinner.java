/*
 * Button that behaves like a spinner with no default choice, showing a gray prompt until an item
 * is chosen. A click opens a FinishOnBackListPopupWindow anchored to the button and listing
 * contentList, so the Context must implement its Container interface. Picking a row goes through
 * setCurrentSelectedIndex, which redraws the label in black and notifies the listener. Index -1
 * means nothing is selected.
 */
package com.melvavan.client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.melvavan.client.R;

/**
 * Button that acts as a spinner with no item selected by default, showing a prompt until a choice is made.
 */
public class NoDefaultSpinner extends Button {
	/**
	 * Must be set before the button is clicked or setIndexStartsWithItem is called.
	 */
	private String[] contentList;
	
	public interface OnSelectionChangeListener{
		void onSelectionChanged(int index);
	};
	private OnSelectionChangeListener onSelectionChangeListener;

	public void setOnSelectionChangeListener(
			OnSelectionChangeListener onSelectionChangeListener) {
		this.onSelectionChangeListener = onSelectionChangeListener;
	}

	public int getCurrentSelectedIndex() {
		return currentSelectedIndex;
	}

	public void setCurrentSelectedIndex(int currentSelectedIndex) {
		// Setting the current index again does nothing and fires no callback; an out-of-range
		// index is stored but shows the prompt.
		if(this.currentSelectedIndex != currentSelectedIndex){
			this.currentSelectedIndex = currentSelectedIndex;
			
			if(contentList != null && currentSelectedIndex >= 0 && currentSelectedIndex < contentList.length){
				setText(contentList[currentSelectedIndex]);
				setTextColor(getResources().getColor(android.R.color.black));
			}
			else{
				// With no prompt the text is cleared but its color is left as it was.
				if(promptString == null){
					setText("");
				}
				else{
					setText(promptString);
					setTextColor(getResources().getColor(android.R.color.darker_gray));
				}
				
			}
			
			if(onSelectionChangeListener != null){
				onSelectionChangeListener.onSelectionChanged(currentSelectedIndex);
			}
		}
	}

	public void setIndexStartsWithItem(String item){
		// Selects the first item starting with the given prefix; unlike setIndexAccordingtoItem it
		// does not check for a null list.
		for(int i = 0; i < contentList.length; ++i){
			if(contentList[i].startsWith(item)){
				setCurrentSelectedIndex(i);
				return;
			}
		}
		setCurrentSelectedIndex(-1);
	}
	
	public void setIndexAccordingtoItem(String item){
		if(contentList != null){
			for(int i = 0; i < contentList.length; ++i){
				if(contentList[i].equals(item)){
					setCurrentSelectedIndex(i);
					return;
				}
			}
		}
		setCurrentSelectedIndex(-1);
	}
	
	/**
	 * Starts at Java's default 0, so init's set to -1 counts as a change and draws the prompt.
	 */
	private int currentSelectedIndex;

	public void setContentList(String[] contentList){
		// Replacing the list does not redraw the label, and an unchanged index is ignored, so the
		// old label stays until the index changes.
		this.contentList = contentList;
	}

	private String promptString;

	public NoDefaultSpinner(Context context) {
		super(context);
		init(null, 0);
	}

	public NoDefaultSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.NoDefaultSpinner, defStyle, 0);
		// Null when the attribute is absent or attrs is null; it must be read before the index is
		// reset below.
		promptString = a.getString(R.styleable.NoDefaultSpinner_empty_prompt);
		setCurrentSelectedIndex(-1);
		a.recycle();
		
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new popup is built on every click, using the current contentList.
				final FinishOnBackListPopupWindow listPopupWindow = new FinishOnBackListPopupWindow(getContext());
				listPopupWindow.setAdapter(new ArrayAdapter<>(getContext(), 
						android.R.layout.simple_spinner_dropdown_item, contentList));
				listPopupWindow.setAnchorView(NoDefaultSpinner.this);
				listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position indexes contentList directly because the adapter is built
						// from it.
						setCurrentSelectedIndex(position);
		                listPopupWindow.dismiss();
					}
				});
				listPopupWindow.show();
			}
		});
	}
}
