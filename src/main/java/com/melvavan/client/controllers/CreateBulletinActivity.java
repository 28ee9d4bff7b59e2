/*
 * Hosts the bulletin-creation fragment, gives it the salon ID carried in the launching intent, and
 * forwards the action-bar done button to the fragment's askForCreate.
 */
package com.melvavan.client.controllers;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.melvavan.client.R;
import com.melvavan.client.utils.DLog;

public class CreateBulletinActivity extends BaseActivity implements CreateBulletinFragment.ParamProvider {
    public static final String PARAM_SALON_ID = "salon_id";

    CreateBulletinFragment createBulletinFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_bulletin);

        // The fragment is declared in the layout, so it can only be found after setContentView.
        createBulletinFragment = (CreateBulletinFragment) getFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    public String getSalonID() {
        // Returns null if the launching intent carries no PARAM_SALON_ID extra.
        return getIntent().getStringExtra(PARAM_SALON_ID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done_activity_menu, menu);
        // The done button lives in the menu item's action view, so its listener is set on that
        // view.
        menu.findItem(R.id.done_layout).getActionView().
                findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(CreateBulletinActivity.this, "Click done button");
                createBulletinFragment.askForCreate();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
}
