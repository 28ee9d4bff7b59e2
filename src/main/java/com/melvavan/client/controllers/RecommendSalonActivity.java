/*
 * Hosts the phone and email recommendation fragments in two tabs for one salon, whose ID and name
 * come from the launching intent. Both fragments read those values back through their
 * ParamProvider interfaces, which this activity implements. The action bar done button sends the
 * recommend request to whichever tab is showing.
 */
package com.melvavan.client.controllers;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.melvavan.client.R;
import com.melvavan.client.utils.DLog;

public class RecommendSalonActivity extends BaseActivity 
                        implements PhoneRecommendFragment.ParamProvider, EmailRecommendFragment.ParamProvider {
    /**
     * Intent extra keys; a missing salon ID reads as 0 and a missing name as null.
     */
    public static final String PARAM_SALON_ID = "salon_id";
    public static final String PARAM_SALON_NAME = "salon_name";

    private TabHost tabhost;
    private PhoneRecommendFragment phoneRecommendFragment;
    private EmailRecommendFragment emailRecommendFragment;
    private int salonID;
    private String salonName;
    
    @Override
    public int getSalonID() {
        return salonID;
    }
    
    @Override
    public String getSalonName() {
        return salonName;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        salonID = getIntent().getIntExtra(PARAM_SALON_ID, 0);
        salonName = getIntent().getStringExtra(PARAM_SALON_NAME);
        
        setContentView(R.layout.activity_recommend_salon);
        
        tabhost = (TabHost) findViewById(R.id.tabHost);
        // The fragments are declared in the layout, so they exist once setContentView returns and
        // are looked up here rather than created.
        phoneRecommendFragment =
                (PhoneRecommendFragment) getFragmentManager().findFragmentById(R.id.phone_recommend_fragment);
        emailRecommendFragment =
                (EmailRecommendFragment) getFragmentManager().findFragmentById(R.id.email_recommend_fragment);
        
        // setup must run before any tab is added, because this TabHost is found by ID rather than
        // provided by a TabActivity.
        tabhost.setup();
        
        // Tab 0 is phone and tab 1 is email; the done button relies on this order.
        TabHost.TabSpec ts = tabhost.newTabSpec("phone_recommend");
        ts.setContent(R.id.phone_recommend_tab);
        ts.setIndicator(getString(R.string.phone_recommend));
        tabhost.addTab(ts);
        
        ts = tabhost.newTabSpec("email_recommend");
        ts.setContent(R.id.email_recommend_tab);
        ts.setIndicator(getString(R.string.email_recommend));
        tabhost.addTab(ts);
        
        // Set tab label
        final TabWidget tabWidget = tabhost.getTabWidget();
        // Restyles each tab indicator's title; indicators without an android.R.id.title view are
        // left unchanged.
        for(int i = 0; i < tabWidget.getChildCount(); i++) {  
            View v = tabWidget.getChildAt(i);
            TextView textView = (TextView) v.findViewById(android.R.id.title);
            if(textView == null) continue;
            
            textView.setTextSize(16);
            textView.setTypeface(null, Typeface.NORMAL);
            textView.setTextColor(getResources().getColorStateList(R.drawable.dark_grey_selected_text_color));
            v.setBackgroundColor(getResources().getColor(R.color.default_background_color));
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.done_activity_menu, menu);
        
        View actionDoneView = menu.findItem(R.id.done_layout).getActionView();
        actionDoneView.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(RecommendSalonActivity.this, "Click finish button");
                // Any tab other than 0 is treated as the email tab.
                if (tabhost.getCurrentTab() == 0) {
                    phoneRecommendFragment.attemptRecommend();
                } else {
                    emailRecommendFragment.attemptRecommend();
                }
            }
        });
        
        return super.onCreateOptionsMenu(menu);
    }
}
