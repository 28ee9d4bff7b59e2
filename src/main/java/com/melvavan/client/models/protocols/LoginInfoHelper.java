/*
 * Clears and queries the login pair kept in ProtocolCommon and in the preferences. logout deletes
 * the stored pair, resets the in-memory values, disconnects the web socket and refreshes
 * recommendations. isLogined reads the drno that logout and LoginTask set.
 */
package com.melvavan.client.models.protocols;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvavan.client.MelvaVanApplication;
import com.melvavan.client.controllers.RecommendationMarkedHelper;
import com.melvavan.client.models.RecommendationManager;

public class LoginInfoHelper {
	public static void logout() {
		SharedPreferences sharedPreferences = MelvaVanApplication.getSharePreferences(Context.MODE_PRIVATE);

		// The keys are removed only when a session id is stored, but the in-memory reset below
		// runs either way.
		if (sharedPreferences.contains(ProtocolCommon.KEY_SSONID)) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove(ProtocolCommon.KEY_SSONID);
			editor.remove(ProtocolCommon.KEY_DRNO);
			editor.commit();
		}

		RecommendationMarkedHelper.mark(0);
		
		ProtocolCommon.getInstance().ssonID = "";
		// "-1" is the value ProtocolCommon starts with and the one isLogined tests for.
		ProtocolCommon.getInstance().drno = "-1";
		
		WebSocketService.getInstance().disconnect();

		RecommendationManager.getInstance().update();
	}
	
	public static boolean isLogined() {
		return getCurrentDrNo().equals("-1") ? false : true;
	}
	
	public static String getCurrentDrNo() {
		return ProtocolCommon.getInstance().drno; 
	}
}
