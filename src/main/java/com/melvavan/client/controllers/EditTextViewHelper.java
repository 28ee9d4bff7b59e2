package com.melvavan.client.controllers;

import android.view.View;
import android.view.ViewGroup;

public class EditTextViewHelper {
    private EditTextViewHelper() {}

    /**
     * Installs the soft keyboard handler on the view tree and makes every
     * view in it focusable.
     * 
     * @param rootView
     *            The top-level view that we operate on
     */
    public static void setupEditTextHandler(View rootView) {
        SoftKeyboardHelper.setupKeyboardHandler(rootView);
        setAllChildrenToFocusable(rootView);
    }

    /**
     * Walks the tree depth-first. Touch-mode focusability is set too, since setFocusable alone
     * does not let a view take focus from a touch.
     */
    private static void setAllChildrenToFocusable(View rootView) {
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);

        if (rootView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++) {
                setAllChildrenToFocusable(((ViewGroup) rootView).getChildAt(i));
            }
        }
    }
}
