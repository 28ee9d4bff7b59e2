/*
 * Covers the salon list on the main screen, creating a salon, and the salon information screen,
 * all against the stub server's shared store. Each test signs up fresh users, so the salons they
 * see are only the ones made in that test. Screens are built from the intents their callers
 * started. Results are handed back by hand with receiveResult, which is how the main and
 * information screens are made to reload. Store fields are read and written under the store's
 * monitor, and logos are chosen through the base class's fake gallery.
 */
package com.melvavan.client.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.melvavan.client.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class SalonsTest extends SalonTestBase {

   @Test
   public void joinedSalonsRefreshOnPullAndOpen() {
      signUp("Member", unique("member"));
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      ListView list = (ListView) main.findViewById(R.id.list_view);
      // The first load is awaited until refreshing stops, so the empty count means the load really
      // returned no salons rather than that it had not finished.
      waitFor("first load", () -> !((PullToRefreshLayout) list.getParent()).isRefreshing());
      assertEquals(0, list.getAdapter().getCount());

      // The salon is created behind the open screen, so the pull is what brings it into the list.
      String salon = newSalon("Pulled salon");
      pull((View) list.getParent());
      waitFor("pulled list", () -> list.getAdapter().getCount() == 1);
      assertEquals("Pulled salon", text(row(list, 0), R.id.salon_title));
      row(list, 0).findViewById(R.id.salon_frame).performClick();
      Intent open = shadowOf(main).getNextStartedActivity();
      assertEquals(salon, open.getStringExtra("salon_id"));
      // The signed-up member created this salon, so the sessions screen is opened as owned.
      assertTrue(open.getBooleanExtra("owned_salon", false));
   }

   @Test
   public void createSalonWithLogoNeedsAName() throws Exception {
      int me = signUp("Creator", unique("creator"));
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      main.onOptionsItemSelected(new RoboMenuItem(R.id.create_salon));
      Intent started = shadowOf(main).getNextStartedActivity();
      CreateSalonActivity create = Robolectric.buildActivity(CreateSalonActivity.class, started).setup().get();
      EditText name = (EditText) create.findViewById(R.id.salon_name_edit_text);
      // A name of blanks counts as empty, and done only sets an error on the field.
      name.setText("  ");
      view(create, R.id.done_button).performClick();
      assertEquals(create.getString(R.string.error_field_required), name.getError());

      // A cloud uri has no row in its provider and so names no file, which makes the pick fail
      // with a toast. A real picture is then picked and cropped.
      pick(create, create.findViewById(R.id.salon_logo), "content://cloud/photo");
      assertEquals(create.getString(R.string.select_file_failed_prompt), ShadowToast.getTextOfLatestToast());
      pickPicture(create, create.findViewById(R.id.salon_logo));
      name.setText("Created salon");
      ((EditText) create.findViewById(R.id.salon_description_edit_text)).setText("Hand cases");
      view(create, R.id.done_button).performClick();
      // Done creates the salon on the server before the sessions screen is started, so the start
      // is polled.
      waitFor("new salon", () -> shadowOf(create).peekNextStartedActivity() != null);
      Intent open = shadowOf(create).getNextStartedActivity();
      assertEquals(SalonSessionsActivity.class.getName(), open.getComponent().getClassName());
      assertTrue(open.getBooleanExtra("owned_salon", false));
      synchronized (server.store()) {
         Store.Salon s = salon(open.getStringExtra("salon_id"));
         assertEquals("Created salon", s.name);
         assertEquals("Hand cases", s.desc);
         assertEquals(me, s.creator);
         // The logo chosen above was uploaded, and the salon's logoFid names a file in the store.
         assertTrue(server.store().files.containsKey(s.logoFid));
      }

      // back from the new salon, the main screen lists it
      shadowOf(create).receiveResult(open, Activity.RESULT_CANCELED, null);
      assertTrue(create.isFinishing());
      // The create screen finishes when the new salon's screen returns. Feeding its result to main
      // with the starting intent makes main reload its joined salons.
      shadowOf(main).receiveResult(started, shadowOf(create).getResultCode(), null);
      ListView list = (ListView) main.findViewById(R.id.list_view);
      waitFor("joined salons", () -> list.getAdapter().getCount() == 1);
      assertEquals("Created salon", text(row(list, 0), R.id.salon_title));
   }

   /** The salon information screen as the sessions screen's "more" popup opens it. */
   private static SalonInformationActivity information(String salon, boolean owned) {
      // The salon's name is left empty here because the information screen loads its own title,
      // which the test checks against the server's data.
      SalonSessionsActivity sessions = open(salon, "", owned);
      view(sessions, R.id.show_more_button).performClick();
      // Row 0 of the more popup opens the information screen.
      popupItem(sessions, 0);
      return next(sessions, SalonInformationActivity.class);
   }

   @Test
   public void informationShowsMembersAndAMemberLeaves() {
      signUp("Host", unique("host"));
      String salon = newSalon("Info salon");
      // The guest signs up after the host, so the guest is the logged-in user who joins and later
      // leaves.
      int member = signUp("Guest", unique("guest"));
      final boolean[] joined = new boolean[1];
      JoinSalonHelper.joinSalonAndDo(salon, new JoinSalonHelper.JoinedSalonListener() {
         public void onJoined() { joined[0] = true; }
         public void onFailed() { }
      });
      waitFor("join", () -> joined[0]);

      SalonInformationActivity info = information(salon, false);
      ListView members = (ListView) info.findViewById(R.id.member_list);
      // the information and the member list come by two requests, in either order
      waitFor("members and menu", () -> members.getAdapter() != null && members.getAdapter().getCount() == 2
            && view(info, R.id.show_more_button) != null);
      assertEquals("Info salon", info.getTitle().toString());
      assertEquals("About Info salon", text(info.findViewById(R.id.fragment), R.id.salon_description));
      assertEquals("(2)", text(info.findViewById(R.id.fragment), R.id.member_count));
      // The host is listed first among the two members.
      assertEquals("HostTest", text(row(members, 0), R.id.member_name));
      // The edit button is gone for a member who does not own the salon.
      assertEquals(View.GONE, view(info, R.id.edit_salon_button).getVisibility());
      synchronized (server.store()) {
         salon(salon).desc = "Pulled about";
      }
      // The description is changed in the store, and only the pull on the fragment shows it.
      pull(info.findViewById(R.id.fragment));
      waitFor("pulled information", () -> text(info.findViewById(R.id.fragment), R.id.salon_description).equals("Pulled about"));

      view(info, R.id.show_more_button).performClick();
      // For a member, row 0 of the more popup is leaving. The confirmation is accepted, and the
      // success toast is awaited.
      popupItem(info, 0);
      assertEquals(info.getString(R.string.ask_log_out_salon), confirm());
      waitFor("leaving", () -> info.getString(R.string.log_out_salon_success).equals(ShadowToast.getTextOfLatestToast()));
      synchronized (server.store()) {
         assertTrue(!salon(salon).members.contains(member));
      }
      // After leaving, the screen no longer has a more button at all.
      assertNull(view(info, R.id.show_more_button));
   }

   @Test
   public void ownerEditsDescriptionAndLogo() throws Exception {
      signUp("Editor", unique("editor"));
      String salon = newSalon("Edited salon");
      SalonInformationActivity info = information(salon, true);
      // For the owner, the edit button is shown and the more button is hidden. The wait covers the
      // menu arriving after the information request.
      waitFor("owner menu", () -> view(info, R.id.edit_salon_button) != null
            && view(info, R.id.edit_salon_button).getVisibility() == View.VISIBLE);
      assertEquals(View.GONE, view(info, R.id.show_more_button).getVisibility());
      view(info, R.id.edit_salon_button).performClick();
      Intent started = shadowOf(info).getNextStartedActivity();
      ActivityController<EditSalonInformationActivity> editing = Robolectric.buildActivity(EditSalonInformationActivity.class, started).setup();
      EditText desc = (EditText) editing.get().findViewById(R.id.salon_description);
      assertEquals("About Edited salon", desc.getText().toString());

      desc.setText("Now about hands");
      // The failed cloud pick leaves the edit screen usable for the real picture picked next.
      pick(editing.get(), editing.get().findViewById(R.id.salon_logo), "content://cloud/photo");
      assertEquals(info.getString(R.string.select_file_failed_prompt), ShadowToast.getTextOfLatestToast());
      pickPicture(editing.get(), editing.get().findViewById(R.id.salon_logo));
      // both edits outlast a rotation
      EditSalonInformationActivity edit = editing.recreate().get();
      view(edit, R.id.done_button).performClick();
      waitFor("saved", edit::isFinishing);
      synchronized (server.store()) {
         assertEquals("Now about hands", salon(salon).desc);
         assertTrue(salon(salon).logoFid > 0);
      }
      // Handing the edit screen's result and intent to the information screen is what updates its
      // description and toasts success.
      shadowOf(info).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
      assertEquals("Now about hands", text(info.findViewById(R.id.fragment), R.id.salon_description));
      assertEquals(info.getString(R.string.salon_info_update_success), ShadowToast.getTextOfLatestToast());
   }
}
