package com.melvavan.client.controllers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melvavan.client.R;
import com.melvavan.client.ServerTestBase;
import com.melvavan.client.models.FileCacheManager;
import com.melvavan.client.models.SessionResourceService;
import com.melvavan.client.models.protocols.CreateStillImageSessionTask;
import com.melvavan.client.models.protocols.UploadTask;
import com.melvavan.client.models.protocols.BasicProfile;
import com.melvavan.client.models.protocols.CreateSalonTask;
import com.melvavan.client.models.protocols.SimpleSignupTask;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Session tests: a fresh user with a salon of its own, generated images, screens started as the app
 * starts them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SessionTestBase.FrameworkTabHost.class, SessionTestBase.FrameworkTabSpec.class})
abstract class SessionTestBase extends ServerTestBase {

   /** TabHost as the framework runs it: Robolectric's own shadow finds no TabWidget before attach. */
   @Implements(TabHost.class)
   public static class FrameworkTabHost extends ShadowViewGroup {
   }

   @Implements(TabHost.TabSpec.class)
   public static class FrameworkTabSpec {
   }

   /**
    * The media store as the gallery and camera leave it: a picked content://media/<path> names the
    * file at <path>, and a camera's file:// output stays a file.
    */
   public static class MediaStub extends ContentProvider {
      public boolean onCreate() { return true; }
      public Bundle call(String method, String arg, Bundle extras) {
         Bundle scanned = new Bundle();
         scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
         return scanned;
      }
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

   /** The session's resource service, bound by the screens as the system binds them. */
   SessionResourceService.InterfaceBinder binder;

   @Before
   public void setUpMediaStoreAndService() {
      Robolectric.setupContentProvider(MediaStub.class, "media");
      binder = (SessionResourceService.InterfaceBinder) Robolectric.buildService(SessionResourceService.class).create().get().onBind(null);
      // as on a device, unbinding does not report a disconnection
      shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
      shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), SessionResourceService.class), binder);
   }

   /** Signs up a new user through the app's SimpleSignupTask, who then creates a salon; its id. */
   static String newUserWithSalon(String name) {
      BasicProfile p = new BasicProfile();
      p.realName = name + "$$Test";
      p.country = p.province = p.city = p.hospital = p.post = p.selfDescription = "";
      p.gender = BasicProfile.GENDER_UNKNOWN;
      final String[] result = new String[1];
      new SimpleSignupTask().execute(p, name + System.nanoTime() + "@example.com", "0123456789abcdef0123456789abcdef",
            new SimpleSignupTask.ResponseHandler() {
               public void onSuccess() { result[0] = "ok"; }
               public void onFailure() { result[0] = "failure"; }
            });
      waitFor("sign-up", () -> result[0] != null);
      assertTrue(result[0], "ok".equals(result[0]));
      new CreateSalonTask().execute(name + " salon", "", null, new CreateSalonTask.ResponseHandler() {
         public void onSuccess(int groupID) { result[0] = "" + groupID; }
         public void onFailure() { result[0] = "failure"; }
      });
      waitFor("salon", () -> !"ok".equals(result[0]));
      return result[0];
   }

   /** A still-image session of the logged-in user in that salon, made through the app's tasks; its sid. */
   static String newSession(String salon, final File image) {
      final String[] result = new String[1];
      new UploadTask().execute(image.getPath(), FileCacheManager.FILE_TYPE.STILL_IMAGE, new UploadTask.Listener() {
         public void onSuccess(int fid) {
            new CreateStillImageSessionTask().execute(salon, "Case", -1, fid, Arrays.asList(fid),
                  new CreateStillImageSessionTask.ResponseHandler() {
                     public void onSuccess(String sid) { result[0] = sid; }
                     public void onTagLockedFails() { result[0] = "locked"; }
                     public void onFailure() { result[0] = "failure"; }
                  });
         }
         public void onFail() { result[0] = "failure"; }
      });
      waitFor("session", () -> result[0] != null);
      assertTrue(result[0], result[0].matches("\\d+"));
      return result[0];
   }

   /** A JPEG of one colour, as a camera or gallery would hand it over. */
   static File image(File file, int color) throws IOException {
      Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
      new Canvas(bitmap).drawColor(color);
      bitmap.setPixel(1, 1, Color.WHITE);
      file.getParentFile().mkdirs();
      try (FileOutputStream out = new FileOutputStream(file)) {
         bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
      return file;
   }

   /** Builds the screen that activity started last, with the intent it used. */
   static <T extends Activity> T next(Activity from, Class<T> type) {
      Intent intent = shadowOf(from).getNextStartedActivity();
      assertTrue("expected " + type.getSimpleName() + ", got " + intent,
            intent != null && type.getName().equals(intent.getComponent().getClassName()));
      return Robolectric.buildActivity(type, intent).setup().get();
   }

   /** Opens the salon's sessions list, as the salon list does, and there the session with that title. */
   static SessionChatActivity openChat(String salon, String title, boolean owned) {
      Intent intent = new Intent().putExtra("salon_id", salon).putExtra("salon_name", "Salon").putExtra("owned_salon", owned);
      SalonSessionsActivity sessions = Robolectric.buildActivity(SalonSessionsActivity.class, intent).setup().get();
      ListView list = (ListView) view(sessions, R.id.list_view);
      final View[] found = new View[1];
      waitFor("session " + title, () -> {
         for (int i = 0; i < list.getCount() && found[0] == null; i++) {
            View row = row(list, i);
            if (title.equals(((TextView) row.findViewById(R.id.session_name_label)).getText().toString()))
               found[0] = row;
         }
         return found[0] != null;
      });
      found[0].findViewById(R.id.session_frame).performClick();
      return next(sessions, SessionChatActivity.class);
   }

   /** Row i of a list, laid out as on screen. */
   static View row(ListView list, int i) {
      list.layout(0, 0, 480, 4000);
      return list.getChildAt(i - list.getFirstVisiblePosition());
   }

   /** A view of the screen or of its action bar. */
   static View view(Activity activity, int id) {
      return activity.getWindow().getDecorView().findViewById(id);
   }
}
