/*
 * Robolectric tests create a session through the create screen, feeding it images as the camera
 * and the gallery would return them, and check previews, validation prompts and what the stub
 * server stores. The first test adds one picture twice and expects the second copy to be found on
 * the server rather than uploaded again, so the session holds one image. The second feeds an
 * unreadable link, a non-image file and a real picture, and expects a toast for each failure and a
 * single preview that opens the picture.
 */
package com.melvavan.client.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.melvavan.client.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubserver.Store;

public class CreateSessionTest extends SessionTestBase {

   @Test
   public void createsStillImageSessionFromCameraImages() throws Exception {
      String salon = newUserWithSalon("creator");
      SalonSessionsActivity sessions = open(salon, "creator salon", true);
      view(sessions, R.id.create_session_button).performClick();
      CreateSessionActivity create = next(sessions, CreateSessionActivity.class);

      // no image yet: the prompt's OK opens the picker
      view(create, R.id.done_button).performClick();
      assertEquals(create.getString(R.string.create_session_select_image_prompt), confirm());

      // the same picture twice, from the camera and from the gallery
      File picture = image("picked.jpg", Color.BLUE);
      // Pass i taps entry i of the source dialog: 0 the camera, 1 the gallery.
      for (int i = 0; i < 2; i++) {
         if (i > 0)
            view(create, R.id.add_more_image_button).performClick();
         ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.item_list);
         shadowOf(items).performItemClick(i);
         Intent asked = shadowOf(create).getNextStartedActivityForResult().intent;
         if (i == 0) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
            // Stands in for the camera by writing the picture to the file the capture intent asked
            // for.
            Files.copy(picture.toPath(), new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            shadowOf(create).receiveResult(asked, Activity.RESULT_OK, null);
         } else {
            assertEquals(Intent.ACTION_PICK, asked.getAction());
            // The link's path is the picture's own path, so the gallery result points at the same
            // file.
            shadowOf(create).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media" + picture)));
         }
         // n is the image count the preview group must reach; a final copy is needed inside the
         // lambda.
         final int n = i + 1;
         ViewGroup previews = (ViewGroup) view(create, R.id.preview_container);
         waitFor("preview", () -> previews.getChildCount() > 0 && ((ViewGroup) previews.getChildAt(0)).getChildCount() == n);
      }
      EditText title = (EditText) view(create, R.id.title_edit_text);
      view(create, R.id.done_button).performClick();
      // A title is still required once images are present.
      assertEquals(create.getString(R.string.error_field_required), title.getError().toString());
      title.setText("Two views");
      // The file count before the upload, to measure how many files it adds.
      int files = server.store().files.size();
      view(create, R.id.done_button).performClick();
      waitFor("chat", () -> create.isFinishing());
      SessionChatActivity chat = next(create, SessionChatActivity.class);
      assertEquals("Two views", chat.getTitle());
      assertEquals(chat.getString(R.string.already_remove_repeat_images), ShadowToast.getTextOfLatestToast());
      synchronized (server.store()) {
         // a preview and one image: the repeat was found on the server, not uploaded again
         assertEquals(files + 2, server.store().files.size());
         Store.Session session = server.store().sessions.get(Integer.parseInt(chat.getSessionID()));
         assertEquals("Two views", session.title);
         // The thread's file list has one entry, the repeat having been dropped.
         assertEquals(1, session.threads.get(0).content.getJSONArray("file_list").length());
      }
   }

   @Test
   public void picksGivingNoImageAddNone() throws Exception {
      SalonSessionsActivity sessions = open(newUserWithSalon("picker"), "picker salon", true);
      view(sessions, R.id.create_session_button).performClick();
      CreateSessionActivity create = next(sessions, CreateSessionActivity.class);
      // A link with no readable file behind it adds no image.
      pick(create, view(create, R.id.add_image_button), "content://cloud/photo");
      assertEquals(create.getString(R.string.select_file_failed_prompt), ShadowToast.getTextOfLatestToast());

      // a file that is no image, then a picture: the one preview opens the picture
      File notes = new File(create.getCacheDir(), "notes.jpg");
      // Named like a picture but holding text, so it must be refused by content.
      Files.write(notes.toPath(), "notes".getBytes());
      pick(create, view(create, R.id.add_image_button), "content://media" + notes);
      waitFor("refusal", () -> create.getString(R.string.illegal_format_prompt).equals(ShadowToast.getTextOfLatestToast()));
      File picture = image("picture.jpg", Color.GREEN);
      pick(create, view(create, R.id.add_image_button), "content://media" + picture);
      ViewGroup previews = (ViewGroup) view(create, R.id.preview_container);
      waitFor("preview", () -> previews.getChildCount() > 0);
      ((ViewGroup) previews.getChildAt(0)).getChildAt(0).performClick();
      // The one preview opens the picture, so the refused file added nothing.
      assertEquals(picture.getPath(), shadowOf(create).getNextStartedActivity().getData().getPath());
   }
}
