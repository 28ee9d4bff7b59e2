/*
 * Collects a phone number and country code for a password reset, then makes two network requests
 * in a row before handing the number to the host activity. attempSend checks the input and joins
 * the selected country code and the typed digits. It then starts GetDrnoTask under a cancelable
 * WaitingDialog. If a drno is found, GetDrnoResponder starts RequestVerifyCodeTask and, when that
 * succeeds, calls OnNextListener.onNext. currentTask holds the lookup first and the verify request
 * afterwards, so the dialog's cancel reaches whichever one is running. The host must implement
 * OnNextListener; onAttach sets the listener and onDetach clears it.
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
import com.melvavan.client.models.protocols.CancelableTask;
import com.melvavan.client.models.protocols.GetDrnoTask;
import com.melvavan.client.models.protocols.ProtocolTask;
import com.melvavan.client.models.protocols.RequestVerifyCodeTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.DToast;

public class ResetPasswordInputPhoneFragment extends Fragment {

    /**
     * Called with the full number, the country code followed by the digits with no "+", only after
     * the verification code request succeeds.
     */
    public static interface OnNextListener {
        public void onNext(String phoneNum);
    }

    private Spinner spinner;
    private EditText phoneView;

    /**
     * Reassigned in GetDrnoResponder.onSuccess, and the cancel listener reads it when the cancel
     * happens rather than when the listener is set up.
     */
    private CancelableTask currentTask;

    /**
     * A dialog that is showing marks a request in flight, and attempSend returns early while it
     * is.
     */
    private WaitingDialog waitingDialog;

    private OnNextListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_reset_password_input_phone, container, false);

		spinner = (Spinner) view.findViewById(R.id.spinner);
		// Row i shows countryCode[i] with countryName[i], so the two arrays are read by the same
		// index. getItem returns null, so the selection is only ever read by position.
		spinner.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return CountryCodeInformation.countryCode.length;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused and only their two labels are rewritten.
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate
							(R.layout.view_area_code_item, parent, false);
				}

				TextView textView = (TextView) convertView.findViewById(R.id.areaCodeLabel);
				String text = "+" + CountryCodeInformation.countryCode[position];
				textView.setText(text);

				textView = (TextView) convertView.findViewById(R.id.areaNameLabel);
				text = CountryCodeInformation.countryName[position];
				textView.setText(text);

				return convertView;
			}
		});

		phoneView = (EditText) view.findViewById(R.id.phone_number_view);

		view.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				DLog.operationRecord(ResetPasswordInputPhoneFragment.this, "Click next button");
				attempSend();
			}
		});

		phoneView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// IME_NULL is what an Enter key press reports. Returning true consumes the event,
				// so it does not also go to the default handling.
				if (id == R.id.next_button || id == EditorInfo.IME_NULL) {
					attempSend();
					return true;
				}
				return false;
			}
		});

		SoftKeyboardHelper.setupKeyboardHandler(view);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails as soon as the fragment attaches if the host does not implement OnNextListener,
		// rather than later when onNext is needed.
		try {
			listener = (OnNextListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() +
					" must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Callbacks check getActivity() before they use listener, which keeps them from calling a
		// cleared listener.
		listener = null;
	}

	private void attempSend() {
		// Ignores repeated taps or Enter presses while a request is pending, so only one request
		// runs at a time.
		if (waitingDialog != null && waitingDialog.isShowing()) return;

		String phone = phoneView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Empty input is always rejected. Only spinner position 0 gets the format rule: the input
		// must start with "1" and be exactly 11 characters long. For example, "12345678901" passes
		// and "1234567890" fails. Any other position accepts any text that is not empty.
		if (phone.isEmpty()) {
			phoneView.setError(getString(R.string.error_field_required));
			cancel = true;
			focusView = phoneView;
		} else if (spinner.getSelectedItemPosition() == 0) {
			if (!phone.startsWith("1") || phone.length() != 11) {
				phoneView.setError(getString(R.string.error_phone_number_format));
				cancel = true;
				focusView = phoneView;
			}
		}

		if (cancel) {
			// On an error, nothing is sent and focus moves to the field that shows the error.
			focusView.requestFocus();
		} else {
			waitingDialog = new WaitingDialog(getActivity());
			currentTask = new GetDrnoTask();
			// The code is joined with no separator; for example, code 44 and "7700900123" give
			// "447700900123". This joined string is the one used for both requests and is passed
			// to onNext.
			final String phoneNum = CountryCodeInformation.countryCode[spinner.getSelectedItemPosition()] + phone;
			((GetDrnoTask) currentTask).execute(phoneNum, new GetDrnoResponder(phoneNum));
			// Cancelling the waiting dialog cancels the lookup task, or the verify request it starts.
			waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					currentTask.cancel();
				}
			});
			waitingDialog.show();
		}
	}

	/**
	 * Carries the joined number through to the verify request and to onNext.
	 */
	private class GetDrnoResponder extends GetDrnoTask.ResponseHandler {

        private String account;

        public GetDrnoResponder(String account) {
            this.account = account;
        }

        @Override
        public void onSuccess(String drno) {
            // A null activity means the fragment was detached before the reply, so it is dropped.
            if (getActivity() == null) return;
            // A drno of "-1", in any letter case, means no such account. The flow stops here with
            // the dialog closed, so the user can edit the number and try again.
            if (drno.equalsIgnoreCase("-1")) {
                phoneView.setError(getString(R.string.error_no_such_user));
                phoneView.requestFocus();

                waitingDialog.dismiss();
            } else {
                RequestVerifyCodeTask task = new RequestVerifyCodeTask();
                // Replacing currentTask makes a dialog cancel from now on stop the verify request
                // instead of the finished lookup.
                currentTask = task;
                task.execute(account, RequestVerifyCodeTask.FORGET_PASSWD,
                        new ProtocolTask.ResponseHandler() {
                            @Override
                            public void onSuccess() {
                                if (getActivity() == null) return;
                                waitingDialog.dismiss();

                                // The dialog is dismissed first, then the host moves on to the
                                // next step.
                                listener.onNext(account);
                            }

                            @Override
                            public void onFailure() {
                                if (getActivity() == null) return;
                                waitingDialog.dismiss();
                                DToast.showToast(getActivity(), R.string.error_other_reason,
                                        Toast.LENGTH_LONG);
                                // A failed verify request ends the whole activity after the toast.
                                getActivity().finish();
                            }
                        });
            }
        }

        @Override
        public void onFailure() {
            if (getActivity() == null) return;
            // A failed lookup is handled the same way: a toast, then the activity finishes.
            DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
            waitingDialog.dismiss();
            getActivity().finish();
        }
    }
}
