package com.melvavan.client.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavan.client.R;
import com.melvavan.client.ServerTestBase;
import com.melvavan.client.models.protocols.BasicProfile;
import com.melvavan.client.models.protocols.CreateSalonTask;
import com.melvavan.client.models.protocols.CreateStillImageSessionTask;
import com.melvavan.client.models.protocols.CreateTagTask;
import com.melvavan.client.models.protocols.LoginInfoHelper;
import com.melvavan.client.models.protocols.SimpleSignupTask;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import stubserver.Store;

/**
 * Salon tests: fresh users and salons made through the app's tasks, and the gestures the screens take.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class SalonTestBase extends ServerTestBase {

   static final String PASSWORD = "pass1234";

   /** The gallery's media store: a picked content://media/<path> names the file at <path>. */
   public static class Gallery extends ContentProvider {
      public boolean onCreate() { return true; }
      public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
         MatrixCursor cursor = new MatrixCursor(columns);
         cursor.addRow(new Object[] {uri.getPath()});
         return cursor;
      }
      public String getType(Uri uri) { return null; }
      public Uri insert(Uri uri, ContentValues values) { return null; }
      public int delete(Uri uri, String selection, String[] args) { return 0; }
      public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
   }

   /** A cloud item in the gallery: its media store query has no row, so it names no file. */
   public static class Cloud extends Gallery {
      public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
         return new MatrixCursor(columns);
      }
   }

   @Before
   public void setUpGallery() {
      Robolectric.setupContentProvider(Gallery.class, "media");
   }

   /** Builds the screen that activity started last, with the intent it used. */
   static <T extends Activity> T next(Activity from, Class<T> type) {
      Intent intent = shadowOf(from).getNextStartedActivity();
      assertEquals(type.getName(), intent.getComponent().getClassName());
      return Robolectric.buildActivity(type, intent).setup().get();
   }

   /** A view of the screen or of its action bar. */
   static View view(Activity activity, int id) {
      return activity.getWindow().getDecorView().findViewById(id);
   }

   /** Signs up a new user (an e-mail or a mobile account) with PASSWORD, who is then logged in; his drno. */
   static int signUp(String name, String account) {
      BasicProfile p = new BasicProfile();
      p.realName = name + "$$Test";
      p.gender = BasicProfile.GENDER_UNKNOWN;
      p.country = p.province = p.city = p.hospital = p.post = p.selfDescription = "";
      final String[] result = new String[1];
      new SimpleSignupTask().execute(p, account, "b4af804009cb036a4ccdc33431ef9ac9", new SimpleSignupTask.ResponseHandler() {
         public void onSuccess() { result[0] = "ok"; }
         public void onFailure() { result[0] = "failure"; }
      });
      waitFor("sign-up", () -> result[0] != null);
      assertEquals("ok", result[0]);
      return Integer.parseInt(LoginInfoHelper.getCurrentDrNo());
   }

   static String unique(String name) {
      return name.toLowerCase() + System.nanoTime() + "@example.com";
   }

   /** A salon of the logged-in user; its id. */
   static String newSalon(String name) {
      final String[] result = new String[1];
      new CreateSalonTask().execute(name, "About " + name, null, new CreateSalonTask.ResponseHandler() {
         public void onSuccess(int groupID) { result[0] = "" + groupID; }
         public void onFailure() { result[0] = "failure"; }
      });
      waitFor("salon", () -> result[0] != null);
      return result[0];
   }

   static int newTag(String salon, String title) {
      final int[] result = {0};
      new CreateTagTask().execute(salon, title, new CreateTagTask.ResponseHandler() {
         public void onSuccess(int tagID) { result[0] = tagID; }
         public void onFailForDuplicatedTitle() { result[0] = -1; }
         public void onFailure() { result[0] = -1; }
      });
      waitFor("tag", () -> result[0] != 0);
      return result[0];
   }

   /** A session of the logged-in member showing the seed's chest images; its sid. */
   static String newSession(String salon, String title, int tag) {
      final String[] result = new String[1];
      new CreateStillImageSessionTask().execute(salon, title, tag, 4, Arrays.asList(5, 6),
            new CreateStillImageSessionTask.ResponseHandler() {
               public void onSuccess(String sid) { result[0] = sid; }
               public void onTagLockedFails() { result[0] = "locked"; }
               public void onFailure() { result[0] = "failure"; }
            });
      waitFor("session", () -> result[0] != null);
      return result[0];
   }

   static Store.Salon salon(String id) {
      return server.store().salons.get(Integer.parseInt(id));
   }

   /** The sessions screen, started as the salon lists start it. */
   static SalonSessionsActivity open(String salon, String name, boolean owned) {
      Intent intent = new Intent().putExtra("salon_id", salon).putExtra("salon_name", name).putExtra("owned_salon", owned);
      return Robolectric.buildActivity(SalonSessionsActivity.class, intent).setup().get();
   }

   /** Picks a row of the popup the screen shows. */
   static void popupItem(Activity activity, int position) {
      ListView list = ((BaseActivity) activity).getPoput().getListView();
      list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
   }

   /** Presses OK in the confirmation the screen shows; its message. */
   static String confirm() {
      View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.message_label).getRootView();
      String message = ((TextView) dialog.findViewById(R.id.message_label)).getText().toString();
      dialog.findViewById(R.id.ok_button).performClick();
      return message;
   }

   static View row(ListView list, int position) {
      return list.getAdapter().getView(position, null, list);
   }

   static String text(View view, int id) {
      return ((TextView) view.findViewById(id)).getText().toString();
   }

   /** Pulls the list down far enough to refresh. */
   static void pull(View layout) {
      long t = SystemClock.uptimeMillis();
      float bottom = layout.getHeight() - 1;
      layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 1, 0));
      layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, bottom, 0));
      layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, bottom, 0));
   }

   /** Picks the gallery item at uri (content://media/<path> or content://cloud/...) for the host. */
   static void pick(Activity host, View button, String uri) {
      Robolectric.setupContentProvider(Cloud.class, "cloud");
      button.performClick();
      shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.item_list)).performItemClick(1);
      shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
   }

   /** Picks a picture from the gallery for the host, crops it in ImageCropActivity and hands the crop back. */
   static void pickPicture(Activity host, View logo) throws Exception {
      logo.performClick();
      ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.item_list);
      shadowOf(items).performItemClick(1);
      Intent pick = shadowOf(host).getNextStartedActivity();
      assertEquals(Intent.ACTION_PICK, pick.getAction());
      File picture = new File(host.getCacheDir(), "logo" + System.nanoTime() + ".jpg");
      Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(Color.RED);
      try (FileOutputStream out = new FileOutputStream(picture)) {
         bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
      shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media" + picture)));
      Intent cropIntent = shadowOf(host).getNextStartedActivity();
      ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, cropIntent).setup().get();
      View done = view(crop, R.id.done_button);
      waitFor("picture to crop", done::isClickable);
      done.performClick();
      assertTrue(crop.isFinishing());
      shadowOf(host).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
   }
}
