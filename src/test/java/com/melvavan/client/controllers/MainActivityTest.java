/*
 * Robolectric tests drive the main screen against a stub server with seeded users and salons. A
 * guest sees system recommended salons and opens one; a user who logs in through the menu sees
 * joined salons instead, and logging out from the popup brings the guest list back. A logged-in
 * user sees a new-reminder item until the recommendation list is opened, and the menu and popup
 * entries open their screens. The shared rows() helper reads salon titles from the list in the
 * main container so the tests can wait for a list to change.
 */
package com.melvavan.client.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavan.client.R;
import com.melvavan.client.ServerTestBase;
import com.melvavan.client.models.ProfileManager;
import com.melvavan.client.models.RecommendationManager;
import com.melvavan.client.models.protocols.LoginInfoHelper;
import com.melvavan.client.views.ConfirmDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends ServerTestBase {

   /** The salon names that the list in the main screen's container shows. */
   static List<String> rows(Activity main) {
      // Looking inside the container reaches the list of whichever fragment it currently holds.
      ListView list = (ListView) main.findViewById(R.id.container).findViewById(R.id.list_view);
      List<String> names = new ArrayList<>();
      ListAdapter adapter = list.getAdapter();
      // Building each row with no recycled view reads every adapter entry, not only rows laid out
      // on screen.
      for (int i = 0; i < adapter.getCount(); i++)
         names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.salon_title)).getText().toString());
      return names;
   }

   @Test
   public void guestSeesSystemRecommendationsAndOpensOne() {
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      assertEquals(main.getString(R.string.main_activity_title_for_guest), main.getTitle().toString());
      waitFor("recommendations", () -> rows(main).contains("Cardiology Club"));

      ListView list = (ListView) main.findViewById(R.id.list_view);
      int row = rows(main).indexOf("Cardiology Club");
      // The tap target is the row's frame, not the whole row.
      list.getAdapter().getView(row, null, list).findViewById(R.id.salon_frame).performClick();
      Intent salon = shadowOf(main).getNextStartedActivity();
      assertEquals(SalonSessionsActivity.class.getName(), salon.getComponent().getClassName());
      assertEquals("2", salon.getStringExtra("salon_id"));
      // The default is true, so false must come from the extra itself.
      assertFalse(salon.getBooleanExtra("owned_salon", true));
   }

   @Test
   public void loginShowsJoinedSalonsAndLogoutReturnsToGuest() {
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
      MainActivity main = controller.get();
      Menu menu = shadowOf(main).getOptionsMenu();
      // The login button sits in the menu item's action view.
      menu.findItem(R.id.login_layout).getActionView().findViewById(R.id.login_button).performClick();
      Intent loginIntent = shadowOf(main).getNextStartedActivity();
      LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
      ((EditText) login.findViewById(R.id.account_view)).setText("alice@example.com");
      ((EditText) login.findViewById(R.id.passwordView)).setText("alice123");
      login.findViewById(R.id.sign_in_button).performClick();
      waitFor("login", login::isFinishing);

      // Delivering the intent the login screen started lets the main screen refresh for the new
      // user.
      controller.newIntent(shadowOf(login).getNextStartedActivity());
      assertEquals(main.getString(R.string.main_activity_tile_for_logined_user), main.getTitle().toString());
      waitFor("joined salons", () -> rows(main).contains("Radiology Round"));
      // The guest recommendations are replaced, not added to.
      assertFalse(rows(main).contains("Cardiology Club"));

      assertTrue(main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.more)));
      ListView popup = main.getPoput().getListView();
      // Entry 3 of the popup asks to log out.
      popup.performItemClick(null, 3, 3);
      ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
      assertEquals(main.getString(R.string.confirm_logout_msg),
              ((TextView) confirm.findViewById(R.id.message_label)).getText().toString());
      confirm.findViewById(R.id.ok_button).performClick();
      assertFalse(LoginInfoHelper.isLogined());
      assertEquals(main.getString(R.string.main_activity_title_for_guest), main.getTitle().toString());
      waitFor("recommendations", () -> rows(main).contains("Cardiology Club"));
      // Logout also swaps the container back to the system recommendation list.
      assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof SystemRecommendationListFragment);
   }

   @Test
   public void remindShowsNewUntilSeenAndMenusOpenTheirScreens() {
      // Logging in before the screen is built makes it start as Alice.
      login("alice@example.com", "alice123");
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      // Bob recommended his salon 2 to Alice; the guest list also holds her salon 1
      waitFor("Alice's recommendations", () -> {
         List<String> ids = new ArrayList<>();
         RecommendationManager.getInstance().getSalonInfos().forEach(x -> ids.add(x.salonID));
         return ids.contains("2") && !ids.contains("1");
      });
      Menu menu = shadowOf(main).getOptionsMenu();
      // With unseen recommendations the new-reminder item shows in place of the plain one.
      assertTrue(menu.findItem(R.id.new_remind).isVisible());
      assertFalse(menu.findItem(R.id.remind).isVisible());

      main.onOptionsItemSelected(menu.findItem(R.id.new_remind));
      assertEquals(RecommendationListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
      // Running the queued main-thread work lets the menu refresh after the list screen is opened.
      shadowOf(Looper.getMainLooper()).idle();
      menu = shadowOf(main).getOptionsMenu();
      assertFalse(menu.findItem(R.id.new_remind).isVisible());
      assertTrue(menu.findItem(R.id.remind).isVisible());

      main.onOptionsItemSelected(menu.findItem(R.id.create_salon));
      assertEquals(CreateSalonActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

      waitFor("Alice's profile", () -> ProfileManager.getInstance().getUserProfile() != null
              && "Alice$$Moreau".equals(ProfileManager.getInstance().getUserProfile().realName));
      main.onOptionsItemSelected(menu.findItem(R.id.more));
      ListView popup = main.getPoput().getListView();
      // The popup's first row is the profile header.
      View header = popup.getAdapter().getView(0, null, popup);
      assertEquals("Alice Moreau", ((TextView) header.findViewById(R.id.real_name_view)).getText().toString());
      assertEquals("alice@example.com", ((TextView) header.findViewById(R.id.email_or_phone_view)).getText().toString());
      // Entry 2 opens feedback, as in the feedback test.
      popup.performItemClick(null, 2, 2);
      assertEquals(InformationFeedbackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
   }
}
