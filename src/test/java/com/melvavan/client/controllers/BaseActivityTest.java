/*
 * Tests behaviour that every screen gets from BaseActivity at start and return to the foreground:
 * the offer to upload a log left by a crash, the update offer with its download and refusal, and
 * the offline warning. It fakes a fresh process by clearing BaseActivity's static fields through
 * reflection and starting a main screen. It drives the server's store to change what it offers,
 * and restores the store afterwards. Checks poll with waitFor and read the store under its lock.
 */
package com.melvavan.client.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvavan.client.MelvaVanApplication;
import com.melvavan.client.R;
import com.melvavan.client.ServerTestBase;
import com.melvavan.client.models.protocols.GetUpdateVersionInfoTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.utils.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.Store;

public class BaseActivityTest extends ServerTestBase {

   /**
    * Reflection on a static field of BaseActivity, so the null target in set is allowed.
    */
   private static void setStatic(String name, Object value) throws Exception {
      Field field = BaseActivity.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
   }

   /** The app starts in a new process: the first activity checks the crash log and the version. */
   private static MainActivity newStart() throws Exception {
      // With no current activity, the next one built acts as the first of a new process.
      setStatic("currentActivity", null);
      return Robolectric.buildActivity(MainActivity.class).setup().get();
   }

   /** An uncaught exception, then the next start, up to the upload prompt. */
   private static Dialog crashAndRestart(String reason) throws Exception {
      // An exception left uncaught in another thread reaches the app's uncaught handler. The join
      // waits until that handler has finished.
      Thread thread = new Thread(() -> {
         throw new IllegalStateException(reason);
      });
      thread.start();
      thread.join();
      assertTrue(DLog.hasError());
      // A new process keeps the log as the error log when DLog loads, which one JVM does only once
      File errorLog = new File(DLog.getErrorLogFilePath());
      // Copies the running log into the error-log path, as a new process would do on load.
      FileUtils.copy(new File(errorLog.getParentFile(), "melvavan.log"), errorLog);
      newStart();
      // The new start takes over the error log and raises the upload prompt.
      assertFalse(DLog.hasError());
      Dialog prompt = ShadowDialog.getLatestDialog();
      assertTrue(prompt.isShowing());
      return prompt;
   }

   @Test
   public void crashLogIsOfferedAtTheNextStartThenUploadedOrDeleted() throws Exception {
      // The error log's path, used to check that the file is gone after upload or cancel.
      File errorLog = new File(DLog.getErrorLogFilePath());
      Dialog prompt = crashAndRestart("crash to upload");
      ((EditText) prompt.findViewById(R.id.user_msg_edit_text)).setText("It crashed on open");
      prompt.findViewById(R.id.ok_button).performClick();
      final JSONObject[] log = new JSONObject[1];
      // Polls until the server holds a crash log carrying the typed message and the local file is
      // deleted.
      waitFor("crash log", () -> {
         synchronized (server.store()) {
            for (JSONObject l : server.store().crashLogs)
               if (l.optString("msg").equals("It crashed on open"))
                  log[0] = l;
         }
         return log[0] != null && !errorLog.exists();
      });
      synchronized (server.store()) {
         // The log refers to a stored file by its fid. The file must be marked as a client log and
         // contain the exception's text.
         Store.StoredFile file = server.store().files.get(log[0].getInt("fid"));
         assertTrue(file.clientLog);
         assertTrue(new String(file.data).contains("IllegalStateException: crash to upload"));
      }

      prompt = crashAndRestart("crash to forget");
      // Cancelling deletes the log without uploading it.
      prompt.findViewById(R.id.cancel_button).performClick();
      assertFalse(errorLog.exists());
   }

