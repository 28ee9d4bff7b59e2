/*
 * Exercises recommending a salon against the stub server. One test recommends from the sessions
 * screen, first by SMS and then by e-mail, and checks each input error, the outgoing intent and
 * the stored recommendations. The other sends a recommendation with RecommendSalonTask and follows
 * it as the recipient from the main menu to a join. Each signUp logs in the user it creates, so
 * the order of the signUps decides who acts.
 */
package com.melvavan.client.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.RecommendSalonTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

public class RecommendTest extends SalonTestBase {

   /**
    * Parses the salon id and looks for a stored recommendation of that salon to that user, holding
    * the store's monitor as every test here does before touching the store.
    */
   private static boolean recommended(String salon, int to) {
      synchronized (server.store()) {
         return server.store().recommendations.stream().anyMatch(r -> r.salon == Integer.parseInt(salon) && r.to == to);
      }
   }

   private static String contactNumber;

   /** The phone's contacts: one, with contactNumber. */
   public static class Contacts extends Gallery {
      /**
       * Ignores the uri, selection and order, so every contacts query gets this same single row,
       * filled as name then number.
       */
      public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
         MatrixCursor cursor = new MatrixCursor(columns);
         cursor.addRow(new Object[] {"Dora", contactNumber});
         return cursor;
      }
   }

   @Test
   public void recommendByPhoneAndByEmail() {
      // The remainder is below 10^8, so adding 10^8 gives nine digits led by 1, and dropping that
      // 1 leaves eight zero-padded digits: a remainder of 4321 gives 100004321, then "00004321",
      // so mobile is "13900004321".
      String mobile = "139" + (System.nanoTime() % 100000000L + 100000000L + "").substring(1);
      int byPhone = signUp("Phone", "86" + mobile);
      // With that example the contact is "+86 138-00004321" and its account is the digits alone,
      // "8613800004321", a different user from byPhone's "8613900004321".
      contactNumber = "+86 138-" + mobile.substring(3);
      int byContact = signUp("Dora", contactNumber.replaceAll("\\D", ""));
      Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
      String email = unique("mail");
      int byMail = signUp("Mail", email);
      // Signed up last, so the recommender is the one logged in when the screens run.
      signUp("Recommender", unique("recommender"));
      String salon = newSalon("Shared salon");

      SalonSessionsActivity sessions = open(salon, "Shared salon", true);
      view(sessions, R.id.show_more_button).performClick();
      popupItem(sessions, 1);
      waitFor("recommend screen", () -> shadowOf(sessions).peekNextStartedActivity() != null);
      RecommendSalonActivity phone = next(sessions, RecommendSalonActivity.class);
      view(phone, R.id.done_button).performClick();
      assertEquals(phone.getString(R.string.remind_select_number), ShadowToast.getTextOfLatestToast());
      EditText number = (EditText) phone.findViewById(R.id.phone_number_editor);
      number.setText("12345");
      view(phone, R.id.done_button).performClick();
      assertEquals(phone.getString(R.string.error_phone_number_format), number.getError());
      number.setText(mobile);
      ListView contacts = (ListView) phone.findViewById(R.id.contact_list_view);
      assertEquals("Dora  " + contactNumber, text(row(contacts, 0), R.id.contact_name_view));
      contacts.performItemClick(row(contacts, 0), 0, 0);
      view(phone, R.id.done_button).performClick();
      waitFor("SMS", phone::isFinishing);
      Intent sms = shadowOf(phone).getNextStartedActivity();
      assertEquals(Intent.ACTION_SENDTO, sms.getAction());
      // The contact's number comes first, stripped of its space and dash but keeping its plus,
      // then the typed number, with a semicolon between them.
      assertEquals("smsto:+86138" + mobile.substring(3) + ";" + mobile, sms.getDataString());
      assertTrue(sms.getStringExtra("sms_body").contains("Shared salon"));
      waitFor("recommendations by phone", () -> recommended(salon, byPhone) && recommended(salon, byContact));

      // A fresh screen built from the same intent tests the e-mail tab, tab 1, because the first
      // screen has finished.
      RecommendSalonActivity mail = Robolectric.buildActivity(RecommendSalonActivity.class, phone.getIntent()).setup().get();
      ((TabHost) mail.findViewById(R.id.tabHost)).setCurrentTab(1);
      EditText address = (EditText) mail.findViewById(R.id.email_editor);
      view(mail, R.id.done_button).performClick();
      assertEquals(mail.getString(R.string.error_field_required), address.getError());
      address.setText("not-an-address");
      view(mail, R.id.done_button).performClick();
      assertEquals(mail.getString(R.string.error_invalid_email), address.getError());
      address.setText(email);
      view(mail, R.id.done_button).performClick();
      waitFor("mail", mail::isFinishing);
      Intent sent = shadowOf(mail).getNextStartedActivity();
      assertEquals("mailto:" + email, sent.getDataString());
      assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Shared salon"));
      waitFor("recommendation by mail", () -> recommended(salon, byMail));
   }

   @Test
   public void recommendationsOpenAndJoin() {
      String friend = unique("friend");
      int me = signUp("Friend", friend);
      signUp("Sender", unique("sender"));
      String salon = newSalon("Recommended salon");
      // A one-element array lets the anonymous handler set a flag that the lambda polls. onFailure
      // leaves it false, so a failed send never satisfies the wait.
      final boolean[] sent = new boolean[1];
      new RecommendSalonTask().execute(Integer.parseInt(salon), Collections.singletonList(me), new RecommendSalonTask.ResponseHandler() {
         public void onSuccess(List<Integer> alreadyInList) { sent[0] = true; }
         public void onFailure() { }
      });
      waitFor("recommendation", () -> sent[0]);

      // The recipient logs in again, since the sender's signUp switched the logged-in user.
      login(friend, PASSWORD);
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      main.onOptionsItemSelected(new RoboMenuItem(R.id.remind));
      Intent started = shadowOf(main).getNextStartedActivity();
      RecommendationListActivity recommendations = Robolectric.buildActivity(RecommendationListActivity.class, started).setup().get();
      ListView list = (ListView) recommendations.findViewById(R.id.list_view);
      waitFor("recommendations", () -> list.getAdapter().getCount() == 1);
      assertEquals("Recommended salon", text(row(list, 0), R.id.salon_title));
      assertEquals("SenderTest", text(row(list, 0), R.id.recommender_label));
      row(list, 0).findViewById(R.id.salon_frame).performClick();
      assertEquals(salon, shadowOf(recommendations).getNextStartedActivity().getStringExtra("salon_id"));

      row(list, 0).findViewById(R.id.join_button).performClick();
      waitFor("joined, list emptied", recommendations::isFinishing);
      assertEquals(RecommendationListActivity.RESULT_JOINED_SALON, shadowOf(recommendations).getResultCode());
      synchronized (server.store()) {
         assertTrue(salon(salon).members.contains(me));
      }
      // Feeding the list screen's result back to main with the intent that started it makes main
      // reload its joined salons.
      shadowOf(main).receiveResult(started, shadowOf(recommendations).getResultCode(), null);
      ListView joined = (ListView) main.findViewById(R.id.list_view);
      waitFor("joined salons", () -> joined.getAdapter().getCount() == 1);
      assertEquals("Recommended salon", text(row(joined, 0), R.id.salon_title));
   }
}
