/*
 * Recommends a salon to an email address. attemptRecommend checks the typed address, and
 * doRecommend then asks the server for a drno value for it through GetDrnoTask. Unless the reply
 * is "-1", that value is also sent with RecommendSalonTask. After any successful lookup the mail
 * app is opened with a prepared subject and a text naming the salon, and the activity finishes.
 * The host activity provides the salon ID and name through ParamProvider.
 */
package com.melvavan.client.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.GetDrnoTask;
import com.melvavan.client.models.protocols.RecommendSalonTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.DToast;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailRecommendFragment extends Fragment {
    private ParamProvider paramProvider;
    private EditText emailEditor;
    
    /**
     * Kept as a field so the lookup's response handler can dismiss it.
     */
    private WaitingDialog waitingDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            paramProvider = (ParamProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ParamProvider");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_recommend,
                container, false);

        emailEditor = (EditText) view.findViewById(R.id.email_editor);
        return view;
    }

    public void attemptRecommend() {
        // emailEditor is null until onCreateView has run, so a call before then only shows a
        // loading toast.
        if (emailEditor == null) {
            DToast.showToast(getActivity(), R.string.remind_loading, Toast.LENGTH_LONG);
        } else {
            String email = emailEditor.getText().toString();
            if (email.isEmpty()) {
                emailEditor.setError(getString(R.string.error_field_required));
            } else {
                Pattern p = Pattern.compile(".+@.+\\.[a-zA-Z]+");
                Matcher m = p.matcher(email);
                if (!m.matches()) {
                    emailEditor.setError(getString(R.string.error_invalid_email));
                } else {
                    doRecommend(email);
                }
            }
        }
    }

    private void doRecommend(final String email) {
        final GetDrnoTask getDrnoTask = new GetDrnoTask();

        waitingDialog = new WaitingDialog(getActivity());
        // Cancelling the waiting dialog cancels the lookup.
        waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (getDrnoTask != null) {
                    getDrnoTask.cancel();
                }
            }
        });
        waitingDialog.show();
        getDrnoTask.execute(email, new GetDrnoTask.ResponseHandler() {
            @Override
            public void onSuccess(String drno) {
                if (getActivity() != null) {
                    waitingDialog.dismiss();
                    // "-1" skips the in-app recommendation; any other reply is parsed as an int
                    // and sent with it. The email step runs in both cases.
                    if (drno.equalsIgnoreCase("-1") == false) {
                        // Its result is only logged; the mail step and the finish do not wait for
                        // it.
                        recommendWithMelvavan(Integer.parseInt(drno));
                    } 
                    recommendWithEmail(email);
                }
            }

            @Override
            public void onFailure() {
                if (getActivity() != null) {
                    waitingDialog.dismiss();
                    DToast.showToast(getActivity(),
                            R.string.fail_to_load_remote, Toast.LENGTH_LONG);
                }
            }
        });
    }

    private void recommendWithEmail(String email) {
        try {
            // The mailto URI addresses the recipient. If no app handles ACTION_SENDTO, a toast is
            // shown and the activity stays open.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:" + email));
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    getString(R.string.salon_recommendation));
            emailIntent
                    .putExtra(
                            android.content.Intent.EXTRA_TEXT,
                            String.format(
                                    getString(R.string.send_recommend_msg_format),
                                    paramProvider.getSalonName()));
            startActivity(emailIntent);
            getActivity().finish();
        } catch (ActivityNotFoundException ex) {
            DToast.showToast(getActivity(), R.string.cannot_send_email,
                    Toast.LENGTH_LONG);
        }
    }

    private void recommendWithMelvavan(int drno) {
        List<Integer> drnoList = new LinkedList<Integer>();
        drnoList.add(drno);
        
        RecommendSalonTask recommendSalonTask = new RecommendSalonTask();
        // Sends a list holding one drno; the alreadyInList reply is not used.
        recommendSalonTask.execute(paramProvider.getSalonID(), drnoList, new RecommendSalonTask.ResponseHandler() {
            @Override
            public void onSuccess(List<Integer> alreadyInList) {
                DLog.info(EmailRecommendFragment.this, "recommendSalonTask succeed");
            }
            
            @Override
            public void onFailure() {
                DLog.info(EmailRecommendFragment.this, "recommendSalonTask failure");
            }
        });
    }

    /**
     * The host activity must implement this; onAttach fails without it.
     */
    public interface ParamProvider {
        int getSalonID();

        String getSalonName();
    }
}
