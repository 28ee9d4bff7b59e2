/*
 * Drives each account task the way a user does: it opens the real screens from the main screen,
 * types into fields, taps buttons, and checks both the screen's errors and the server's store.
 * Small helpers find views, read field errors, follow started intents and pick spinner rows. The
 * helpers startMain, openLogin, openSignUpEntry and openMore each build a fresh main screen and
 * keep its controller in main. finishSignUp and changePassword rely on that controller. Server
 * replies arrive on other threads, so the checks poll with waitFor and read the store only inside
 * a lock on it.
 */
package com.melvavan.client.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavan.client.R;
import com.melvavan.client.ServerTestBase;
import com.melvavan.client.models.protocols.BasicProfile;
import com.melvavan.client.models.protocols.LoginInfoHelper;
import com.melvavan.client.models.protocols.ProtocolTask;
import com.melvavan.client.models.protocols.SimpleSignupTask;
import com.melvavan.client.utils.ChecksumUtils;
import com.melvavan.client.views.ConfirmDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Store;

/**
 * The account jobs from the main screen through the real screens and tasks against the stand-in.
 */
public class AccountsTest extends ServerTestBase {

   /**
    * Set by startMain. finishSignUp and changePassword reach the current main screen through it,
    * so a main screen must be started before either runs.
    */
   private ActivityController<MainActivity> main;

   /**
    * Resolves a string resource, so the checks compare against the app's own texts rather than
    * literals.
    */
   private static String s(int id) {
      return RuntimeEnvironment.getApplication().getString(id);
   }

   /**
    * Sets the text straight on the view without key events, which is enough to trigger the
    * screens' validation on the next tap.
    */
   private static void type(Activity a, int id, String text) {
      ((TextView) a.findViewById(id)).setText(text);
   }

   private static void tap(Activity a, int id) {
      a.findViewById(id).performClick();
   }

   /**
    * Null when the field shows no error. Several waitFor conditions poll this, because server-side
    * refusals set the error asynchronously.
    */
   private static String error(Activity a, int id) {
      CharSequence error = ((TextView) a.findViewById(id)).getError();
      return error == null ? null : error.toString();
   }

   /** Builds the screen that {@code from} started, checking its class. */
   private static <T extends Activity> T next(Activity from, Class<T> type) {
      // getNextStartedActivity takes the intent off the shadow's queue, so each started screen can
      // be followed only once, and the next call sees the following intent or null.
      Intent intent = shadowOf(from).getNextStartedActivity();
      assertEquals(type.getName(), intent.getComponent().getClassName());
      // setup runs the new screen through create, start and resume with the intent it was started
      // with.
      return Robolectric.buildActivity(type, intent).setup().get();
   }

   /** Picks a row of a NoDefaultSpinner's popup, as a user's tap does. */
   private static void pick(BaseActivity a, int spinner, int row) {
      // The click opens the spinner's popup. BaseActivity exposes that popup through getPoput, and
      // the row's position doubles as its id.
      a.findViewById(spinner).performClick();
      a.getPoput().getListView().performItemClick(null, row, row);
   }

   /** The main screen as the app starts. */
   private MainActivity startMain() {
      // Kept in main so later steps can send the main screen a new intent or reach the activity.
      main = Robolectric.buildActivity(MainActivity.class).setup();
      return main.get();
   }

   /** The login screen, from a guest's main screen. */
   private LoginActivity openLogin() {
      MainActivity m = startMain();
      // The login button lives inside the action view of a menu item, not directly in the layout.
      shadowOf(m).getOptionsMenu().findItem(R.id.login_layout).getActionView().findViewById(R.id.login_button).performClick();
      return next(m, LoginActivity.class);
   }

   /** The sign-up choices, from the login screen's menu. */
   private SignUpEntryActivity openSignUpEntry() {
      LoginActivity login = openLogin();
      // The login screen's sign-up entry is the menu item with id 0.
      shadowOf(login).getOptionsMenu().performIdentifierAction(0, 0);
      return next(login, SignUpEntryActivity.class);
   }

