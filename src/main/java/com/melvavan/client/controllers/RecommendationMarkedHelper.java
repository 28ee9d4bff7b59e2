/*
 * Keeps the last recommendation count in SharedPreferences under "RECOMMENDATION_SIZE". isMarked
 * reports whether a count is at or below the stored one, and mark stores a new count.
 */
package com.melvavan.client.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvavan.client.MelvaVanApplication;

public class RecommendationMarkedHelper {

    private RecommendationMarkedHelper() {}

    /**
     * Lowers the stored value when the count shrank. For example, with 5 stored, isMarked(3)
     * writes 3 and returns true, while isMarked(6) returns false and writes nothing.
     */
    public static boolean isMarked(int realSize) {
        SharedPreferences sharedPreferences = MelvaVanApplication.getSharePreferences(Context.MODE_PRIVATE);
        int size = sharedPreferences.getInt("RECOMMENDATION_SIZE", 0);
        if (realSize <= size) {
            if (realSize < size) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("RECOMMENDATION_SIZE", realSize);
                editor.commit();
            }

            return true;
        }
        return false;
    }

    public static void mark(int realSize) {
        SharedPreferences sharedPreferences = MelvaVanApplication.getSharePreferences(Context.MODE_PRIVATE);
        int size = sharedPreferences.getInt("RECOMMENDATION_SIZE", 0);
        // Writes only when the value differs.
        if (size != realSize) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("RECOMMENDATION_SIZE", realSize);
            editor.commit();
        }
    }
}
