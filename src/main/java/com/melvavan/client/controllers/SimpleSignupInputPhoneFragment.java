/*
 * Collects a phone number, its confirmation and a country calling code from a spinner, and checks
 * whether that account is already registered before moving on. After local checks, attempSend
 * joins the selected code and the number into one account string and runs GetDrnoTask under a
 * cancellable WaitingDialog. A reply of "-1" hands the account to the hosting activity through
 * OnNextHandler. Any other reply marks the number field as already registered. A failure shows a
 * toast and finishes the activity. The handler reference lives only between onAttach and onDetach.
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.CountryCodeInformation;
import com.melvavan.client.models.protocols.GetDrnoTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.DToast;

public class SimpleSignupInputPhoneFragment extends Fragment {
    /**
     * Set from the hosting activity while attached and null otherwise. Asynchronous callbacks
     * check it before use.
     */
    private OnNextHandler onNextHandler;

    private EditText phoneNumberView;
    private EditText confirmPhoneView;
    private Spinner spinner;

    private WaitingDialog waitingDialog;

    public interface OnNextHandler {
        void onNext(String account);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The hosting activity must implement OnNextHandler, or this cast throws
        // ClassCastException on attach.
        onNextHandler = (OnNextHandler)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropped on detach so a late task reply does not call into an activity that is gone.
        onNextHandler = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_signup_input_phone,
                                     container, false);

        phoneNumberView = (EditText)view.findViewById(R.id.phone_number_view);
        confirmPhoneView = (EditText)view.findViewById(R.id.confirm_phone_number_view);

        spinner = (Spinner)view.findViewById(R.id.spinner);
        BaseAdapter baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // The spinner shows one row per country code. Row position i pairs countryCode[i]
                // with countryName[i], so both arrays are read by the same index.
                return CountryCodeInformation.countryCode.length;
            }

            @Override
            public Object getItem(int i) {
                // Items and ids are not used. The selection is read by position through
                // getSelectedItemPosition.
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().
                            inflate(R.layout.view_area_code_item, parent, false);
                }

                TextView areaCodeLabel = (TextView)convertView.findViewById(R.id.areaCodeLabel);
                // For example, a country code entry "86" is displayed as "+86".
                areaCodeLabel.setText("+" + CountryCodeInformation.countryCode[position]);
                TextView areaNameLabel = (TextView)convertView.findViewById(R.id.areaNameLabel);
                areaNameLabel.setText(CountryCodeInformation.countryName[position]);

                return convertView;
            }
        };

        spinner.setAdapter(baseAdapter);

        confirmPhoneView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Treats the next-button action id and IME_NULL (Enter) on the confirm field as a
                // submit.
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
                DLog.operationRecord(SimpleSignupInputPhoneFragment.this, "Click next button");

                attempSend();
            }
        });

        // Configures how the two phone fields interact as an input/confirmation pair.
        ConfirmInputHelper.setupConfirmInputView(phoneNumberView, confirmPhoneView);

        SoftKeyboardHelper.setupKeyboardHandler(view);

        return view;
    }

    private void attempSend() {
        // While a lookup is in progress and its dialog is showing, new submissions are ignored.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            return;
        }

        // Reset errors.
        phoneNumberView.setError(null);
        confirmPhoneView.setError(null);

        boolean cancel = false;
        View focusView = null;

        // Store values at the time of the attempt.
        String phone = phoneNumberView.getText().toString();
        // Check for a valid phone number.
        if (phone.isEmpty()) {
            phoneNumberView.setError(getString(R.string.error_field_required));
            focusView = phoneNumberView;
            cancel = true;
        } else if (spinner.getSelectedItemPosition() == 0 &&
            (!phone.startsWith("1") || phone.length() != 11)) {
            // the format is only checked for the first country code
            phoneNumberView.setError(getString(R.string.error_phone_number_format));
            // Reached only with spinner position 0 when the number does not begin with "1" or is
            // not 11 characters long. For example, "13812345678" passes, while "2381234567" fails
            // on both counts.
            focusView = phoneNumberView;
            cancel = true;
        }

        String confirmPhone = confirmPhoneView.getText().toString();
        if (confirmPhone.isEmpty()) {
            confirmPhoneView.setError(getString(R.string.error_field_required));
            if (focusView == null) {
                focusView = confirmPhoneView;
            }
            cancel = true;
        } else if (!confirmPhone.equals(phone)) {
            confirmPhoneView.setError(getString(R.string.phone_not_matched));
            if (focusView == null) {
                focusView = confirmPhoneView;
            }
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't go on and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Declared final so the dialog's cancel listener can reach the same task instance.
            final GetDrnoTask getDrnoTask = new GetDrnoTask();

            // A new dialog is created per lookup. Cancelling it by back press or outside touch
            // also cancels the running task.
            waitingDialog = new WaitingDialog(getActivity());
            waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    getDrnoTask.cancel();
                }
            });
            waitingDialog.show();

            // The account is the raw code string followed directly by the typed number, with no
            // "+" or separator. For example, "86" and "13812345678" become "8613812345678".
            final String account = CountryCodeInformation
                    .countryCode[spinner.getSelectedItemPosition()] +
                    phoneNumberView.getText().toString();

            getDrnoTask.execute(account,
                                new GetDrnoTask.ResponseHandler() {
                @Override
                public void onSuccess(String drno) {
                    // Skips all UI work if the fragment has been detached from its activity before
                    // the reply arrives.
                    if (getActivity() != null) {
                        waitingDialog.dismiss();

                        // A reply of "-1" is treated as "no such account", so signup proceeds. Any
                        // other value means the number is already in use.
                        if (drno.equalsIgnoreCase("-1")) {
                            if (onNextHandler != null) {
                                onNextHandler.onNext(account);
                            }
                        } else {
                            // if user name already exists...
                            phoneNumberView.setError(
                                    getString(R.string.error_user_already_exists));
                            phoneNumberView.requestFocus();
                        }
                    }
                }

                @Override
                public void onFailure() {
                    if (getActivity() != null) {
                        waitingDialog.dismiss();

                        DToast.showToast(getActivity(), getString(R.string.error_other_reason),
                                         Toast.LENGTH_LONG);
                        // A failed lookup ends the whole signup activity instead of letting the
                        // user retry in place.
                        getActivity().finish();
                    }
                }
            });
        }
    }
}
