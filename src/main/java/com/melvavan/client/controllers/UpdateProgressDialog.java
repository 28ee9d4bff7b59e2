/*
 * A full-screen translucent dialog that shows a progress bar whose value the caller sets.
 */
package com.melvavan.client.controllers;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.melvavan.client.R;

public class UpdateProgressDialog extends Dialog {
    public UpdateProgressDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.dialog_update_progress);
    }

    /**
     * The bar is looked up again on each call, and the value is handed straight to
     * ProgressBar.setProgress.
     */
    public void setProgress(int progress) {
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        progressBar.setProgress(progress);
    }
}
