/*
 * Reports to its caller whether a salon was joined: the result starts as not joined and switches
 * to joined when the list fragment calls onJoindSalon.
 */
package com.melvavan.client.controllers;

import android.os.Bundle;

import com.melvavan.client.R;

public class RecommendationListActivity extends BaseActivity implements RecommendationListFragment.OnJoindSalonInterface {
    public static int RESULT_JOINED_SALON = 1;
    public static int RESULT_NOT_JOINED_SALON = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_recommendation_list);
		
		// Set at creation so that leaving without joining still returns RESULT_NOT_JOINED_SALON.
		setResult(RESULT_NOT_JOINED_SALON);
	}

    @Override
    public void onJoindSalon() {
        setResult(RESULT_JOINED_SALON);
    }

}