   /** Taps the entry screen's button for the n-th way to sign up (e-mail, phone, SMS code). */
   private static void choose(SignUpEntryActivity entry, int n) {
      ((ViewGroup) ((ViewGroup) entry.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(n).performClick();
   }

   /** A row of the logged-in main screen's more popup. */
   private MainActivity openMore(int row) {
      MainActivity m = startMain();
      // Opening the more item fills the activity's popup, and the tap on a row follows from there.
      m.onOptionsItemSelected(shadowOf(m).getOptionsMenu().findItem(R.id.more));
      ListView popup = m.getPoput().getListView();
      popup.performItemClick(null, row, row);
      return m;
   }

   private static void done(Activity a) {
      // Done is a button inside the action view of the done_layout menu item.
      shadowOf(a).getOptionsMenu().findItem(R.id.done_layout).getActionView().findViewById(R.id.done_button).performClick();
   }

   /** Fills the profile of a sign-up with a country outside the first one's lists, then ends it. */
   private void finishSignUp(ProfileSettingActivity profile, String name) {
      // A first Done with empty fields must mark the first name as required and keep the screen
      // open.
      done(profile);
      assertEquals(s(R.string.error_field_required), error(profile, R.id.fname_edit_text));
      assertFalse(profile.isFinishing());
      type(profile, R.id.fname_edit_text, name);
      type(profile, R.id.lname_edit_text, "Tester");
      // The asserts below show which values these rows give: gender row 1 is stored as 2, and
      // country row 11 is stored as "France".
      pick(profile, R.id.gender_spinner, 1);
      pick(profile, R.id.country_spinner, 11);
      // Outside China the hospital is typed into a text field rather than picked from a spinner.
      type(profile, R.id.hospital_edit_text, "Hopital Nord");
      pick(profile, R.id.specialty_spinner, 0);
      done(profile);
      // Saving talks to the server, so the test polls until the screen finishes.
      waitFor("sign-up", profile::isFinishing);
      assertTrue(LoginInfoHelper.isLogined());
      // Hands the intent the profile screen started to the kept main screen, which then switches
      // to its logged-in title.
      main.newIntent(shadowOf(profile).getNextStartedActivity());
      assertEquals(s(R.string.main_activity_tile_for_logined_user), main.get().getTitle().toString());
      // The server's threads change the store, so every read takes the store's lock.
      synchronized (server.store()) {
         // The current doctor number is a string and the users map is keyed by int, hence the
         // parse.
         Store.User u = server.store().users.get(Integer.parseInt(LoginInfoHelper.getCurrentDrNo()));
         assertEquals(name + "$$Tester", u.realname);
         assertEquals("France", u.country);
         assertEquals("Hopital Nord", u.hospital);
         assertEquals(2, u.gender);
      }
   }

   /** A fresh account through the app's own sign-up task; it stays logged in. */
   private static void signUp(String account, String password, String name) {
      // Signs up without any screens, which gives the reset and change tests a known password.
      // Unused profile fields are empty strings rather than null.
      BasicProfile p = new BasicProfile();
      p.realName = name + "$$Tester";
      p.country = "France";
      p.province = p.city = p.post = p.selfDescription = "";
      p.hospital = "Hopital Nord";
      p.gender = 1;
      p.departmentId = 1;
      // A one-slot array lets the anonymous handler write a result. It stays null until a callback
      // runs, and waitFor polls for that.
      final String[] result = new String[1];
      // The task gets the password's MD5, not the plain password.
      new SimpleSignupTask().execute(p, account, ChecksumUtils.calcMD5ForString(password), new ProtocolTask.ResponseHandler() {
         public void onSuccess() { result[0] = "ok"; }
         public void onFailure() { result[0] = "failure"; }
      });
      waitFor("sign-up of " + account, () -> result[0] != null);
      assertEquals("ok", result[0]);
   }

   /** The server now takes this password for the account. */
   private static void assertPassword(String account, String password) {
      synchronized (server.store()) {
         // Compared without regard to case, since the hex digits of the two hashes may differ in
         // case.
         assertTrue(ChecksumUtils.calcMD5ForString(password).equalsIgnoreCase(server.store().findUser(account).passwordMd5));
      }
   }

   private static String freshMobile() {
      // Gives an 11-digit number. For example, nanoTime 123456789012 leaves 56789012 after the
      // modulo, which gives "13956789012". This keeps numbers from clashing across runs.
      return "139" + String.format("%08d", System.nanoTime() % 100000000);
   }

   @Test
   public void loginChecksFieldsAndRefusesBadPassword() {
      MainActivity m = startMain();
      // A guest asked to log in sees a confirm dialog, and its OK opens the login screen.
      LoginHelper.confirmToLogin(m);
      ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
      LoginActivity login = next(m, LoginActivity.class);

      // Both errors are checked without waiting, so the empty-field checks happen on the screen
      // before any request.
      tap(login, R.id.sign_in_button);
      assertEquals(s(R.string.error_field_required), error(login, R.id.account_view));
      assertEquals(s(R.string.error_field_required), error(login, R.id.passwordView));

      // This account's refusal comes from the server, so the password error appears only after
      // polling.
      type(login, R.id.account_view, "8613800000002");
      type(login, R.id.passwordView, "wrong-password");
      tap(login, R.id.sign_in_button);
      waitFor("refusal", () -> error(login, R.id.passwordView) != null);
      assertEquals(s(R.string.error_incorrect_password), error(login, R.id.passwordView));
      assertFalse(LoginInfoHelper.isLogined());
      // A refused login must keep the user on the login screen.
      assertFalse(login.isFinishing());
   }

   @Test
   public void signUpByEmail() {
      SignUpEntryActivity entry = openSignUpEntry();
      choose(entry, 0);
      SimpleSignupActivity signup = next(entry, SimpleSignupActivity.class);
      // An address without a dot in its domain is refused, and a confirmation that differs is
      // flagged on the second field, both at once.
      type(signup, R.id.email_eidt_text, "someone@example");
      type(signup, R.id.confirm_email_eidt_text, "someone@example.com");
      tap(signup, R.id.next_button);
      assertEquals(s(R.string.error_invalid_email), error(signup, R.id.email_eidt_text));
      assertEquals(s(R.string.email_not_matched), error(signup, R.id.confirm_email_eidt_text));

      // The test expects this address to exist already on the server, so the check answers with
      // the already-exists error.
      type(signup, R.id.email_eidt_text, "alice@example.com");
      type(signup, R.id.confirm_email_eidt_text, "alice@example.com");
      tap(signup, R.id.next_button);
      waitFor("taken address", () -> error(signup, R.id.email_eidt_text) != null);
      assertEquals(s(R.string.error_user_already_exists), error(signup, R.id.email_eidt_text));

      // nanoTime keeps the address unused across runs.
      String email = "mail" + System.nanoTime() + "@example.com";
      type(signup, R.id.email_eidt_text, email);
      type(signup, R.id.confirm_email_eidt_text, email);
      tap(signup, R.id.next_button);
      // The password step replaces the views inside the same activity, so the test waits for its
      // field to appear rather than for a new screen.
      waitFor("password step", () -> signup.findViewById(R.id.password_edit_text) != null);
      assertEquals(email, ((TextView) signup.findViewById(R.id.account_view)).getText().toString());

      // A short password and a differing confirmation are both flagged locally in one tap.
      type(signup, R.id.password_edit_text, "abc");
      type(signup, R.id.confirm_password_edit_text, "abcdef");
      tap(signup, R.id.next_button);
      assertEquals(s(R.string.error_passwd_too_short), error(signup, R.id.password_edit_text));
      assertEquals(s(R.string.error_passwd_not_matched), error(signup, R.id.confirm_password_edit_text));
      type(signup, R.id.password_edit_text, "abcdef");
      tap(signup, R.id.next_button);

      // The e-mail flow ends on the same profile screen as the other sign-ups.
      finishSignUp(next(signup, ProfileSettingActivity.class), "Mail");
      synchronized (server.store()) {
         assertEquals(LoginInfoHelper.getCurrentDrNo(), "" + server.store().findUser(email).drno);
      }
      // result 3 closes the sign-up screens on the way back
      shadowOf(signup).receiveResult(new Intent(signup, ProfileSettingActivity.class), 3, null);
      // The sign-up screen closes itself once it receives that result.
      assertTrue(signup.isFinishing());
   }

   @Test
   public void signUpByEmailKeepsItsStepWhenRecreated() {
      SignUpEntryActivity entry = openSignUpEntry();
      choose(entry, 0);
      // Built through a controller kept in c so the screen can be recreated while a check is
      // pending.
      ActivityController<SimpleSignupActivity> c = Robolectric.buildActivity(SimpleSignupActivity.class, shadowOf(entry).getNextStartedActivity()).setup();
      // the check's answer comes after the screen is recreated
      type(c.get(), R.id.email_eidt_text, "alice@example.com");
      type(c.get(), R.id.confirm_email_eidt_text, "alice@example.com");
      tap(c.get(), R.id.next_button);
      // The recreated screen must still take a new address and move on despite the earlier answer.
      SimpleSignupActivity signup = c.recreate().get();
      String email = "mail" + System.nanoTime() + "@example.com";
      type(signup, R.id.email_eidt_text, email);
      type(signup, R.id.confirm_email_eidt_text, email);
      tap(signup, R.id.next_button);
      waitFor("password step", () -> signup.findViewById(R.id.password_edit_text) != null);
      // A second recreate must keep the password step and the accepted address.
      assertEquals(email, ((TextView) c.recreate().get().findViewById(R.id.account_view)).getText().toString());
   }

   @Test
   public void signUpByPhone() {
      SignUpEntryActivity entry = openSignUpEntry();
      choose(entry, 1);
      SimpleSignupActivity signup = next(entry, SimpleSignupActivity.class);
      // A number starting with 2 breaks the phone format, and the differing confirmation is
      // flagged at the same time.
      type(signup, R.id.phone_number_view, "23800000001");
      type(signup, R.id.confirm_phone_number_view, "13800000001");
      tap(signup, R.id.next_button);
      assertEquals(s(R.string.error_phone_number_format), error(signup, R.id.phone_number_view));
      assertEquals(s(R.string.phone_not_matched), error(signup, R.id.confirm_phone_number_view));

      // The test expects this number to be registered already.
      type(signup, R.id.phone_number_view, "13800000001");
      tap(signup, R.id.next_button);
      waitFor("taken number", () -> error(signup, R.id.phone_number_view) != null);
      assertEquals(s(R.string.error_user_already_exists), error(signup, R.id.phone_number_view));

      String mobile = freshMobile();
      type(signup, R.id.phone_number_view, mobile);
      type(signup, R.id.confirm_phone_number_view, mobile);
      tap(signup, R.id.next_button);
      waitFor("password step", () -> signup.findViewById(R.id.password_edit_text) != null);
      type(signup, R.id.password_edit_text, "abcdef");
      type(signup, R.id.confirm_password_edit_text, "abcdef");
      tap(signup, R.id.next_button);

      finishSignUp(next(signup, ProfileSettingActivity.class), "Phone");
      // The server stores phone accounts with "86" in front of the typed number.
      assertPassword("86" + mobile, "abcdef");
   }

   @Test
   public void signUpWithSmsCode() {
      SignUpEntryActivity entry = openSignUpEntry();
      choose(entry, 2);
      PhoneSignupActivity phone = next(entry, PhoneSignupActivity.class);
      // Ten digits fail the format check before any request.
      type(phone, R.id.phone_number_view, "1380000000");
      tap(phone, R.id.next_button);
      assertEquals(s(R.string.error_phone_number_format), error(phone, R.id.phone_number_view));

      String mobile = freshMobile();
      type(phone, R.id.phone_number_view, mobile);
      tap(phone, R.id.next_button);
      // peekNextStartedActivity leaves the intent queued, so next can still take it.
      waitFor("code sent", () -> shadowOf(phone).peekNextStartedActivity() != null);
      VerificationCodePasswdActivity code = next(phone, VerificationCodePasswdActivity.class);
      // Read from the server, so the test can type the code the user would receive.
      String sms = server.lastSmsCode();

      // With both fields empty, one tap flags the code and the password as required.
      tap(code, R.id.next_button);
      assertEquals(s(R.string.error_field_required), error(code, R.id.validation_code_edit_text));
      assertEquals(s(R.string.error_field_required), error(code, R.id.password_edit_text));
      type(code, R.id.password_edit_text, "abc");
      type(code, R.id.confirm_password_edit_text, "abd");
      tap(code, R.id.next_button);
      assertEquals(s(R.string.error_passwd_too_short), error(code, R.id.password_edit_text));
      assertEquals(s(R.string.error_passwd_not_matched), error(code, R.id.confirm_password_edit_text));

      // Always differs from the real code: 111111 if the code is 000000, else 000000.
      type(code, R.id.validation_code_edit_text, sms.equals("000000") ? "111111" : "000000");
      type(code, R.id.password_edit_text, "smspass");
      type(code, R.id.confirm_password_edit_text, "smspass");
      tap(code, R.id.next_button);
      waitFor("wrong code", () -> error(code, R.id.validation_code_edit_text) != null);
      assertEquals(s(R.string.error_validation_code_not_matched), error(code, R.id.validation_code_edit_text));

      type(code, R.id.validation_code_edit_text, sms);
      tap(code, R.id.next_button);
      // A correct code moves on to the profile screen.
      waitFor("code checked", () -> shadowOf(code).peekNextStartedActivity() != null);
      ProfileSettingActivity profile = next(code, ProfileSettingActivity.class);
      finishSignUp(profile, "Sms");
      synchronized (server.store()) {
         assertEquals(LoginInfoHelper.getCurrentDrNo(), "" + server.store().findUser("86" + mobile).drno);
      }
   }

   @Test
   public void resetPasswordByEmail() {
      String email = "reset" + System.nanoTime() + "@example.com";
      signUp(email, "oldpass1", "Reset");
      // Logs the new account out so the main screen starts as a guest's.
      LoginInfoHelper.logout();
      LoginActivity login = openLogin();
      type(login, R.id.account_view, email);
      // With an address typed, the forgotten-password button leads to the e-mail reset screen. In
      // the phone test the field is empty and the phone screen opens.
      tap(login, R.id.forget_password_button);
      ResetPasswordEmailActivity reset = next(login, ResetPasswordEmailActivity.class);

      type(reset, R.id.account_view, "nobody@example");
      tap(reset, R.id.send_button);
      assertEquals(s(R.string.error_invalid_email), error(reset, R.id.account_view));
      type(reset, R.id.account_view, "nobody@example.com");
      tap(reset, R.id.send_button);
      // The unknown address is refused by the server, so the test polls for that exact error.
      waitFor("unknown address", () -> s(R.string.error_no_such_user).equals(error(reset, R.id.account_view)));

      type(reset, R.id.account_view, email);
      tap(reset, R.id.send_button);
      waitFor("mail", () -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
      ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
      assertEquals(s(R.string.check_mail_prompt), ((TextView) dialog.findViewById(R.id.message_label)).getText().toString());
      dialog.findViewById(R.id.ok_button).performClick();
      // Confirming the mail prompt closes the reset screen.
      assertTrue(reset.isFinishing());
      // Finds the mail sent to this address and captures the word after "password". The [\s\S]*
      // part spans line breaks, because "." would stop at them.
      Matcher m = Pattern.compile("To: " + Pattern.quote(email) + "[\\s\\S]*password (\\w+)").matcher(server.lastMail());
      assertTrue(m.find());
      assertPassword(email, m.group(1));
   }

   @Test
   public void resetPasswordByPhone() {
      String mobile = freshMobile();
      signUp("86" + mobile, "oldpass1", "Reset");
      LoginInfoHelper.logout();
      LoginActivity login = openLogin();
      tap(login, R.id.forget_password_button);
      // Kept as a controller so the screen can be recreated once it reaches the new-password step.
      ActivityController<ResetPasswordPhoneActivity> c = Robolectric.buildActivity(ResetPasswordPhoneActivity.class, shadowOf(login).getNextStartedActivity()).setup();
      ResetPasswordPhoneActivity phone = c.get();

      // Replaces the leading 1 with 2 to break the format.
      type(phone, R.id.phone_number_view, "2" + mobile.substring(1));
      tap(phone, R.id.next_button);
      assertEquals(s(R.string.error_phone_number_format), error(phone, R.id.phone_number_view));
      type(phone, R.id.phone_number_view, mobile);
      tap(phone, R.id.next_button);
      waitFor("new password step", () -> phone.findViewById(R.id.validation_code_edit_text) != null);
      // Read before recreating, since the new instance reuses the code already sent.
      String sms = server.lastSmsCode();
      // the step stays when the screen is recreated
      ResetPasswordPhoneActivity reset = c.recreate().get();

      // An empty code and differing passwords give two errors in one tap.
      type(reset, R.id.password_edit_text, "newpass1");
      type(reset, R.id.confirm_password_edit_text, "newpass2");
      tap(reset, R.id.ok_button);
      assertEquals(s(R.string.error_field_required), error(reset, R.id.validation_code_edit_text));
      assertEquals(s(R.string.error_passwd_not_matched), error(reset, R.id.confirm_password_edit_text));

      type(reset, R.id.validation_code_edit_text, sms.equals("000000") ? "111111" : "000000");
      type(reset, R.id.confirm_password_edit_text, "newpass1");
      tap(reset, R.id.ok_button);
      waitFor("wrong code", () -> s(R.string.error_validation_code_not_matched)
              .equals(error(reset, R.id.validation_code_edit_text)));
      // A wrong code must leave the reset screen open.
      assertFalse(reset.isFinishing());

      type(reset, R.id.validation_code_edit_text, sms);
      tap(reset, R.id.ok_button);
      waitFor("reset", reset::isFinishing);
      assertPassword("86" + mobile, "newpass1");
   }

   @Test
   public void changePassword() {
      String email = "change" + System.nanoTime() + "@example.com";
      signUp(email, "oldpass1", "Change");
      // Row 1 of the more popup opens the change-password screen.
      openMore(1);
      ChangePasswordActivity change = next(main.get(), ChangePasswordActivity.class);

      // The new-password field is still empty here, so this one tap produces three different
      // errors: too short, required and not matched.
      type(change, R.id.old_password_edit_text, "old");
      type(change, R.id.confirm_password_edit_text, "newpass1");
      tap(change, R.id.ok_button);
      assertEquals(s(R.string.error_passwd_too_short), error(change, R.id.old_password_edit_text));
      assertEquals(s(R.string.error_field_required), error(change, R.id.new_password_edit_text));
      assertEquals(s(R.string.error_passwd_not_matched), error(change, R.id.confirm_password_edit_text));

      // A wrong old password is refused by the server, and the error lands on the old-password
      // field.
      type(change, R.id.old_password_edit_text, "wrongpass");
      type(change, R.id.new_password_edit_text, "newpass1");
      tap(change, R.id.ok_button);
      waitFor("refusal", () -> error(change, R.id.old_password_edit_text) != null);
      assertEquals(s(R.string.error_incorrect_password), error(change, R.id.old_password_edit_text));

      type(change, R.id.old_password_edit_text, "oldpass1");
      tap(change, R.id.ok_button);
      waitFor("change", change::isFinishing);
      // Success shows a toast and closes the screen.
      assertEquals(s(R.string.change_passwd_success), ShadowToast.getTextOfLatestToast());
      assertPassword(email, "newpass1");
   }

   @Test
   public void editProfileWithAvatar() throws Exception {
      String email = "profile" + System.nanoTime() + "@example.com";
      signUp(email, "profile1", "Edit");
      // Row 0 of the more popup opens the profile screen for the logged-in user.
      MainActivity m = openMore(0);
      ProfileSettingActivity profile = next(m, ProfileSettingActivity.class);
      // The profile loads from the server. The first name "Edit" comes from splitting
      // "Edit$$Tester", so the test waits for it.
      waitFor("profile", () -> ((TextView) profile.findViewById(R.id.fname_edit_text)).getText().toString().equals("Edit"));

      type(profile, R.id.fname_edit_text, "Edited");
      pick(profile, R.id.gender_spinner, 1);
      // Country row 0 is stored as "China". That country needs a province, so Done without one
      // puts an empty-string error on the province spinner.
      pick(profile, R.id.country_spinner, 0);
      done(profile);
      assertEquals("", error(profile, R.id.province_spinner));
      pick(profile, R.id.province_spinner, 4);
      pick(profile, R.id.city_spinner, 1);
      pick(profile, R.id.hospital_spinner, 0);
      pick(profile, R.id.specialty_spinner, 2);
      // Read back from the view, because the expected hospital is whatever row 0 of the list
      // shows.
      String hospital = ((TextView) profile.findViewById(R.id.hospital_spinner)).getText().toString();

      // the avatar: a picture from the gallery, then cropped
      ContentValues values = new ContentValues();
      // Adds a media row and writes an 800×600 JPEG into it, so the gallery's answer points at a
      // readable picture.
      values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
      Uri picked = profile.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      try (OutputStream out = profile.getContentResolver().openOutputStream(picked)) {
         Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
      tap(profile, R.id.avata_setting_frame);
      ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.item_list)).performItemClick(null, 1, 1);
      Intent gallery = shadowOf(profile).getNextStartedActivity();
      assertEquals(Intent.ACTION_PICK, gallery.getAction());
      // a picture the gallery no longer holds starts no crop
      shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "0")));
      // The failure shows a toast, and the assert below checks that no crop screen started.
      assertEquals(s(R.string.select_file_failed_prompt), ShadowToast.getTextOfLatestToast());
      assertNull(shadowOf(profile).getNextStartedActivity());
      // The real picture starts the crop screen.
      shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
      ImageCropActivity crop = next(profile, ImageCropActivity.class);
      // its Done sits in the action bar
      Button cropDone = (Button) crop.getWindow().getDecorView().findViewById(R.id.done_button);
      // Done becomes clickable only once the crop screen has loaded the picture.
      waitFor("picture to crop", cropDone::isClickable);
      cropDone.performClick();
      // The crop's result intent is then handed back to the profile screen, as the system would
      // deliver it.
      assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
      Intent cropped = shadowOf(crop).getResultIntent();
      shadowOf(profile).receiveResult(crop.getIntent(), Activity.RESULT_OK, cropped);

      // Saving uploads the cropped avatar as well as the fields.
      done(profile);
      waitFor("profile saved", profile::isFinishing);
      synchronized (server.store()) {
         Store.User u = server.store().users.get(Integer.parseInt(LoginInfoHelper.getCurrentDrNo()));
         assertEquals("Edited$$Tester", u.realname);
         assertEquals(2, u.gender);
         assertEquals("China", u.country);
         assertEquals("Guangdong", u.province);
         assertEquals("Shenzhen", u.city);
         assertEquals(hospital, u.hospital);
         assertEquals(3, u.departmentId);
         // The stored avatar must match the cropped file's bytes exactly, read from the path the
         // crop returned in dst_file_path.
         assertArrayEquals(Files.readAllBytes(new File(cropped.getStringExtra("dst_file_path")).toPath()),
                 server.store().files.get(u.avataFid).data);
      }
   }
}
