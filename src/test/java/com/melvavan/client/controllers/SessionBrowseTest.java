/*
 * Drives the session browse screen under Robolectric against the stub server: most tests open a
 * salon's sessions, then a chat, then a thread from it, and check video frame stepping, recorded
 * playback, markers, remarks, and how the screen copes with a lost file, a closed screen or a
 * session switch. Steps on the main looper are run by hand, either by idling it or by advancing
 * its clock, because the screens post their work there. Downloads and server answers are polled
 * for with waitFor. The inherited binder is the single service instance that every screen binds,
 * so its thread status list shows when a thread's files are in.
 */
package com.melvavan.client.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.melvavan.client.R;
import com.melvavan.client.models.FileCacheManager;
import com.melvavan.client.models.JoinedSalonsManager;
import com.melvavan.client.models.SessionResourceService;
import com.melvavan.client.models.protocols.CreateMarkerTask;
import com.melvavan.client.models.protocols.GetSessionContentTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import org.json.JSONObject;

import java.io.File;
import java.time.Duration;
import java.util.List;

import stubserver.Store;

public class SessionBrowseTest extends SessionTestBase {

   /** Opens the chat, waits for thread i's files, taps it and builds the browse screen it starts. */
   private SessionBrowseActivity browse(String salon, String title, int i) {
      SessionChatActivity chat = openChat(salon, title, false);
      ListView list = (ListView) view(chat, R.id.list_view);
      // The row count is tested first, so the thread status is read only once a row for index i is
      // shown; tapping before the thread is finished would open a screen whose files are still
      // missing.
      waitFor("thread " + i, () -> list.getCount() > i && binder.getThreadsStatus().get(i).isFinished());
      row(list, i).findViewById(R.id.open_thread_area).performClick();
      return next(chat, SessionBrowseActivity.class);
   }

