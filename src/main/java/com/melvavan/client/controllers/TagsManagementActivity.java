/*
 * Shows the tag management layout with a done button in the action bar that simply closes the
 * activity.
 */
package com.melvavan.client.controllers;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.melvavan.client.R;
import com.melvavan.client.utils.DLog;

public class TagsManagementActivity extends BaseActivity {
    /**
     * Intent extra key for the salon id. It is not read anywhere in the code shown here.
     */
    public final static String PARAM_SALON_ID = "salon_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tag_management);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done_activity_menu, menu);

        // The done item uses a custom action view, so the click listener is attached to the button
        // inside it rather than handled through onOptionsItemSelected.
        menu.findItem(R.id.done_layout).getActionView().
                findViewById(R.id.done_button).
                setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // operation record
                        DLog.operationRecord(TagsManagementActivity.this, "Click done button");

                        finish();
                    }
                });

        return super.onCreateOptionsMenu(menu);
    }
}
