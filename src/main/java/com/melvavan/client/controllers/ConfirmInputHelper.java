/*
 * Makes a confirmation EditText mark, inside the original field, how its typed text compares with
 * the original: each edit or focus gain of the confirmation field restyles the original's text,
 * and losing focus clears that styling. Only the original field's spans change, never its
 * characters.
 */
package com.melvavan.client.controllers;

import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class ConfirmInputHelper {
    /**
     * Only static methods; no instances.
     */
    private ConfirmInputHelper() {}

    public static void setupConfirmInputView(final EditText originalView, final EditText confirmView) {
        confirmView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    doCompare(originalView, confirmView.getText().toString());
                }
                else {
                    // Setting the plain string drops all spans, clearing the highlight once the
                    // confirmation field loses focus.
                    originalView.setText(originalView.getText().toString());
                }
            }
        });

        confirmView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit compares again, so the marks follow the typing.
                doCompare(originalView, s.toString());
            }
        });
    }

    private static void doCompare(EditText originalView, String s) {
        String originalString = originalView.getText().toString();
        SpannableString spannableString = new SpannableString(originalString);

        // If the typed text begins the original and is shorter, the next character to type is
        // enlarged and tinted. For example, original "secret" and typed "sec" highlight 'r' at
        // index 3. Empty input highlights the first character.
        if(originalString.startsWith(s) && originalString.length() != s.length()) {
            spannableString.setSpan(new RelativeSizeSpan(1.5f), s.length(), s.length() + 1, 0);
            spannableString.setSpan(new ForegroundColorSpan(Color.rgb(108, 127, 251)), s.length(), s.length() + 1, 0);
        }
        else {
            // Otherwise each differing position is marked red; original "secret" and typed "sXc"
            // mark index 1. Typed positions past the original's end are skipped, and an exact
            // match marks nothing.
            for (int i = 0; i < s.length(); ++i) {
                if (i < originalString.length() && originalString.charAt(i) != s.charAt(i)) {
                    spannableString.setSpan(new ForegroundColorSpan(Color.RED), i, i + 1, 0);
                }
            }
        }
        originalView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }
}