   /** Taps the seed's recording, its sound lasting millis, in its chat once its files are cached; a lost screen file is gone then. */
   private SessionBrowseActivity record(int millis, boolean screenFileLost) {
      SessionChatActivity chat = openChat("1", "Chest X-ray, right lower lobe", false);
      ListView list = (ListView) view(chat, R.id.list_view);
      // The recording is the fourth row of the seed session, index 3; all four rows must be listed
      // and its files cached before the tap.
      waitFor("record", () -> list.getCount() == 4 && binder.getThreadsStatus().get(3).isFinished());
      // what plays is the AAC rendition (fid 8) of the recording's sound
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
            Uri.fromFile(new File(FileCacheManager.getInstance().getCachedFilePath(8)))), new ShadowMediaPlayer.MediaInfo(millis, 0));
      // The screen file is deleted after caching but before the tap, so the browse screen meets a
      // missing file only when it starts playback.
      if (screenFileLost)
         new File(FileCacheManager.getInstance().getCachedFilePath(
               ((GetSessionContentTask.RecordThread) binder.getThreadsStatus().get(3).thread).screenFile.fid)).delete();
      row(list, 3).findViewById(R.id.open_thread_area).performClick();
      return next(chat, SessionBrowseActivity.class);
   }

   /**
    * Advances the main looper's clock by millis and runs everything that falls due, so a
    * recording's timed operations fire as if that much time had passed.
    */
   private static void play(long millis) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
   }

   @Test
   public void browsesDicomStudyAsVideoWithFrameControlsStudiesAndInformation() {
      SessionBrowseActivity browse = browse("1", "CT head, axial series", 0);
      View screen = browse.getWindow().getDecorView();
      VideoView video = (VideoView) view(browse, R.id.videoView);
      // The video path is set asynchronously once the study file is cached, so it is polled for
      // rather than read at once.
      waitFor("video", () -> shadowOf(video).getVideoPath() != null);
      assertEquals(FileCacheManager.getInstance().getCachedFilePath(11), shadowOf(video).getVideoPath());
      // The shadow VideoView never prepares by itself, so the duration is set and onPrepared is
      // fired by hand; the idle then runs whatever the listener posts.
      shadowOf(video).setDuration(2000);
      shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
      shadowOf(Looper.getMainLooper()).idle();
      // 2 s at the study's 10 frames a second
      assertEquals("20", text(screen, R.id.total_frame_label));
      assertEquals("1", text(screen, R.id.current_frame_label));
      view(browse, R.id.playButton).performClick();
      assertTrue(view(browse, R.id.playButton).isSelected());
      // Each next-frame press is followed by an idle so the posted label update runs; two presses
      // from frame 1 give frame 3.
      for (int i = 0; i < 2; i++) {
         view(browse, R.id.nextFrameButton).performClick();
         shadowOf(Looper.getMainLooper()).idle();
      }
      assertEquals("3", text(screen, R.id.current_frame_label));
      view(browse, R.id.previousFrameButton).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("2", text(screen, R.id.current_frame_label));
      // played on to halfway through frame 2, it is still frame 2
      video.seekTo(150);
      view(browse, R.id.playButton).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("2", text(screen, R.id.current_frame_label));

      view(browse, R.id.open_drawer_button).performClick();
      ListView studies = ((ChooseStudyFragment) browse.getFragmentManager().findFragmentById(R.id.choose_study_fragment)).getListView();
      // A one-study thread yields a single drawer row, and its image number label reads 1.
      assertEquals(1, studies.getCount());
      assertEquals("1", text(row(studies, 0), R.id.image_num_label));

      view(browse, R.id.dicom_information_button).performClick();
      View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
      // Each label is its prompt string with the value appended directly, with no separator.
      assertEquals(browse.getString(R.string.gender_prompt) + browse.getString(R.string.gender_male), text(info, R.id.gender_label));
      assertEquals(browse.getString(R.string.patient_dob_prompt) + "1962-03-14", text(info, R.id.dob_label));
      assertEquals(browse.getString(R.string.image_date_prompt) + "2024-01-05", text(info, R.id.image_date_label));
      assertEquals(browse.getString(R.string.no_remark_prompt), text(info, R.id.remark_text_view));

      // the study is cached now: opening the session again downloads nothing
      SessionResourceService.InterfaceBinder again = (SessionResourceService.InterfaceBinder)
            Robolectric.buildService(SessionResourceService.class).create().get().onBind(null);
      // A one-slot array, because the anonymous listener can only write to an effectively final
      // holder; null means no update has arrived yet.
      final Boolean[] finishedOnArrival = new Boolean[1];
      again.addListener(new SessionResourceService.Listener() {
         public void onSessionUpdate(boolean changed) {
            // Records whether thread 0 was already finished on the first update; had anything been
            // downloaded, it would still be unfinished at that point.
            finishedOnArrival[0] = again.getThreadsStatus().get(0).isFinished();
         }
      });
      again.setSid("2");
      again.updateSession();
      waitFor("session content", () -> finishedOnArrival[0] != null);
      assertTrue(finishedOnArrival[0]);
   }

   @Test
   public void playsBackRecordingApplyingOperationsInOrder() {
      // Timeline for a 3000 ms recording: the clock reaches 600, 1600, 2600 and finally 3200 ms,
      // so each step lands just after one timed operation and the last lands past the end.
      SessionBrowseActivity browse = record(3000, false);
      ViewPager pager = (ViewPager) view(browse, R.id.view_pager);
      View marker = view(browse, R.id.marker_show_radio_button);
      assertTrue(browse.sessionBrowseFragment.recordController.isRecord());
      assertEquals(View.GONE, view(browse, R.id.video_control_pane).getVisibility());
      play(600);   // cursor path from 500 ms
      assertEquals(View.VISIBLE, view(browse, R.id.record_cursor).getVisibility());
      assertTrue(marker.isSelected());
      play(1000);  // markers toggled at 1500 ms
      assertFalse(marker.isSelected());
      assertEquals(0, pager.getCurrentItem());
      play(1000);  // second image opened at 2500 ms
      assertEquals(1, pager.getCurrentItem());
      play(600);   // the end: the controls come back
      assertFalse(browse.sessionBrowseFragment.recordController.isRecord());
      assertEquals(View.VISIBLE, view(browse, R.id.video_control_pane).getVisibility());

      // the marker list opens a marker; only its creator may delete it
      ListView markers = ((ChooseMarkerFragment) browse.getFragmentManager().findFragmentById(R.id.choose_marker_fragment)).getListView();
      assertEquals("Opacity", text(row(markers, 0), R.id.title_label));
      // The seed's marker was not created by this test's user, so a long click shows a toast
      // instead of a confirmation.
      markers.getOnItemLongClickListener().onItemLongClick(markers, row(markers, 0), 0, 0);
      assertEquals(browse.getString(R.string.cant_delete_marker), ShadowToast.getTextOfLatestToast());
      // Clicking the marker moves the pager to the marker's image, which is the first one; the
      // idle lets the posted page change run.
      markers.performItemClick(row(markers, 0), 0, 0);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(0, pager.getCurrentItem());
   }

   @Test
   public void longRecordingFillsItsProgressBarAndALostOneLeavesRecordMode() {
      ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
      // The shadow of the player the screen creates is captured here, so its position can be set
      // from the test.
      ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = shadow);
      SessionBrowseActivity browse = record(7_200_000, false);
      // At 7,000,000 of 7,200,000 ms the played share is 70/72; the bar is checked as container
      // width times 70, divided by 72, in integer arithmetic.
      player[0].setCurrentPosition(7_000_000);
      // Lets the screen's timed progress update run at least once after the position was set.
      play(400);
      View bar = view(browse, R.id.progress_view);
      assertEquals(view(browse, R.id.container).getWidth() * 70 / 72, bar.getLayoutParams().width);

      // With the screen file gone, the recording cannot play: the screen leaves record mode, shows
      // the video controls again and toasts a general error.
      browse = record(3000, true);
      assertFalse(browse.sessionBrowseFragment.recordController.isRecord());
      assertEquals(View.VISIBLE, view(browse, R.id.video_control_pane).getVisibility());
      assertEquals(browse.getString(R.string.error_other_reason), ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void anotherSessionWhileTheSoundsFidIsLookedUpLoadsAlone() throws Exception {
      binder.setSid("1");
      binder.updateSession();
      // task by task until the images and the record's screen file (fid 9) are in: the sound's fid is being looked up
      List<SessionResourceService.ThreadStatus> threads = binder.getThreadsStatus();
      // The main looper runs one task at a time rather than being idled, so the loop can stop in
      // the narrow state where the images and fid 9 are cached but the sound's fid lookup has not
      // finished.
      for (long end = System.currentTimeMillis() + 20000; threads.size() < 4 || !threads.get(0).isFinished()
            || FileCacheManager.getInstance().getCachedFilePath(9) == null; ) {
         // Fails the test if that state is not reached within 20 s.
         assertTrue(System.currentTimeMillis() < end);
         if (shadowOf(Looper.getMainLooper()).isIdle())
            Thread.sleep(10);
         else
            shadowOf(Looper.getMainLooper()).runOneTask();
      }
      // Switching sessions now leaves the pending lookup of session 1 to answer after session 2
      // has begun loading.
      binder.setSid("2");
      binder.updateSession();
      waitFor("the other session", () -> threads.size() == 1 && threads.get(0).isFinished());
      // the first session's sound is no part of it
      assertTrue(binder.getSoundFidMap().isEmpty());
   }

   @Test
   public void createsAndDeletesMarkerWithWizardAndEditsRemark() throws Exception {
      String salon = newUserWithSalon("marker");
      String sid = newSession(salon, "Case", -1);
      SessionBrowseActivity browse = browse(salon, "Case", 0);
      // the marker is placed on the image, once it is decoded
      waitFor("image", () -> ((ImageView) view(browse, R.id.image_view)).getDrawable() != null);

      view(browse, R.id.add_marker_button).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(browse.getString(R.string.adding_marker_prompt), browse.getTitle().toString());
      Dialog wizard = ShadowDialog.getLatestDialog();
      assertTrue(wizard instanceof CreateMarkerWizardPage1Dialog);
      wizard.findViewById(R.id.ok_button).performClick();
      wizard = ShadowDialog.getLatestDialog();
      assertTrue(wizard instanceof CreateMarkerWizardPage2Dialog);
      wizard.findViewById(R.id.ok_button).performClick();

      view(browse, R.id.enter_desc_button).performClick();
      Dialog desc = ShadowDialog.getLatestDialog();
      EditText descText = (EditText) desc.findViewById(R.id.description_edit_text);
      // This text is 37 characters long; it must leave an error on the field, while the
      // 11-character text sent next is accepted.
      descText.setText("A description much longer than thirty");
      desc.findViewById(R.id.send_button).performClick();
      assertEquals(browse.getString(R.string.marker_too_long_prompt), descText.getError().toString());
      descText.setText("Apex nodule");
      desc.findViewById(R.id.send_button).performClick();
      ListView markers = ((ChooseMarkerFragment) browse.getFragmentManager().findFragmentById(R.id.choose_marker_fragment)).getListView();
      waitFor("marker", () -> markers.getCount() == 1);
      assertEquals("Apex nodule", text(row(markers, 0), R.id.title_label));
      // The store is read under its lock so the check cannot interleave with the server writing to
      // it.
      synchronized (server.store()) {
         // placed where the crosshair starts: the middle of the 400 x 300 image
         List<Store.SessionThread> threads = server.store().sessions.get(Integer.parseInt(sid)).threads;
         // The new marker is the session's last thread.
         JSONObject placed = threads.get(threads.size() - 1).content;
         assertEquals(200, placed.getInt("x"));
         assertEquals(150, placed.getInt("y"));
      }

      view(browse, R.id.dicom_information_button).performClick();
      Dialog info = ShadowDialog.getLatestDialog();
      ((EditText) info.findViewById(R.id.remark_edit_text)).setText("Left apex");
      info.findViewById(R.id.ok_button).performClick();
      // The remark is saved through the server, and the information button turns selected once the
      // screen knows a remark exists.
      waitFor("remark", () -> view(browse, R.id.dicom_information_button).isSelected());

      markers.getOnItemLongClickListener().onItemLongClick(markers, row(markers, 0), 0, 0);
      // As the marker's creator, this user gets a confirmation prompt instead of the refusal toast
      // seen on the seed marker.
      assertEquals(browse.getString(R.string.delete_marker_prompt), confirm());
      waitFor("marker deleted", () -> markers.getCount() == 0);
   }

   @Test
   public void markerDeletionAnsweredAfterTheScreenClosedAndAScreenTurnedBeforeBinding() {
      String salon = newUserWithSalon("leaver");
      String sid = newSession(salon, "Case", -1);
      SessionChatActivity chat = openChat(salon, "Case", false);
      waitFor("thread", () -> binder.getThreadsStatus().size() == 1);
      // The handlers are empty because the result is observed through the chat list, which shows
      // the marker as a second row.
      new CreateMarkerTask().execute(sid, binder.getThreadsStatus().get(0).thread.tid, 5, 0, 200, 150, "Apex", new CreateMarkerTask.ResponseHandler() {
         public void onSuccess() {}
         public void onFailure() {}
         public void onNotExist() {}
      });
      ListView list = (ListView) view(chat, R.id.list_view);
      waitFor("marker", () -> list.getCount() == 2 && binder.getThreadsStatus().get(0).isFinished());
      row(list, 0).findViewById(R.id.open_thread_area).performClick();
      ActivityController<SessionBrowseActivity> browse = Robolectric.buildActivity(SessionBrowseActivity.class,
            shadowOf(chat).getNextStartedActivity()).setup();
      ListView markers = ((ChooseMarkerFragment) browse.get().getFragmentManager().findFragmentById(R.id.choose_marker_fragment)).getListView();
      // The salon is joined and the test waits for the membership before deleting, so only the
      // screen's closing is left to race the answer.
      JoinSalonHelper.joinSalonAndDo(salon, new JoinSalonHelper.JoinedSalonListener() {
         public void onJoined() {}
         public void onFailed() {}
      });
      waitFor("joined", () -> JoinedSalonsManager.getInstance().isInSalon(salon));
      markers.getOnItemLongClickListener().onItemLongClick(markers, row(markers, 0), 0, 0);
      confirm();
      // closed while the deletion is on its way
      browse.pause().stop().destroy();
      // the deletion's push updates the session after the answer came
      waitFor("marker gone", () -> binder.getThreadsStatus().size() == 1);

      // turned before the session's service is bound, the screen still shows its session
      Bundle saved = new Bundle();
      // Only create runs here, so the state is saved before the service binding completes.
      Robolectric.buildActivity(SessionBrowseActivity.class, browse.getIntent()).create().saveInstanceState(saved);
      SessionBrowseActivity turned = Robolectric.buildActivity(SessionBrowseActivity.class, browse.getIntent()).setup(saved).get();
      ListView studies = ((ChooseStudyFragment) turned.getFragmentManager().findFragmentById(R.id.choose_study_fragment)).getListView();
      waitFor("studies", () -> studies.getCount() == 1);
   }
}
