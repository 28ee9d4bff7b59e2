/*
 * Shared base for the app's activities: it locks screens to portrait, routes the action-bar home
 * button and the back key through an optional popup, and keeps two static values shared by every
 * instance. A count of started activities lets onStart warn about a missing network only when the
 * app comes back into view. A static reference to the newest created activity makes the startup
 * work run only in the first onCreate of the process. That work offers to upload a pending crash
 * log and asks the server for the newest version; an older installed version leads to an update
 * dialog, a download with progress, a signature check of the archive and then the system
 * installer.
 */
package com.melvavan.client.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.DownloadNewVersionTask;
import com.melvavan.client.models.protocols.GetUpdateVersionInfoTask;
import com.melvavan.client.models.protocols.UploadCrashLogTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.ConfirmDialog;
import com.melvavan.client.views.DToast;
import com.melvavan.client.views.FinishOnBackListPopupWindow;

import java.io.File;
import java.util.Arrays;

@SuppressLint("Registered")
public class BaseActivity extends Activity implements FinishOnBackListPopupWindow.Container {

   /**
    * Raised in onStart and lowered in onStop of every BaseActivity, so it counts started
    * activities across the whole app; when one activity opens another, the new one starts before
    * the old one stops, so the count stays above zero while moving between screens.
    */
   private static int foregroundActivityCount = 0;

   /**
    * Stays null until the first BaseActivity finishes onCreate, which is what limits the startup
    * checks to one run per process; the version callbacks also use it so their dialogs attach to
    * the newest activity at the time they fire.
    */
   private static BaseActivity currentActivity;

