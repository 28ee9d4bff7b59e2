/*
 * Drives the salon tag screen as its owner and checks each step against both the on-screen tag
 * list and the stub server's store. One test opens the screen from the sessions popup and checks
 * the empty, too-long and duplicate title errors. It then creates a locked tag, unlocks it through
 * a confirmation and deletes it with a swipe.
 */
package com.melvavan.client.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melvavan.client.R;

import org.junit.Test;

import stubserver.Store;

public class TagsManagementTest extends SalonTestBase {

   /**
    * Reads under the store's lock and returns null unless the salon has exactly one tag, so a
    * waiting caller also learns that no second tag appeared.
    */
   private static Store.Tag onlyTag(String salon) {
      synchronized (server.store()) {
         return salon(salon).tags.size() == 1 ? salon(salon).tags.get(0) : null;
      }
   }

   @Test
   public void ownerCreatesLocksAndDeletesTags() {
      signUp("Tagger", unique("tagger"));
      String salon = newSalon("Tag salon");
      SalonSessionsActivity sessions = open(salon, "Tag salon", true);
      view(sessions, R.id.show_more_button).performClick();
      // The owner's popup is expected to hold four entries; the fourth, index 3, opens tag
      // management.
      assertEquals(4, sessions.getPoput().getListView().getAdapter().getCount());
      popupItem(sessions, 3);
      TagsManagementActivity tags = next(sessions, TagsManagementActivity.class);
      View page = tags.findViewById(R.id.fragment);
      EditText title = (EditText) page.findViewById(R.id.tag_title_edit_text);
      ViewGroup container = (ViewGroup) page.findViewById(R.id.tags_container);

      page.findViewById(R.id.edit_new_tag_button).performClick();
      page.findViewById(R.id.add_tag_button).performClick();
      assertEquals(tags.getString(R.string.error_field_required), title.getError());
      // This 34-character title is expected to draw the length error.
      title.setText("A title that is longer than thirty");
      page.findViewById(R.id.add_tag_button).performClick();
      assertEquals(tags.getString(R.string.tag_length_limit), title.getError());
      title.setText("Lungs");
      // Locking before adding makes the new tag start out locked.
      page.findViewById(R.id.lock_button).performClick();
      page.findViewById(R.id.add_tag_button).performClick();
      // Waits on both the server and the screen, since the add completes asynchronously.
      waitFor("locked tag", () -> onlyTag(salon) != null && onlyTag(salon).locked && container.getChildCount() == 1);
      assertEquals("Lungs", text(container, R.id.tag_text_view));
      assertTrue(container.findViewById(R.id.lock_button).isSelected());

      page.findViewById(R.id.edit_new_tag_button).performClick();
      title.setText("Lungs");
      page.findViewById(R.id.add_tag_button).performClick();
      // String.valueOf turns a null error into "null", so the check keeps waiting instead of
      // throwing.
      waitFor("duplicate", () -> tags.getString(R.string.error_duplicated_tag_title).equals(String.valueOf(title.getError())));

      container.findViewById(R.id.lock_button).performClick();
      assertEquals(tags.getString(R.string.unlock_tag_prompt), confirm());
      waitFor("unlocked", () -> !onlyTag(salon).locked);

      // a swipe over half the tag's width asks to delete it
      View tag = container.findViewById(R.id.tag_view);
      // Before layout the width is 0, and the move below would cover no distance.
      waitFor("layout", () -> tag.getWidth() > 0);
      long t = SystemClock.uptimeMillis();
      tag.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
      // Moves 80% of the width, past the halfway mark; on a 400-pixel tag that is from x=10 to
      // x=330.
      tag.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10 + tag.getWidth() * 0.8f, 10, 0));
      tag.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10 + tag.getWidth() * 0.8f, 10, 0));
      assertEquals(tags.getString(R.string.delete_tag_prompt), confirm());
      waitFor("deleted", () -> container.getChildCount() == 0);
      synchronized (server.store()) {
         assertTrue(salon(salon).tags.isEmpty());
      }
   }
}
