package com.melvavan.client.controllers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.melvavan.client.R;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.ConfirmDialog;

/**
 * Asks a guest who tried an action that needs an account to log in first.
 */
public class LoginHelper {

   private LoginHelper() {
   }

   /**
    * OK opens the login screen; cancel just closes the prompt. A null activity, as getActivity()
    * gives after a fragment is detached, shows nothing.
    */
   public static void confirmToLogin(final Activity activity) {
      if (activity == null) {
         return;
      }

      ConfirmDialog confirmDialog = new ConfirmDialog(activity);
      confirmDialog.setMessage(R.string.create_session_not_logined_prompt);
      confirmDialog.setPositiveButton(activity.getString(R.string.login_button), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            DLog.operationRecord(activity, "Click login button");
            activity.startActivity(new Intent(activity, LoginActivity.class));
         }
      });
      confirmDialog.setNegativeButton(null);
      confirmDialog.show();
   }
}
