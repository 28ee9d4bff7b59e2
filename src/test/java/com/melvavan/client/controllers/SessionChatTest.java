/*
 * Tests the session chat screen and the links that lead to it, against the stub server. Sent text
 * and camera images must come back as new list rows. A gallery pick with no media store row is
 * refused. A shared link must open the session, a broken link or backing out opens nothing, and
 * deleting a session closes every chat and browse screen still showing it.
 */
package com.melvavan.client.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavan.client.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SessionChatTest extends SessionTestBase {

   @Test
   public void chatShowsThreadsAndSendsTextAndImage() throws Exception {
      String salon = newUserWithSalon("chatter");
      String sid = newSession(salon, "Case", -1);
      SessionChatActivity chat = openChat(salon, "Case", true);
      ListView list = (ListView) view(chat, R.id.list_view);
      waitFor("first thread", () -> list.getCount() == 1);

      EditText input = (EditText) view(chat, R.id.editText);
      input.setText("Look at the apex\nplease");
      view(chat, R.id.send_text_button).performClick();
      // The input box is cleared as soon as the text is sent, before the server echoes it back.
      assertEquals("", input.getText().toString());
      waitFor("text pushed back", () -> list.getCount() == 2);
      // The pushed row keeps the embedded line break intact.
      assertEquals("Look at the apex\nplease", text(row(list, 1), R.id.content_label));

      // the picture dialog opens once the salon is joined, which may take a request
      view(chat, R.id.send_image_button).performClick();
      waitFor("picture dialog", () -> ShadowDialog.getLatestDialog() != null
            && ShadowDialog.getLatestDialog().findViewById(R.id.item_list) != null);
      // The first dialog item starts the camera for a result.
      shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.item_list)).performItemClick(0);
      Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
      assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
      // Stands in for the camera by writing a JPEG to the output path the intent asked for, then
      // delivering RESULT_OK.
      Files.copy(image("b.jpg", Color.GREEN).toPath(),
            new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
      waitFor("image pushed back", () -> list.getCount() == 3);
      synchronized (server.store()) {
         // The image is the third thread, index 2, after the session's first thread and the text
         // sent above.
         assertEquals("STILL_IMAGE", server.store().sessions.get(Integer.parseInt(sid)).threads.get(2).type);
      }

      // a gallery item the media store has no row for is refused
      Robolectric.setupContentProvider(EmptyGallery.class, "empty");
      view(chat, R.id.send_image_button).performClick();
      waitFor("picture dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.item_list) != null);
      // The second dialog item starts a gallery pick for a result.
      shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.item_list)).performItemClick(1);
      Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
      shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://empty/picked.jpg")));
      assertEquals(chat.getString(R.string.select_file_failed_prompt), ShadowToast.getTextOfLatestToast());
   }

   /** A media store that has no row for what is picked. */
   public static class EmptyGallery extends Gallery {
      public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
         // A cursor with the requested columns but no rows, so any lookup of a picked item finds
         // nothing.
         return new MatrixCursor(columns);
      }
   }

   @Test
   public void sharedLinkOpensTheSessionAndABrokenOneIsRefused() throws Exception {
      String salon = newUserWithSalon("sharer");
      String sid = newSession(salon, "Case", -1);
      SessionChatActivity chat = openChat(salon, "Case", false);
      view(chat, R.id.share_button).performClick();
      // The share button starts a chooser, and the actual send intent is carried inside it as
      // EXTRA_INTENT.
      Intent send = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
      String text = send.getStringExtra(Intent.EXTRA_TEXT);
      String prefix = chat.getString(R.string.share_session_text);
      // The shared text is the prompt string followed directly by the link, which is recovered by
      // cutting the prefix off.
      assertTrue(text, text.startsWith(prefix));

      Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(text.substring(prefix.length())))
            .addCategory(Intent.CATEGORY_BROWSABLE);
      ResolveInfo handler = chat.getPackageManager().resolveActivity(link, 0);
      assertEquals(ViewSessionActivity.class.getName(), handler.activityInfo.name);
      // backing out while the server has not answered yet opens nothing
      ViewSessionActivity backedOut;
      // The store stays locked through the back press and the finishing, so the back press happens
      // while the request is unanswered.
      synchronized (server.store()) {
         backedOut = Robolectric.buildActivity(ViewSessionActivity.class, link).setup().get();
         ShadowDialog.getLatestDialog().onBackPressed();
         waitFor("backed out", backedOut::isFinishing);
      }
      ViewSessionActivity opener = Robolectric.buildActivity(ViewSessionActivity.class, link).setup().get();
      waitFor("session info", opener::isFinishing);
      Intent opened = shadowOf(opener).getNextStartedActivity();
      assertEquals(SessionChatActivity.class.getName(), opened.getComponent().getClassName());
      assertEquals(sid, opened.getStringExtra("session_id"));
      assertEquals(salon, opened.getStringExtra("salon_id"));
      assertEquals("Case", opened.getStringExtra("session_title"));
      // Checked only after the opener had its answer, so a late answer has had time to reach the
      // backed-out screen too.
      assertEquals(null, shadowOf(backedOut).getNextStartedActivity());

      // A link to the same session but of another form must be refused with the URL error and
      // start nothing.
      link.setData(Uri.parse("https://localhost/oasis/php/share_session.php?sid=" + sid));
      opener = Robolectric.buildActivity(ViewSessionActivity.class, link).setup().get();
      assertEquals(opener.getString(R.string.error_url),
            ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_label)).getText().toString());
      assertEquals(null, shadowOf(opener).getNextStartedActivity());
   }

   @Test
   public void ownerDeletesSessionAndAGoneSessionClosesItsScreens() throws Exception {
      String salon = newUserWithSalon("owner");
      String sid = newSession(salon, "Case", -1);
      SessionChatActivity chat = openChat(salon, "Case", true);
      view(chat, R.id.show_more_button).performClick();
      // The first popup item is the session deletion, which asks for confirmation.
      popupItem(chat, 0);
      assertEquals(chat.getString(R.string.ask_delete_session), confirm());
      // the push of the deletion may also tell this chat that its session is gone, before or after
      waitFor("deletion", () -> ShadowToast.showedToast(chat.getString(R.string.delete_session_succeed)));
      assertTrue(chat.isFinishing());
      synchronized (server.store()) {
         assertEquals(null, server.store().sessions.get(Integer.parseInt(sid)));
      }

      // a chat still open on it, and the browse screen it started, close
      Intent intent = new Intent().putExtra("session_id", sid).putExtra("owned_salon", true).putExtra("salon_id", salon);
      // A chat opened after the deletion learns that the session is missing, closes itself and
      // toasts that it does not exist.
      SessionChatActivity stale = Robolectric.buildActivity(SessionChatActivity.class, intent).setup().get();
      waitFor("chat closed", stale::isFinishing);
      assertEquals(chat.getString(R.string.session_not_exist), ShadowToast.getTextOfLatestToast());
      intent = new Intent().putExtra("sid", sid).putExtra("tid", 1).putExtra("salon_id", salon);
      SessionBrowseActivity browse = Robolectric.buildActivity(SessionBrowseActivity.class, intent).setup().get();
      waitFor("browse closed", browse::isFinishing);
      // The browse screen reports a missing session through its result code rather than a toast.
      assertEquals(ChatActivity.RESULT_CODE_SESSION_NOT_EXIST, shadowOf(browse).getResultCode());
   }
}
