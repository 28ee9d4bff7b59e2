/*
 * Stores, per salon and in private shared preferences, the highest bulletin board version seen,
 * under a key made of a fixed prefix plus the salon ID; a salon with no entry reads as 0.
 */
package com.melvavan.client.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvavan.client.MelvaVanApplication;

public class LocalBulletinVersionHelper {

    private LocalBulletinVersionHelper() {

    }

    public static int getLocalVersion(String salonID) {
        SharedPreferences sharedPreferences = MelvaVanApplication.getSharePreferences(Context.MODE_PRIVATE);
        return sharedPreferences.getInt("BULLETIN_BOARD_VERSION_" + salonID, 0);
    }

    public static void updateLocalVersion(String salonID, int version) {
        SharedPreferences sharedPreferences = MelvaVanApplication.getSharePreferences(Context.MODE_PRIVATE);
        int localVersion = sharedPreferences.getInt("BULLETIN_BOARD_VERSION_" + salonID, 0);
        // Only raises the stored number: an equal or lower version writes nothing. commit writes
        // synchronously.
        if (localVersion < version) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("BULLETIN_BOARD_VERSION_" + salonID, version);
            editor.commit();
        }
    }
}
