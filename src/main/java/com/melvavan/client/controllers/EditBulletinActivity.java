/*
 * Hosts EditBulletinFragment and gives it the salon id, board id, title and content through
 * ParamProvider, all read from the launching Intent's extras. The action bar's Done button
 * forwards to the fragment's askForChange, which decides whether to save, show errors or just
 * finish.
 */
package com.melvavan.client.controllers;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.melvavan.client.R;
import com.melvavan.client.utils.DLog;

public class EditBulletinActivity extends BaseActivity implements EditBulletinFragment.ParamProvider {

    /**
     * Extra keys the caller must put in the launching Intent for the ParamProvider getters below
     * to read.
     */
    public static final String PARAM_SALON_ID = "salon_id";
    public static final String PARAM_BOARD_ID = "board_id";
    public static final String PARAM_BULLETIN_TITLE = "bulletin_title";
    public static final String PARAM_BULLETIN_CONTENT = "bulletin_content";

    private EditBulletinFragment editBulletinFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_bulletin);

        // Home and up are both disabled, so the user leaves through Done or the system back key.
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(false);

        // The fragment is declared in the layout; this cast needs it to be an
        // EditBulletinFragment.
        editBulletinFragment = (EditBulletinFragment) getFragmentManager().findFragmentById(R.id.fragment);
    }
    /***************************ParamProvider methods********************************************************************/
    @Override
    public String getSalonID() {
        // Returns null when the caller did not set this extra.
        return getIntent().getStringExtra(PARAM_SALON_ID);
    }

    @Override
    public int getBoardID() {
        // Returns -1 when the board id extra is missing.
        return getIntent().getIntExtra(PARAM_BOARD_ID, -1);
    }

    @Override
    public String getBulletinTitle() {
        return getIntent().getStringExtra(PARAM_BULLETIN_TITLE);
    }

    @Override
    public String getBulletinContent() {
        return getIntent().getStringExtra(PARAM_BULLETIN_CONTENT);
    }
    /********************************************************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.done_activity_menu, menu);


        // Done is a custom action view, so its inner button gets its own click listener here.
        MenuItem doneItem = menu.findItem(R.id.done_layout);
        View customView = doneItem.getActionView();
        View doneButton = customView.findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(EditBulletinActivity.this, "Click Done button");
                // Saving, validation and finishing the activity are all left to the fragment.
                editBulletinFragment.askForChange();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

}