   /**
    * Popup registered through setPoput; while it is set, the back key closes it instead of the
    * activity.
    */
   private FinishOnBackListPopupWindow finishOnBackListPopupWindow;

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean res;
      switch (item.getItemId()) {
         // The action-bar up arrow enabled in onCreate is treated exactly like the hardware back
         // key, so an open popup is closed first.
         case android.R.id.home:     // For back button on action bar
         {
            DLog.operationRecord(this, "Click Activity back");
            onBackPressed();
            res = true;
         }
         break;
         default:
            res = super.onOptionsItemSelected(item);
            break;
      }
      return res;
   }

   @Override
   public void setPoput(FinishOnBackListPopupWindow finishOnBackListPopupWindow) {
      this.finishOnBackListPopupWindow = finishOnBackListPopupWindow;
   }

   @Override
   public FinishOnBackListPopupWindow getPoput() {
      return finishOnBackListPopupWindow;
   }

   @Override
   public void onBackPressed() {
      DLog.operationRecord(this, "On back pressed");
      // Closing the popup consumes this back press, and clearing the field lets the next press
      // reach the default handling.
      if (finishOnBackListPopupWindow != null) {
         finishOnBackListPopupWindow.dismiss();
         finishOnBackListPopupWindow = null;
      } else {
         super.onBackPressed();
      }
   }

   @Override
   protected void onStop() {
      super.onStop();
      foregroundActivityCount--;
      DLog.info(this, "Test life: On stop");
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (getActionBar() != null)
         getActionBar().setDisplayHomeAsUpEnabled(true);

      //forbid change screen orientation
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

      // Runs only for the first activity created in the process, because currentActivity is
      // assigned at the end of this method.
      if (currentActivity == null) {
         // On start app, we check the error log file
         if (DLog.hasError()) {
            // The marker is removed before the dialog is shown, so the prompt appears once even if
            // the user leaves it unanswered.
            DLog.removeErrorMarkerFile();
            View view = getLayoutInflater().inflate(R.layout.dialog_upload_crash_log, null);
            final EditText editText = (EditText) view.findViewById(R.id.user_msg_edit_text);
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setView(view);

            confirmDialog.setPositiveButton(new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // The log path and the text the user typed are passed as the task's two
                  // arguments.
                  new UploadCrashLogTask().execute(DLog.getErrorLogFilePath(), editText.getText().toString());
               }
            });
            confirmDialog.setNegativeButton(new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // Declining discards the log, so it is not offered again.
                  DLog.deleteErrorLogFile();
               }
            });
            confirmDialog.show();
         }

         // Get newest version
         new GetUpdateVersionInfoTask().execute(new GetUpdateVersionInfoTask.Listener() {
            @Override
            public void onFinish(final GetUpdateVersionInfoTask.UpdateVersionInfo info) {
               if (info != null && BaseActivity.this != null) {
                  PackageInfo pInfo;
                  try {
                     pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                  } catch (PackageManager.NameNotFoundException e) {
                     e.printStackTrace();
                     return;
                  }
                  // The installed versionName is wrapped in a Version so it can be compared with
                  // the server's latest version.
                  GetUpdateVersionInfoTask.Version currentVersion = new GetUpdateVersionInfoTask.Version(pInfo.versionName);

                  // A negative result means the installed version is older than the server's
                  // latest, which is the only case that shows the update dialog.
                  if (currentVersion.compareTo(info.getLastVersion()) < 0) { // New version
                     DLog.info(currentActivity, "Catch new version " + info.getLastVersion());

                     // Computed once from the installed version and captured by every listener
                     // below; it decides whether the progress dialog stays open after a failure
                     // and whether cancelling ends the process.
                     final boolean isForced = info.isForced(currentVersion);

                     // The dialog cannot be closed with the back key or an outside touch, so the
                     // user has to use one of its buttons.
                     final ConfirmDialog confirmDialog = new ConfirmDialog(currentActivity);
                     confirmDialog.setCancelable(false);
                     confirmDialog.setCanceledOnTouchOutside(false);

                     confirmDialog.setTitle(R.string.new_version);

                     View view = getLayoutInflater().inflate(R.layout.dialog_new_version_info, null);
                     TextView textView = (TextView) view.findViewById(R.id.desc_label);
                     textView.setText(String.format(getString(R.string.new_version_prompt), info.getLastVersion())
                              + info.versionDesc);
                     confirmDialog.setView(view);
                     confirmDialog.setPositiveButton(getString(R.string.update_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           // The progress dialog is created when the update is confirmed and
                           // receives each progress value reported by the download task.
                           final UpdateProgressDialog updateProgressDialog = new UpdateProgressDialog(currentActivity);
                           updateProgressDialog.show();

                           final DownloadNewVersionTask downloadNewVersionTask = new DownloadNewVersionTask();
                           downloadNewVersionTask.execute(info.url, info.fileSize, new DownloadNewVersionTask.Listener() {
                              @Override
                              public void onFinishWithResult(RESULT result, File file) {
                                 switch (result) {
                                    case SUCCEED: {
                                       // The downloaded archive is handed to the installer only if
                                       // isSignedLikeThisApp accepts it; otherwise a failure toast
                                       // is shown, and an optional update's progress dialog closes
                                       // (a forced one's stays: cancelling it ends the process).
                                       if (!isSignedLikeThisApp(file)) {
                                          if (!isForced) {
                                             updateProgressDialog.dismiss();
                                          }
                                          DToast.showToast(currentActivity, getString(R.string.update_app_fail), Toast.LENGTH_LONG);
                                          break;
                                       }
                                       Intent intent = new Intent(Intent.ACTION_VIEW);
                                       intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");

                                       // The progress dialog is closed before the installer is
                                       // launched, and then this activity is finished.
                                       updateProgressDialog.dismiss();
                                       currentActivity.startActivity(intent);
                                       finish();
                                    }
                                    break;

                                    case FAIL: {
                                       // For a forced update the progress dialog stays open after
                                       // a failure, so the user's only way out is cancelling it,
                                       // which exits the process.
                                       if (!isForced) {
                                          updateProgressDialog.dismiss();
                                       }
                                       DToast.showToast(currentActivity, getString(R.string.update_app_fail), Toast.LENGTH_LONG);
                                    }
                                    break;
                                 }
                              }

                              @Override
                              public void onProgressUpdate(int progress) {
                                 updateProgressDialog.setProgress(progress);
                              }
                           });

                           updateProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                 // Cancelling a forced update kills the process instead of letting
                                 // the old version keep running; an optional update only stops the
                                 // download.
                                 if (isForced) {
                                    System.exit(0);
                                 } else {
                                    downloadNewVersionTask.cancel();
                                 }
                              }
                           });
                        }
                     });
                     // A negative button is added only for optional updates, so a forced update's
                     // non-cancelable dialog offers no way to decline.
                     if (!isForced) {
                        confirmDialog.setNegativeButton(null);
                     }
                     confirmDialog.show();
                  }
               }
            }
         });
      }
      // Assigned last so the null check above sees the state from before this activity existed.
      currentActivity = this;
   }

   /**
    * Returns true only when the archive can be parsed, has at least one signature, has this app's
    * package name and has the same signature array as the installed package; any failure returns
    * false.
    */
   private boolean isSignedLikeThisApp(File file) {
      if (file == null) {
         return false;
      }
      PackageManager pm = getPackageManager();
      PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
      if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
              || !getPackageName().equals(archiveInfo.packageName)) {
         return false;
      }
      try {
         PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
         // Arrays.equals compares the two Signature arrays element by element in order, so the
         // sets must match in both length and order.
         return installedInfo.signatures != null && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
         return false;
      }
   }

   @Override
   protected void onStart() {
      super.onStart();

      // A zero count means no other activity of this app is started, so the network warning shows
      // when the app comes into view and not on each screen change.
      if (foregroundActivityCount == 0) {
         ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo netInfo = cm.getActiveNetworkInfo();
         boolean isConnected = netInfo != null && netInfo.isConnectedOrConnecting();
         if (!isConnected) {
            DToast.showToast(this, getString(R.string.network_access_error_warning), Toast.LENGTH_LONG);
         }
      }
      foregroundActivityCount++;
      DLog.info(this, "Test life: On start");
   }
}
