package com.melvavan.client.controllers;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SoftKeyboardHelper {
    private SoftKeyboardHelper() {}

    /**
     * Hides the soft keyboard when any view in the tree other than an EditText is touched. Only
     * the views present now are handled, so call it after the content view is set. The touch is
     * not consumed, so clicks still work; a touch listener set earlier is replaced.
     */
    public static void setupKeyboardHandler(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager inputMethodManager = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupKeyboardHandler(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
