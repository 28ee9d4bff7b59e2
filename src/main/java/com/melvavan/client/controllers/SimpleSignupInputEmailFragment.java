/*
 * Email step of signup. It checks that the email is present, matches a simple address pattern and
 * equals the confirmation field, marking errors and focusing the first bad field. When both fields
 * pass, GetDrnoTask asks the server about the email while a WaitingDialog blocks repeat sends;
 * cancelling the dialog cancels the task. A reply of "-1" passes the email to the host's onNext;
 * any other reply marks the email as already registered. A failed request shows a toast and
 * finishes the host activity.
 */
package com.melvavan.client.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.GetDrnoTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.DToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleSignupInputEmailFragment extends Fragment {
    private EditText emailView;
    private EditText confirmEmailView;

    /**
     * The host activity, cast in onAttach (throws if it does not implement the interface) and
     * cleared in onDetach.
     */
    private OnNextHandler onNextHandler;
    /**
     * Created on each send; while it is showing, new sends are ignored.
     */
    private WaitingDialog waitingDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onNextHandler = (OnNextHandler) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onNextHandler = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_signup_input_email, container, false);
        emailView = (EditText) view.findViewById(R.id.email_eidt_text);
        confirmEmailView = (EditText) view.findViewById(R.id.confirm_email_eidt_text);
        confirmEmailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The send action, or IME_NULL from the Enter key, submits; other actions return
                // false and keep their default handling.
                if (id == R.id.send || id == EditorInfo.IME_NULL) {
                    attempSend();
                    return true;
                }
                return false;
            }
        });

        view.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(SimpleSignupInputEmailFragment.this, "Click next button");
                attempSend();
            }
        });

        ConfirmInputHelper.setupConfirmInputView(emailView, confirmEmailView);
        // keyboard handler
        SoftKeyboardHelper.setupKeyboardHandler(view);
        return view;
    }

    private void attempSend() {
        // Ignores repeat taps while a request is still pending.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            return;
        }

        // Clears earlier errors so only those from this attempt remain.
        emailView.setError(null);
        confirmEmailView.setError(null);

        // Holds the first invalid field; the email is checked first, so its error takes focus.
        View focusView = null;

        final String email = emailView.getText().toString();
        if (email.isEmpty()) {
            emailView.setError(getString(R.string.error_field_required));
            focusView = emailView;
        } else {
            Pattern p = Pattern.compile(".+@.+\\.[a-zA-Z]+");
            Matcher m = p.matcher(email);
            if (!m.matches()) {
                emailView.setError(getString(R.string.error_invalid_email));
                focusView = emailView;
            }
        }

        final String confirmEmail = confirmEmailView.getText().toString();
        if (confirmEmail.isEmpty()) {
            confirmEmailView.setError(getString(R.string.error_field_required));
            if (focusView == null) {
                focusView = confirmEmailView;
            }
        } else {
            if (!confirmEmail.equals(email)) {
                confirmEmailView.setError(getString(R.string.email_not_matched));
                if (focusView == null) {
                    focusView = confirmEmailView;
                }
            }
        }

        // The server is asked only when both fields pass the local checks.
        if (focusView == null) {
            final GetDrnoTask getDrnoTask = new GetDrnoTask();

            waitingDialog = new WaitingDialog(getActivity());
            waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog by cancelling also cancels the request.
                    getDrnoTask.cancel();
                }
            });
            waitingDialog.show();

            getDrnoTask.execute(email, new GetDrnoTask.ResponseHandler() {
                @Override
                public void onSuccess(String drno) {
                    // The response can arrive after the fragment is detached; with no activity,
                    // views are left untouched.
                    if (getActivity() == null) {
                        return;
                    }
                    waitingDialog.dismiss();
                    // "-1" means no account uses this email, so signup continues.
                    if (drno.equalsIgnoreCase("-1")) {
                        // no drno match, so give all right
                        if (onNextHandler != null) {
                            onNextHandler.onNext(email);
                        }
                    } else {
                        emailView.setError(getString(R.string.error_user_already_exists));
                        emailView.requestFocus();
                    }
                }

                @Override
                public void onFailure() {
                    if (getActivity() == null) {
                        return;
                    }
                    waitingDialog.dismiss();
                    DToast.showToast(getActivity(), getString(R.string.error_other_reason), Toast.LENGTH_LONG);
                    // A failed check ends the whole signup activity, not just this step.
                    getActivity().finish();
                }
            });
        } else {
            focusView.requestFocus();
        }
    }

    /**
     * Implemented by the host activity; it receives the email once it is valid and free.
     */
    public interface OnNextHandler {
        void onNext(String account);
    }
}
