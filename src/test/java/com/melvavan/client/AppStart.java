package com.melvavan.client;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavan.client.controllers.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start, not a test: ./start runs it with the server stand-in already running as a
 * process. It launches the manifest's launcher activity, prints what the first screen shows and
 * saves a screenshot as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

   @Test
   public void start() throws Exception {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      ListView listView = (ListView) activity.findViewById(R.id.list_view);
      long end = System.currentTimeMillis() + 20000;
      while (listView.getCount() == 0 && System.currentTimeMillis() < end) {
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(20);
      }
      shadowOf(Looper.getMainLooper()).idle();

      View decor = activity.getWindow().getDecorView();
      System.out.println("=== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
      printTexts(decor);

      Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
      decor.draw(new Canvas(bitmap));
      try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("=== screenshot: target/start-screen.png");
   }

   private static void printTexts(View view) {
      if (view.getVisibility() != View.VISIBLE)
         return;
      if (view instanceof TextView && ((TextView) view).getText().length() > 0)
         System.out.println("  " + ((TextView) view).getText());
      if (view instanceof ViewGroup)
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            printTexts(((ViewGroup) view).getChildAt(i));
   }
}
