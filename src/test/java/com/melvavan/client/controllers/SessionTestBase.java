package com.melvavan.client.controllers;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.melvavan.client.R;
import com.melvavan.client.models.SessionResourceService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Session tests: the session service bound as the system binds it, the camera's media store, and
 * the drawer's tabs as the framework draws them.
 */
@Config(shadows = {SessionTestBase.FrameworkTabHost.class, SessionTestBase.FrameworkTabSpec.class})
abstract class SessionTestBase extends SalonTestBase {

   /** TabHost and TabSpec as the framework runs them: Robolectric's shadow finds no TabWidget before attach. */
   @Implements(TabHost.class)
   public static class FrameworkTabHost extends ShadowViewGroup {
   }

   @Implements(TabHost.TabSpec.class)
   public static class FrameworkTabSpec {
   }

   /** The gallery's media store, which also keeps a camera's file:// output a file when scanning it. */
   public static class ScanningGallery extends Gallery {
      public Bundle call(String method, String arg, Bundle extras) {
         Bundle scanned = new Bundle();
         scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
         return scanned;
      }
   }

   /** The session's resource service, one for every screen that binds it. */
   SessionResourceService.InterfaceBinder binder;

   @Before
   public void setUpMediaStoreAndService() {
      Robolectric.setupContentProvider(ScanningGallery.class, "media");
      binder = (SessionResourceService.InterfaceBinder) Robolectric.buildService(SessionResourceService.class).create().get().onBind(null);
      // as on a device, unbinding does not report a disconnection
      shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
      shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), SessionResourceService.class), binder);
   }

   /** A fresh user with a salon of his own; its id. */
   static String newUserWithSalon(String name) {
      signUp(name, unique(name));
      return newSalon(name);
   }

   /** A JPEG of one colour, as a camera or gallery hands it over. */
   static File image(String name, int color) throws IOException {
      Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
      new Canvas(bitmap).drawColor(color);
      bitmap.setPixel(1, 1, Color.WHITE);
      File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
      try (FileOutputStream out = new FileOutputStream(file)) {
         bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
      return file;
   }

   /** The salon's sessions screen, and there the chat of the session with that title. */
   static SessionChatActivity openChat(String salon, String title, boolean owned) {
      SalonSessionsActivity sessions = open(salon, "Salon", owned);
      ListView list = (ListView) view(sessions, R.id.list_view);
      final View[] found = new View[1];
      waitFor("session " + title, () -> {
         for (int i = 0; i < list.getCount() && found[0] == null; i++) {
            if (title.equals(text(row(list, i), R.id.session_name_label)))
               found[0] = row(list, i);
         }
         return found[0] != null;
      });
      found[0].findViewById(R.id.session_frame).performClick();
      return next(sessions, SessionChatActivity.class);
   }
}