   /**
    * Replaces the update the server offers and its archive under the store's lock. JSONObject.put
    * throws a checked exception, which is wrapped here.
    */
   private static void offer(String version, boolean forced, Store.StoredFile apk) {
      synchronized (server.store()) {
         server.store().update = new JSONObject();
         try {
            server.store().update.put("version", version).put("forced", forced).put("description", "Faster viewer");
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
         server.store().apk = apk;
      }
   }

   @Test
   public void newerVersionIsOfferedOlderIsNotAndAnArchiveNotSignedLikeTheAppIsRefused() throws Exception {
      JSONObject seeded;
      Store.StoredFile seededApk;
      // The seeded update and archive are saved here and restored in the finally block, so later
      // tests see the original store.
      synchronized (server.store()) {
         seeded = server.store().update;
         seededApk = server.store().apk;
      }
      // An archive with random content, signed by nobody
      byte[] content = new byte[200000];
      // Random bytes fill a single archive entry, so the download has real size.
      new Random().nextBytes(content);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
         zip.putNextEntry(new ZipEntry("classes.dex"));
         zip.write(content);
      }
      Store.StoredFile apk = new Store.StoredFile();
      apk.name = "melvavan-9.9.9.apk";
      apk.data = bytes.toByteArray();
      try {
         // An older version must raise no dialog. The start's own check runs asynchronously, so a
         // second check with a callback is run to make sure a check has finished before the dialog
         // is compared.
         offer("0.9.0", false, apk);
         Dialog before = ShadowDialog.getLatestDialog();
         newStart();
         final boolean[] checked = new boolean[1];
         new GetUpdateVersionInfoTask().execute(info -> checked[0] = true);
         waitFor("second update check", () -> checked[0]);
         assertSame(before, ShadowDialog.getLatestDialog());

         offer("9.9.9", true, apk);
         newStart();
         waitFor("forced offer", () -> ShadowDialog.getLatestDialog() != before);
         // A forced update hides Cancel.
         assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).getVisibility());

         offer("9.9.9", false, apk);
         Dialog forced = ShadowDialog.getLatestDialog();
         MainActivity activity = newStart();
         waitFor("offer", () -> ShadowDialog.getLatestDialog() != forced);
         Dialog dialog = ShadowDialog.getLatestDialog();
         assertTrue(((TextView) dialog.findViewById(R.id.desc_label)).getText().toString()
               .startsWith(activity.getString(R.string.new_version_prompt, "9.9.9")));
         assertEquals(View.VISIBLE, dialog.findViewById(R.id.cancel_button).getVisibility());
         dialog.findViewById(R.id.ok_button).performClick();
         Dialog progress = ShadowDialog.getLatestDialog();
         assertTrue(progress instanceof UpdateProgressDialog);
         // The download finishes at 100 percent, then the archive is refused with a toast and no
         // installer is started.
         String fail = activity.getString(R.string.update_app_fail);
         waitFor("refusal", () -> fail.equals(ShadowToast.getTextOfLatestToast()));
         assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progress_bar)).getProgress());
         assertNull(shadowOf(activity).getNextStartedActivity());

         // a download that fails closes the progress dialog
         newStart();
         // Waits for the new start's offer, then clears the archive so the next download fails.
         waitFor("offer again", () -> ShadowDialog.getLatestDialog() != progress);
         offer("9.9.9", false, null);
         ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
         Dialog failing = ShadowDialog.getLatestDialog();
         // Counting toasts first lets the wait notice the new failure toast even though its text
         // is the same as before.
         int toasts = ShadowToast.shownToastCount();
         waitFor("download failure", () -> ShadowToast.shownToastCount() > toasts);
         assertEquals(fail, ShadowToast.getTextOfLatestToast());
         assertFalse(failing.isShowing());
      } finally {
         synchronized (server.store()) {
            server.store().update = seeded;
            server.store().apk = seededApk;
         }
      }
   }

   @Test
   public void offlineWarningOnlyWhenTheAppReturnsToTheForeground() throws Exception {
      // Clearing the foreground count makes the first screen count as the app coming to the
      // foreground.
      setStatic("foregroundActivityCount", 0);
      ActivityController<InformationFeedbackActivity> first = Robolectric.buildActivity(InformationFeedbackActivity.class).setup();
      ConnectivityManager cm = (ConnectivityManager) MelvaVanApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      // No active network from here on.
      shadowOf(cm).setActiveNetworkInfo(null);
      ActivityController<InformationFeedbackActivity> second = Robolectric.buildActivity(InformationFeedbackActivity.class).setup();
      // The second screen starts while the app is already in the foreground, so it shows no
      // warning.
      assertNull(ShadowToast.getTextOfLatestToast());
      first.pause().stop();
      second.pause().stop();
      // After both screens stop, the app is in the background, so starting again warns about the
      // missing network.
      second.start();
      assertEquals(second.get().getString(R.string.network_access_error_warning), ShadowToast.getTextOfLatestToast());
   }
}
