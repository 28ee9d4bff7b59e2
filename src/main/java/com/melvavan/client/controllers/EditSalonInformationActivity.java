/*
 * Hosts EditSalonInformationFragment and gives it the salon id and salon info through
 * ParamProvider, both taken from the launching Intent's extras. The action bar's Done button
 * forwards to the fragment's askForChange, which handles validation, saving and leaving. Up and
 * home navigation are turned off, so Done or the back key ends the screen.
 */
package com.melvavan.client.controllers;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.GetSalonInfomationTask;
import com.melvavan.client.utils.DLog;

public class EditSalonInformationActivity extends BaseActivity implements EditSalonInformationFragment.ParamProvider {

    /**
     * Intent extra keys; of these, only the salon id and salon info keys are read by the getters
     * below.
     */
    public static final String PARAM_SALON_ID = "salon_id";
    public static final String PARAM_SALON_INFO = "salon_information";
    public static final String PARAM_SALON_LOGO = "salon_logo";
    public static final String PARAM_SALON_DESC = "salon_description";

    private EditSalonInformationFragment editSalonInformationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_salon_information);

        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(false);

        // The fragment comes from the layout and must be an EditSalonInformationFragment for this
        // cast.
        editSalonInformationFragment = (EditSalonInformationFragment) getFragmentManager().findFragmentById(R.id.fragment);
    }

    /***************************ParamProvider methods********************************************************************/
    @Override
    public String getSalonID() {
        // Returns null when the caller did not put a salon id in the Intent.
        return getIntent().getStringExtra(PARAM_SALON_ID);
    }

    @Override
    public GetSalonInfomationTask.SalonInfo getSalonInfo() {
        // Returns null when the extra is absent; otherwise the serialized object must be a
        // SalonInfo or the cast throws.
        return (GetSalonInfomationTask.SalonInfo) getIntent().getSerializableExtra(PARAM_SALON_INFO);
    }
    /********************************************************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done_activity_menu, menu);


        // Done is a custom action view, so the click listener goes on the button inside it.
        MenuItem doneItem = menu.findItem(R.id.done_layout);
        View customView = doneItem.getActionView();
        View doneButton = customView.findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(EditSalonInformationActivity.this, "Click Done button");
                // Leaves all handling of the edits to the fragment.
                editSalonInformationFragment.askForChange();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

}
