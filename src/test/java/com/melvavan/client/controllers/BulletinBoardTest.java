/*
 * Robolectric tests drive the bulletin board screens against a stub server whose store the tests
 * read and change directly. One test has a salon owner create, edit and delete a bulletin,
 * checking the form's required-field errors and the stored title after each step. The other seeds
 * a bulletin into the store and checks that a second user sees the reminder, can read but not
 * create or edit, and loses the reminder once the sessions screen pauses and resumes. Each store
 * access holds the store's lock, since the server uses the same store.
 */
package com.melvavan.client.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.melvavan.client.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.Store;

public class BulletinBoardTest extends SalonTestBase {

   /**
    * Gives the title of the salon's first stored bulletin, or null when it has none, which is how
    * the delete step confirms removal.
    */
   private static String bulletinTitle(String salon) {
      synchronized (server.store()) {
         return salon(salon).bulletins.isEmpty() ? null : salon(salon).bulletins.get(0).title;
      }
   }

   @Test
   public void ownerCreatesEditsAndDeletesBulletins() {
      // A unique account makes this user the owner of the salon created next.
      signUp("Writer", unique("writer"));
      String salon = newSalon("Board salon");
      SalonSessionsActivity sessions = open(salon, "Board salon", true);
      view(sessions, R.id.show_more_button).performClick();
      // The third entry of the sessions screen's popup opens the board.
      popupItem(sessions, 2);
      BulletinBoardActivity board = next(sessions, BulletinBoardActivity.class);
      assertTrue(shadowOf(board).getOptionsMenu().findItem(R.id.create_bulletin).isVisible());

      board.onOptionsItemSelected(new RoboMenuItem(R.id.create_bulletin));
      Intent createIntent = shadowOf(board).getNextStartedActivity();
      // Robolectric only records the start, so the create screen is built from the captured
      // intent.
      CreateBulletinActivity create = Robolectric.buildActivity(CreateBulletinActivity.class, createIntent).setup().get();
      EditText title = (EditText) create.findViewById(R.id.bulletin_title_text_view);
      EditText content = (EditText) create.findViewById(R.id.bulletin_content_text_view);
      assertTrue(title.getText().toString().startsWith(create.getString(R.string.default_bulletin_title_prefix)));
      // With content still empty, Done is refused and marks the content field, not the prefilled
      // title.
      view(create, R.id.done_button).performClick();
      assertEquals(create.getString(R.string.error_field_required), content.getError());
      content.setText("Bring your films on Monday.");
      view(create, R.id.done_button).performClick();
      // Finishing marks the end of the save round trip.
      waitFor("created", create::isFinishing);
      // The prefilled default title was kept and stored as is.
      assertEquals(title.getText().toString(), bulletinTitle(salon));
      // The result is handed back to the board by hand so that it reloads its list.
      shadowOf(board).receiveResult(createIntent, shadowOf(create).getResultCode(), null);
      ListView list = (ListView) board.findViewById(R.id.list_view);
      waitFor("board", () -> list.getAdapter().getCount() == 1);
      assertTrue(text(row(list, 0), R.id.bulletin_content_text_view).endsWith("Bring your films on Monday."));

      row(list, 0).findViewById(R.id.show_bulletin_edit_button).performClick();
      // On a bulletin's edit popup, entry 0 edits and entry 1 deletes.
      popupItem(board, 0);
      Intent editIntent = shadowOf(board).getNextStartedActivity();
      EditBulletinActivity edit = Robolectric.buildActivity(EditBulletinActivity.class, editIntent).setup().get();
      EditText editTitle = (EditText) edit.findViewById(R.id.bulletin_title_text_view);
      // A lone space is refused like an empty title.
      editTitle.setText(" ");
      view(edit, R.id.done_button).performClick();
      assertEquals(edit.getString(R.string.error_field_required), editTitle.getError());
      editTitle.setText("Monday meeting");
      view(edit, R.id.done_button).performClick();
      waitFor("updated", edit::isFinishing);
      assertEquals("Monday meeting", bulletinTitle(salon));
      shadowOf(board).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
      waitFor("board", () -> text(row(list, 0), R.id.bulletin_title_text_view).equals("Monday meeting"));

      row(list, 0).findViewById(R.id.show_bulletin_edit_button).performClick();
      popupItem(board, 1);
      // confirm() returns the dialog's message; the deletion that follows shows it was accepted.
      assertEquals(board.getString(R.string.ask_delete_bulletin), confirm());
      waitFor("deleted", () -> list.getAdapter().getCount() == 0);
      assertEquals(null, bulletinTitle(salon));
   }

   @Test
   public void newBulletinIsRemindedAndOnlyReadByOthers() {
      // The new user's number is the poster and bulletin owner of the seeded bulletin.
      int owner = signUp("Poster", unique("poster"));
      String salon = newSalon("Reminder salon");
      Store.Bulletin posted = new Store.Bulletin();
      posted.drno = owner;
      posted.bid = owner;
      posted.title = "Holiday";
      posted.content = "No meeting this week.";
      // Times are stored in whole seconds.
      posted.created = posted.updated = System.currentTimeMillis() / 1000;
      synchronized (server.store()) {
         // posted from the owner's other device
         salon(salon).bulletins.add(posted);
      }
      // Signing up again switches the current user, so the salon is opened by someone who does not
      // own it.
      signUp("Reader", unique("reader"));
      // The controller is kept to pause and resume the screen later.
      ActivityController<SalonSessionsActivity> controller = Robolectric.buildActivity(SalonSessionsActivity.class,
            new Intent().putExtra("salon_id", salon).putExtra("salon_name", "Reminder salon")).setup();
      SalonSessionsActivity sessions = controller.get();
      waitFor("reminder", () -> view(sessions, R.id.bulletin_remind_button).getVisibility() == View.VISIBLE);
      view(sessions, R.id.bulletin_remind_button).performClick();
      BulletinBoardActivity board = next(sessions, BulletinBoardActivity.class);
      // Only the owner gets the create option.
      assertFalse(shadowOf(board).getOptionsMenu().findItem(R.id.create_bulletin).isVisible());
      ListView list = (ListView) board.findViewById(R.id.list_view);
      waitFor("board", () -> list.getAdapter().getCount() == 1);
      assertEquals("Holiday", text(row(list, 0), R.id.bulletin_title_text_view));
      assertEquals(View.GONE, row(list, 0).findViewById(R.id.show_bulletin_edit_button).getVisibility());

      // After the board was opened, a pause and resume rechecks bulletins and the reminder hides.
      controller.pause().resume();
      waitFor("reminder gone", () -> view(sessions, R.id.bulletin_remind_button).getVisibility() == View.GONE);
   }
}
