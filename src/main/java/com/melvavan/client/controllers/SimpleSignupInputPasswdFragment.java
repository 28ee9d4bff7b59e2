/*
 * Collects and checks a password and its confirmation for an account received through the fragment
 * arguments, then starts ProfileSettingActivity with the phone number and password. The account is
 * read once in onCreateView and shown read-only. Both the confirm field's editor action and the
 * next button go through attempSend. The showed flag, set in onResume and cleared after a launch,
 * blocks further submissions until the fragment resumes again.
 */
package com.melvavan.client.controllers;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melvavan.client.R;
import com.melvavan.client.utils.DLog;

public class SimpleSignupInputPasswdFragment extends Fragment {
    /**
     * Argument key the hosting code must set. onCreateView reads it with getArguments().getString,
     * so the arguments bundle has to be present.
     */
    static final String PARAM_ACCOUNT = "account";

    private EditText passwdView;
    private EditText confirmPasswdView;
    private String account;

    /**
     * Set by onResume and cleared after ProfileSettingActivity is started. Repeated taps before
     * the fragment comes back to the foreground therefore cannot launch a second activity.
     */
    private boolean showed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because attempSend later passes it on as the phone_number extra.
        account = getArguments().getString(PARAM_ACCOUNT);

        View view = inflater.inflate(R.layout.fragment_simple_signup_input_passwd,
                                     container, false);

        TextView accountView = (TextView)view.findViewById(R.id.account_view);
        accountView.setText(account);

        passwdView = (EditText)view.findViewById(R.id.password_edit_text);

        confirmPasswdView = (EditText)view.findViewById(R.id.confirm_password_edit_text);
        confirmPasswdView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Handles both the action id tied to the next button and IME_NULL, so pressing
                // Enter on the confirm field submits like the button does. Returning true consumes
                // the event.
                if (id == R.id.next_button || id == EditorInfo.IME_NULL) {
                    attempSend();
                    return true;
                }
                return false;
            }
        });
        view.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // operation record
                DLog.operationRecord(SimpleSignupInputPasswdFragment.this, "Click next button");

                attempSend();
            }
        });

        // Keyboard handling is applied to the whole inflated view, after all listeners are in
        // place.
        SoftKeyboardHelper.setupKeyboardHandler(view);

        return view;
    }

    public void onResume() {
        super.onResume();

        // Re-enables submission each time the fragment returns, including after the launched
        // profile activity finishes.
        showed = true;
    }

    private void attempSend() {
        // Submission is ignored before the first onResume and after a successful launch, until the
        // next onResume.
        if (!showed) {
            return;
        }

        // Reset errors.
        passwdView.setError(null);
        confirmPasswdView.setError(null);

        boolean cancel = false;
        View focusView = null;

        // Store values at the time of the attempt.
        String passwd = passwdView.getText().toString();
        // Check for a valid password.
        if (passwd.isEmpty()) {
            passwdView.setError(getString(R.string.error_field_required));
            focusView = passwdView;
            cancel = true;
        } else if (passwd.length() < 6) {
            passwdView.setError(getString(R.string.error_passwd_too_short));
            focusView = passwdView;
            cancel = true;
        }

        String confirmPasswd = confirmPasswdView.getText().toString();
        if (confirmPasswd.isEmpty()) {
            confirmPasswdView.setError(getString(R.string.error_field_required));
            // Keeps focus on the password field when both fields have errors, so the first invalid
            // field in form order gets focus.
            if (focusView == null) {
                focusView = confirmPasswdView;
            }
            cancel = true;
        } else if (!confirmPasswd.equals(passwd)) {
            confirmPasswdView.setError(getString(R.string.error_passwd_not_matched));
            if (focusView == null) {
                focusView = confirmPasswdView;
            }
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't go on and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Reached only when both checks pass. The account and the entered password are handed
            // on as extras.
            Intent intent = new Intent(getActivity(), ProfileSettingActivity.class);
            intent.putExtra("phone_number", account);
            intent.putExtra("password", passwd);
            // Started through the activity rather than this fragment, so the result code 0 arrives
            // in the activity's onActivityResult.
            getActivity().startActivityForResult(intent, 0);

            // Cleared only after the launch; a validation failure leaves submission enabled.
            showed = false;
        }
    }
}
