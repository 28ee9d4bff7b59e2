/*
 * Hosts CreateSessionFragment, declared in the layout, and adds a done button to the action bar
 * that asks the fragment to try creating a session. The fragment is looked up by its ID in
 * onCreate, so the click handler relies on the layout declaring it under that ID.
 */
package com.melvavan.client.controllers;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.melvavan.client.R;
import com.melvavan.client.utils.DLog;

public class CreateSessionActivity extends BaseActivity {

	public static final String PARAM_SALON_ID = "salon_id";
	public static final String PARAM_OWNED_SALON = "owned_salon";

	private CreateSessionFragment createSessionFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_session);

		createSessionFragment = (CreateSessionFragment) getFragmentManager()
				.findFragmentById(R.id.fragment);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.done_activity_menu, menu);

		MenuItem item = menu.findItem(R.id.done_layout);
		View view = item.getActionView();
		View doneBtn = view.findViewById(R.id.done_button);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DLog.operationRecord(CreateSessionActivity.this, "Click done button");
				// Validation and the request itself happen in the fragment; the activity only logs
				// the click and forwards it.
				createSessionFragment.attempCreate();
			}
		});

		return super.onCreateOptionsMenu(menu);
	}
}
