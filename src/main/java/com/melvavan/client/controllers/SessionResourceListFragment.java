/*
 * Builds the drawer's two tabs: "studies" shows the tab1 view and "markers" shows tab2, each
 * labelled from string resources. Then every tab indicator that has a title view is restyled with
 * size, colour, normal weight and a shared background.
 */
package com.melvavan.client.controllers;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.melvavan.client.R;

public class SessionResourceListFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_session_resource_list_drawer, container, false);
        TabHost tabHost = (TabHost) rootView.findViewById(R.id.tabHost);
        // A TabHost looked up by id must be set up before tabs are added.
        tabHost.setup();

        TabHost.TabSpec ts = tabHost.newTabSpec("studies");
        ts.setContent(R.id.tab1);
        ts.setIndicator(getResources().getString(R.string.studies_indicator));
        tabHost.addTab(ts);

        ts = tabHost.newTabSpec("markers");
        ts.setContent(R.id.tab2);
        ts.setIndicator(getResources().getString(R.string.markers_indicator));
        tabHost.addTab(ts);

        // style tab titles and backgrounds
        TabWidget tabWidget = tabHost.getTabWidget();
        // Runs over every tab indicator and skips any that has no title view.
        for (int i = 0; i < tabWidget.getChildCount(); ++i) {
            View v = tabWidget.getChildAt(i);
            TextView textView = (TextView) v.findViewById(android.R.id.title);
            if(textView == null) continue;
            textView.setTextSize(18);
            textView.setTextColor(getResources().getColor(R.color.tab_bar_title_text_color));
            // A null typeface with NORMAL keeps the default family and clears bold.
            textView.setTypeface(null, Typeface.NORMAL);
            v.setBackgroundResource(R.drawable.tab_widget_bg);
        }
        return rootView;
    }
}
