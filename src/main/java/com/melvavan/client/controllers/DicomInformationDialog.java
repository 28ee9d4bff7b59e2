/*
 * Shows a translucent, title-less dialog with a file's patient gender, date of birth and image
 * date, plus its remark. The constructor finds the file's remark in the image thread by fid.
 * onCreate reads the file's cached video attributes and fills in the labels. If the logged-in
 * doctor number matches the thread creator, the remark can be edited: OK sends it with
 * UpdateRemarkTask behind a cancellable waiting dialog. Otherwise the remark is read-only and only
 * OK is shown.
 */
package com.melvavan.client.controllers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.FileCacheManager;
import com.melvavan.client.models.VideoAttributes;
import com.melvavan.client.models.protocols.GetSessionContentTask;
import com.melvavan.client.models.protocols.LoginInfoHelper;
import com.melvavan.client.models.protocols.ProtocolTask;
import com.melvavan.client.models.protocols.UpdateRemarkTask;
import com.melvavan.client.views.DToast;

import java.text.SimpleDateFormat;

public class DicomInformationDialog extends Dialog {

    /**
     * Session id passed to UpdateRemarkTask along with the thread's tid and this fid.
     */
    private String sid;
    private GetSessionContentTask.ImageThread imageThread;
    private int fid;
    /**
     * Remark found for fid when the dialog was built; null becomes "" so onCreate can call isEmpty
     * and setText on it.
     */
    private String oriRemark;

    public DicomInformationDialog(Context context, String sid, GetSessionContentTask.ImageThread imageThread, int fid) {
        // The translucent no-title theme lets the layout draw its own frame over the screen behind
        // it.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        this.sid = sid;
        this.imageThread = imageThread;
        this.fid = fid;

        // Look up the original remark of this file
        for (GetSessionContentTask.ImageFileInfo imageFileInfo: imageThread.files) {
            // Files are matched by their remote fid; the first match ends the loop.
            if (imageFileInfo.remoteFileInfo.fid != fid) continue;
            if (imageFileInfo.remark == null) {
                this.oriRemark = "";
            } else {
                this.oriRemark = imageFileInfo.remark;
            }
            break;
        }
        // Setting the content here makes the layout's views exist before onCreate looks them up on
        // first show.
        setContentView(R.layout.dialog_dicom_information);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the ui
        VideoAttributes videoAttributes = FileCacheManager.getInstance().getVideoAttributes(fid);
        // These "unknown" strings stay in place when no attributes are cached or a field is
        // missing. Gender also stays unknown for any value other than the female and male
        // constants.
        String genderStr = getContext().getString(R.string.gender_unknown);
        String dobStr = getContext().getString(R.string.date_unknown);
        String imageDateStr = getContext().getString(R.string.date_unknown);
        if (videoAttributes != null) {
            if (videoAttributes.gender == VideoAttributes.GENDER_FEMALE) {
                genderStr = getContext().getString(R.string.gender_female);
            } else if (videoAttributes.gender == VideoAttributes.GENDER_MALE) {
                genderStr = getContext().getString(R.string.gender_male);
            }
            if (videoAttributes.patientDob != null) {
                // Dates are shown as year-month-day; for example, 5 March 1980 is shown as
                // "1980-03-05".
                dobStr = new SimpleDateFormat("yyyy-MM-dd").format(videoAttributes.patientDob);
            }
            if (videoAttributes.imageDate != null) {
                imageDateStr = new SimpleDateFormat("yyyy-MM-dd").format(videoAttributes.imageDate);
            }
        }
        ((TextView)findViewById(R.id.gender_label)).setText(getContext().getString(R.string.gender_prompt) + genderStr);
        ((TextView)findViewById(R.id.dob_label)).setText(getContext().getString(R.string.patient_dob_prompt) + dobStr);
        ((TextView)findViewById(R.id.image_date_label)).setText(getContext().getString(R.string.image_date_prompt) + imageDateStr);
        // The match ignores case, so "ab12" and "AB12" count as the same doctor.
        if (imageThread.creatorDrNo.equalsIgnoreCase(LoginInfoHelper.getCurrentDrNo())) {
            // show editable remark
            findViewById(R.id.remark_text_view).setVisibility(View.GONE);
            final EditText editText = (EditText)findViewById(R.id.remark_edit_text);
            editText.setVisibility(View.VISIBLE);
            // The editor starts with the remark found in the constructor.
            editText.setText(oriRemark);
            // ok and cancel button
            findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // UpdateRemarkTask
                    final WaitingDialog waitingDialog = new WaitingDialog(DicomInformationDialog.this.getContext());
                    final UpdateRemarkTask updateRemarkTask = new UpdateRemarkTask();
                    // Backing out of the waiting dialog cancels the request, but this remark
                    // dialog stays open.
                    waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            updateRemarkTask.cancel();
                        }
                    });
                    // The text is read when OK is pressed and sent with the session, thread and
                    // file ids.
                    updateRemarkTask.execute(sid, imageThread.tid, fid, editText.getText().toString(), new ProtocolTask.ResponseHandler() {
                        @Override
                        public void onFailure() {
                            // On failure, only the waiting dialog closes and a toast is shown, so
                            // the user can press OK again.
                            waitingDialog.dismiss();
                            DToast.showToast(DicomInformationDialog.this.getContext(), R.string.error_other_reason, Toast.LENGTH_LONG);
                        }

                        @Override
                        public void onSuccess() {
                            // On success, both the waiting dialog and this remark dialog are
                            // closed.
                            waitingDialog.dismiss();
                            DicomInformationDialog.this.dismiss();
                        }
                    });
                    waitingDialog.show();
                }
            });
        } else {
            // show the remark
            findViewById(R.id.remark_edit_text).setVisibility(View.GONE);
            final TextView tv = (TextView)findViewById(R.id.remark_text_view);
            tv.setVisibility(View.VISIBLE);
            // An empty remark shows a "no remark" prompt instead of blank text.
            if (oriRemark.isEmpty()) {
                tv.setText(R.string.no_remark_prompt);
            } else {
                tv.setText(oriRemark);
            }
            // replace the cancel and ok button with just ok button
            findViewById(R.id.cancel_button).setVisibility(View.GONE);
            findViewById(R.id.button_seperator).setVisibility(View.GONE);
            findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

}
