/*
 * A Robolectric test opens the feedback screen from the main screen's popup as a logged-in user
 * and checks what reaches the stub server. An empty send must leave the screen open, show no new
 * dialog and store nothing; a real message must close the screen, dismiss its dialog, thank the
 * user and be stored.
 */
package com.melvavan.client.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.melvavan.client.R;
import com.melvavan.client.ServerTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class InformationFeedbackTest extends ServerTestBase {

   /**
    * True when the store holds feedback with this text from user number 1001, read under the
    * store's lock.
    */
   private static boolean stored(String msg) {
      synchronized (server.store()) {
         for (JSONObject f : server.store().feedback)
            if (f.optString("msg").equals(msg) && f.optInt("drno") == 1001)
               return true;
      }
      return false;
   }

   @Test
   public void feedbackFromTheMorePopupReachesTheServerAndEmptyTextIsNotSent() {
      login("alice@example.com", "alice123");
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      main.onOptionsItemSelected(new RoboMenuItem(R.id.more));
      // Entry 2 of the popup opens feedback.
      main.getPoput().performItemClick(2);
      Intent intent = shadowOf(main).getNextStartedActivity();
      assertEquals(InformationFeedbackActivity.class.getName(), intent.getComponent().getClassName());
      InformationFeedbackActivity activity = Robolectric.buildActivity(InformationFeedbackActivity.class, intent).setup().get();

      // Empty text sends nothing
      android.app.Dialog dialog = ShadowDialog.getLatestDialog();
      // The feedback count before the empty send.
      int before;
      synchronized (server.store()) {
         before = server.store().feedback.size();
      }
      activity.findViewById(R.id.send_button).performClick();
      waitFor("nothing", () -> true);
      assertFalse(activity.isFinishing());
      // The same dialog is still the latest, so the empty send opened no new one.
      assertSame(dialog, ShadowDialog.getLatestDialog());
      synchronized (server.store()) {
         assertEquals(before, server.store().feedback.size());
      }

      // The time makes the text unique, so stored() can't match earlier feedback.
      String msg = "The viewer is slow " + System.nanoTime();
      ((EditText) activity.findViewById(R.id.information_edit_text)).setText(msg);
      activity.findViewById(R.id.send_button).performClick();
      waitFor("feedback sent", activity::isFinishing);
      // The screen's dialog is dismissed once the send completes.
      assertFalse(ShadowDialog.getLatestDialog().isShowing());
      assertTrue(stored(msg));
      assertEquals(activity.getString(R.string.thanks_message), ShadowToast.getTextOfLatestToast());
   }
}
