/*
 * Drives the sessions screen of a salon against the stub server. The tests cover the tag filter
 * popup, pull-to-refresh, likes, changing a session's tag through a dialog and what a guest is
 * offered. Data is created through the base helpers or written straight into the shared store
 * under its monitor. Changes made directly in the store reach a screen only after a pull, a push
 * or a rebuild of the screen. Two helpers wait for the tag popup and the tag dialog, which the
 * screens fill from responses that arrive after the click.
 */
package com.melvavan.client.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.melvavan.client.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class SalonSessionsTest extends SalonTestBase {

   @Test
   public void listFiltersByTagAndRefreshesOnPull() {
      signUp("Owner", unique("owner"));
      String salon = newSalon("Filter salon");
      int tag = newTag(salon, "Lungs");
      String tagged = newSession(salon, "Tagged case", tag);
      newSession(salon, "Plain case", -1);

      SalonSessionsActivity screen = open(salon, "Filter salon", true);
      ListView list = (ListView) screen.findViewById(R.id.list_view);
      // Sessions are listed newest first, so the earlier tagged case is row 1.
      waitFor("sessions", () -> list.getAdapter().getCount() == 2);
      View spinner = view(screen, R.id.tag_filter_spinner);
      // Before any choice, the filter spinner shows the salon's title; once a tag is chosen, it
      // shows that tag.
      assertEquals("Filter salon", text(spinner, R.id.salon_title));
      assertEquals("Lungs", text(row(list, 1), R.id.tag_label));

      // The popup has two fixed rows ahead of the tags: row 0 clears the filter and row 1 leaves
      // only the untagged case, so the single tag is row 2.
      openTagFilter(screen, 1);
      // a tag row on a view that a fixed row used shows its count
      ListView tags = screen.getPoput().getListView();
      // row(tags, 0) builds a fresh view of fixed row 0, which is handed in as the recycled view
      // for tag row 2.
      assertEquals(View.VISIBLE, tags.getAdapter().getView(2, row(tags, 0), tags).findViewById(R.id.session_count_label).getVisibility());
      popupItem(screen, 2);
      assertEquals(1, list.getAdapter().getCount());
      assertEquals("Tagged case", text(row(list, 0), R.id.session_name_label));
      assertEquals("Lungs", text(view(screen, R.id.tag_filter_spinner), R.id.tag_label));
      view(screen, R.id.tag_filter_spinner).performClick();
      popupItem(screen, 1);
      assertEquals("Plain case", text(row(list, 0), R.id.session_name_label));
      view(screen, R.id.tag_filter_spinner).performClick();
      popupItem(screen, 0);

      synchronized (server.store()) {
         // The rename goes straight into the store, so the list shows it only after the pull
         // below.
         server.store().sessions.get(Integer.parseInt(tagged)).title = "Renamed case";
      }
      pull((View) list.getParent());
      waitFor("pulled list", () -> text(row(list, 1), R.id.session_name_label).equals("Renamed case"));

      // the chosen tag is gone at the next refresh: the filter falls back to all tags
      view(screen, R.id.tag_filter_spinner).performClick();
      popupItem(screen, 2);
      synchronized (server.store()) {
         salon(salon).tags.clear();
      }
      PullToRefreshLayout layout = (PullToRefreshLayout) list.getParent();
      // The tags are cleared while Lungs is the chosen filter. The popup is opened and awaited
      // until it shows no tags, which means the refreshed tag list has arrived. The refresh is
      // then awaited and a second pull follows, after which the spinner is expected to show all
      // tags again and both sessions.
      pull(layout);
      openTagFilter(screen, 0);
      screen.getPoput().dismiss();
      waitFor("pulled", () -> !layout.isRefreshing());
      pull(layout);
      waitFor("menu rebuilt", () -> !layout.isRefreshing()
            && text(view(screen, R.id.tag_filter_spinner), R.id.tag_label).equals(screen.getString(R.string.all_tags)));
      assertEquals(2, list.getAdapter().getCount());
   }

   @Test
   public void likeJoinsFirstAndTagChangesFollowRights() {
      String owner = unique("owner");
      signUp("Owner", owner);
      String salon = newSalon("Like salon");
      int tag = newTag(salon, "Heart");
      String ownerCase = newSession(salon, "Owner case", -1);

      int visitor = signUp("Visitor", unique("visitor"));
      SalonSessionsActivity screen = open(salon, "Like salon", false);
      ListView list = (ListView) screen.findViewById(R.id.list_view);
      waitFor("sessions", () -> list.getAdapter().getCount() == 1);
      // The visitor neither owns the salon nor wrote this case, so tapping its tag only toasts a
      // refusal.
      row(list, 0).findViewById(R.id.tag_label).performClick();
      assertEquals(screen.getString(R.string.not_auth_to_change_tag_prompt), ShadowToast.getTextOfLatestToast());
      // Liking makes the visitor a member of the salon, as the store check below confirms, and the
      // like count label reads "1".
      row(list, 0).findViewById(R.id.like_button).performClick();
      waitFor("like", () -> text(row(list, 0), R.id.like_button).equals("1"));
      synchronized (server.store()) {
         assertTrue(salon(salon).members.contains(visitor));
      }

      // the visitor's own session comes in through the push, then its tag is locked meanwhile
      newSession(salon, "Visitor case", tag);
      // No pull happens here; the new session is awaited until it appears in the open list.
      waitFor("pushed session", () -> list.getAdapter().getCount() == 2);
      synchronized (server.store()) {
         salon(salon).tags.get(0).locked = true;
      }
      // Row 0 is now the visitor's own, newer session, so the tag dialog opens. The tag was locked
      // in the store after the session was listed, so picking row 1 is refused with the locked-tag
      // toast.
      row(list, 0).findViewById(R.id.tag_label).performClick();
      chooseTag(1);
      waitFor("refusal", () -> screen.getString(R.string.error_tag_is_locked).equals(ShadowToast.getTextOfLatestToast()));

      // the owner may use a locked tag, in the dialog as it comes back after a rotation
      login(owner, PASSWORD);
      ActivityController<SalonSessionsActivity> controller = Robolectric.buildActivity(SalonSessionsActivity.class,
            new Intent().putExtra("salon_id", salon).putExtra("salon_name", "Like salon").putExtra("owned_salon", true)).setup();
      SalonSessionsActivity ownerScreen = controller.get();
      ListView ownerList = (ListView) ownerScreen.findViewById(R.id.list_view);
      waitFor("sessions", () -> ownerList.getAdapter().getCount() == 2);
      // The filter popup is awaited until it lists the salon's one tag and is then dismissed, so
      // the tags are loaded before the tag dialog is opened.
      openTagFilter(ownerScreen, 1);
      ownerScreen.getPoput().dismiss();
      assertEquals("Owner case", text(row(ownerList, 1), R.id.session_name_label));
      row(ownerList, 1).findViewById(R.id.tag_label).performClick();
      // The dialog is opened before recreate and picked after it, so the choice goes to the dialog
      // the rebuilt screen shows.
      controller.recreate();
      ListView rotatedList = (ListView) controller.get().findViewById(R.id.list_view);
      chooseTag(0);
      waitFor("tagged", () -> rotatedList.getAdapter().getCount() == 2 && text(row(rotatedList, 1), R.id.tag_label).equals("Heart"));

      // a like refused after the owner has left the screen is dropped
      View like = row(rotatedList, 1).findViewById(R.id.like_button);
      synchronized (server.store()) {
         server.store().sessions.remove(Integer.parseInt(ownerCase));
      }
      like.performClick();
      waitFor("like sent", like::isSelected);
      // The screen that sent the like is torn down. A newly opened screen must then load normally
      // and list the one remaining session.
      controller.pause().stop().destroy();
      ListView reopened = (ListView) open(salon, "Like salon", true).findViewById(R.id.list_view);
      waitFor("reopened", () -> reopened.getAdapter().getCount() == 1);
   }

   /** Opens the tag filter once the salon's tags, which come by a request of their own, are there. */
   private static void openTagFilter(SalonSessionsActivity screen, int tags) {
      view(screen, R.id.tag_filter_spinner).performClick();
      // Waits until the popup holds its two fixed rows plus the expected number of tags.
      waitFor("tags", () -> screen.getPoput().getListView().getAdapter().getCount() == tags + 2);
   }

   /** Picks a row of the change-tag dialog and confirms it. */
   private static void chooseTag(int index) {
      waitFor("tag dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      // The item click passes no view and uses the index as both position and id; only then is the
      // positive button pressed.
      dialog.getListView().performItemClick(null, index, index);
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
   }

   @Test
   public void guestIsAskedToLogInAndSeesNoTagManagement() {
      // No user signs up in this test; salon "1" is expected to already hold sessions in the
      // store.
      SalonSessionsActivity screen = open("1", "Radiology Round", false);
      ListView list = (ListView) screen.findViewById(R.id.list_view);
      waitFor("sessions", () -> list.getAdapter().getCount() > 0);
      row(list, 0).findViewById(R.id.like_button).performClick();
      assertEquals(screen.getString(R.string.create_session_not_logined_prompt), confirm());
      view(screen, R.id.show_more_button).performClick();
      // The guest's more popup has three rows, and row 1 is the recommend entry used in
      // RecommendTest.
      assertEquals(3, screen.getPoput().getListView().getAdapter().getCount());
      popupItem(screen, 1);
      assertEquals(screen.getString(R.string.create_session_not_logined_prompt), confirm());
      // Confirming the prompt starts the login screen, and the sessions screen stays open under
      // it.
      assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
      assertFalse(screen.isFinishing());
   }
}
