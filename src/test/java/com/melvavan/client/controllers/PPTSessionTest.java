package com.melvavan.client.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.melvavan.client.R;
import com.melvavan.client.ServerTestBase;
import com.melvavan.client.models.FileCacheManager;
import com.melvavan.client.models.SessionResourceService;
import com.melvavan.client.models.protocolbuffer.OperationParser.OperationRecord;
import com.melvavan.client.models.protocolbuffer.OperationParser.OperationRecord.Operation;
import com.melvavan.client.models.protocolbuffer.OperationParser.OperationRecord.Operation.OperationType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Store;

/** The seeded slide session (salon 1, sid 3): chat, full-screen browse, record playback, movie. */
public class PPTSessionTest extends ServerTestBase {

   @Before
   public void bindSessionService() {
      Application app = RuntimeEnvironment.getApplication();
      shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionResourceService.class),
            Robolectric.setupService(SessionResourceService.class).onBind(null));
   }

   /** Opens the slide session from salon 1's sessions list, as Alice, and waits for the slides. */
   private static PPTChatActivity openLecture(boolean converted) {
      login("alice@example.com", "alice123");
      Intent intent = new Intent().putExtra("salon_id", "1").putExtra("salon_name", "Radiology Round")
            .putExtra("owned_salon", true);
      Activity sessions = Robolectric.buildActivity(SalonSessionsActivity.class, intent).setup().get();
      AdapterView<?> list = (AdapterView<?>) sessions.findViewById(R.id.list_view);
      waitFor("sessions", () -> row(list, R.id.session_name_label, "Lecture: chest imaging") != null);
      row(list, R.id.session_name_label, "Lecture: chest imaging").findViewById(R.id.session_frame).performClick();
      PPTChatActivity chat = (PPTChatActivity) start(sessions, PPTChatActivity.class);
      if (converted)
         waitFor("slides", () -> chat.findViewById(R.id.full_screen_button).getVisibility() == View.VISIBLE);
      return chat;
   }

   /** Builds the activity that the given one started last. */
   private static Activity start(Activity from, Class<? extends Activity> expected) {
      Intent next = shadowOf(from).getNextStartedActivity();
      assertEquals(expected.getName(), next.getComponent().getClassName());
      return Robolectric.buildActivity(expected, next).setup().get();
   }

   /** The list's row whose view labelId shows the text, made by its adapter as the list makes it. */
   private static View row(AdapterView<?> list, int labelId, String text) {
      for (int i = 0; i < list.getAdapter().getCount(); i++) {
         View row = list.getAdapter().getView(i, null, list);
         TextView label = (TextView) row.findViewById(labelId);
         if (label != null && text.contentEquals(label.getText()))
            return row;
      }
      return null;
   }

   private static PPTViewerFragment viewer(Activity activity, int id) {
      return (PPTViewerFragment) activity.getFragmentManager().findFragmentById(id);
   }

   /** The viewer has made at least that many pages, and each shows its decoded image. */
   private static boolean decoded(PPTViewerFragment viewer, int pages) {
      ViewGroup pager = (ViewGroup) viewer.getView().findViewById(R.id.view_pager);
      for (int i = 0; i < pager.getChildCount(); i++)
         if (((ImageView) pager.getChildAt(i).findViewById(R.id.image_view)).getDrawable() == null)
            return false;
      return pager.getChildCount() >= pages;
   }

   /** The movies shown in the view, in drawing order. */
   private static List<VideoView> videos(View view) {
      List<VideoView> found = new ArrayList<>();
      if (view instanceof VideoView)
         found.add((VideoView) view);
      else if (view instanceof ViewGroup)
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            found.addAll(videos(((ViewGroup) view).getChildAt(i)));
      return found;
   }

   private static String cached(int fid) {
      return FileCacheManager.getInstance().getCachedFilePath(fid);
   }

   /** Drops the app's cached copy of the file, which outlives the test. */
   private static void uncache(int fid) {
      if (cached(fid) != null)
         new File(cached(fid)).delete();
   }

   /** Runs the clock, and so the media, by that many milliseconds. */
   private static void step(long ms) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
   }

   private static void send(Activity chat, String text) {
      ((TextView) chat.findViewById(R.id.editText)).setText(text);
      chat.findViewById(R.id.send_text_button).performClick();
   }

   @Test
   public void chatShowsSlidesWithTheirMoviesBesideTheTextChat() {
      PPTChatActivity chat = openLecture(true);
      PPTViewerFragment viewer = viewer(chat, R.id.ppt_viewer_fragment);
      assertEquals(Arrays.asList(12, 14, 15), viewer.getPageFids());
      assertEquals(0, videos(viewer.getView()).size());

      chat.findViewById(R.id.next_page_button).performClick();
      waitFor("page 2", () -> viewer.getCurrentPage() == 1 && decoded(viewer, 2));
      assertEquals("2/3", ShadowToast.getTextOfLatestToast());
      // Each movie area of page 2 plays its movie over it: the 640x480 page fits the 320x211
      // viewer at scale 0.44 from x 19, so the area 360,200 240x180 is at 177,87 105x79
      List<VideoView> videos = videos(viewer.getView());
      assertEquals(2, videos.size());
      assertEquals(cached(16), shadowOf(videos.get(0)).getVideoPath());
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videos.get(0).getLayoutParams();
      assertEquals(Arrays.asList(177, 87, 105, 79), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
      assertTrue(videos.get(0).isPlaying());

      AdapterView<?> threads = (AdapterView<?>) chat.findViewById(R.id.list_view);
      send(chat, "Page 2 shows the clip");
      waitFor("sent text", () -> row(threads, R.id.content_label, "Page 2 shows the clip") != null);
      synchronized (server.store()) {
         List<Store.SessionThread> stored = server.store().sessions.get(3).threads;
         assertEquals("Page 2 shows the clip", stored.get(stored.size() - 1).content.optString("msg"));
      }
   }

   @Test
   public void browseShowsThePageStripAndJumpsToATappedPage() {
      PPTChatActivity chat = openLecture(true);
      chat.findViewById(R.id.full_screen_button).performClick();
      PPTBrowseActivity browse = (PPTBrowseActivity) start(chat, PPTBrowseActivity.class);
      ViewGroup strip = (ViewGroup) ((ViewGroup) browse.findViewById(R.id.preview_list_view)).getChildAt(0);
      waitFor("page strip", () -> strip.getChildCount() == 3);
      // Only page 2 has movies, and its preview says so
      assertEquals("2", ((TextView) strip.getChildAt(1).findViewById(R.id.page_number_label)).getText().toString());
      assertEquals(View.GONE, strip.getChildAt(0).findViewById(R.id.image_view_with_movies).getVisibility());
      assertEquals(View.VISIBLE, strip.getChildAt(1).findViewById(R.id.image_view_with_movies).getVisibility());

      strip.getChildAt(2).findViewById(R.id.preview_area).performClick();
      waitFor("page 3", () -> viewer(browse, R.id.fragment).getCurrentPage() == 2);
      assertTrue(strip.getChildAt(2).isActivated());
      browse.findViewById(R.id.quit_full_screen_button).performClick();
      assertTrue(browse.isFinishing());
   }

   @Test
   public void movieOfAPagePlaysFullScreen() {
      PPTChatActivity chat = openLecture(true);
      PPTViewerFragment viewer = viewer(chat, R.id.ppt_viewer_fragment);
      viewer.setCurrentPage(1);
      waitFor("movies", () -> videos(viewer.getView()).size() == 2);
      VideoView inPage = videos(viewer.getView()).get(0);
      long t = SystemClock.uptimeMillis();
      inPage.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
      inPage.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
      assertEquals(Arrays.asList(16), shadowOf(chat).peekNextStartedActivity().getSerializableExtra("fids"));

      Activity player = start(chat, PPTVideoActivity.class);
      waitFor("movie", () -> videos(player.findViewById(R.id.view_pager)).size() == 1);
      VideoView movie = videos(player.findViewById(R.id.view_pager)).get(0);
      assertEquals(cached(16), shadowOf(movie).getVideoPath());
      // The 2 s clip at 10 frames a second, once the media framework has it ready
      shadowOf(movie).setDuration(2000);
      shadowOf(movie).getOnPreparedListener().onPrepared(new MediaPlayer());
      assertEquals("20", ((TextView) player.findViewById(R.id.total_frame_label)).getText().toString());
      assertTrue(movie.isPlaying());
      player.findViewById(R.id.playButton).performClick();
      assertFalse(movie.isPlaying());
   }

   /** Opens the session's record, whose sound (AAC) the media framework plays as a clip of that length. */
   private static PPTRecordPlaybackActivity openRecord(int soundMs) {
      PPTChatActivity chat = openLecture(true);
      AdapterView<?> threads = (AdapterView<?>) chat.findViewById(R.id.list_view);
      // The record opens once its files are downloaded
      waitFor("record", () -> {
         if (threads.getAdapter().getCount() > 0)
            threads.getAdapter().getView(0, null, threads).findViewById(R.id.open_thread_area).performClick();
         return shadowOf(chat).peekNextStartedActivity() != null;
      });
      String sound = cached(shadowOf(chat).peekNextStartedActivity().getIntExtra("sound_record_fid", 0));
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chat, Uri.fromFile(new File(sound))),
            new ShadowMediaPlayer.MediaInfo(soundMs, 0));
      PPTRecordPlaybackActivity playback = (PPTRecordPlaybackActivity) start(chat, PPTRecordPlaybackActivity.class);
      PPTViewerFragment viewer = viewer(playback, R.id.fragment);
      waitFor("playback", () -> viewer.getView().findViewById(R.id.ppt_view).getVisibility() == View.VISIBLE && decoded(viewer, 2));
      return playback;
   }

   @Test
   public void recordPlaysBackPagesCursorAndMoviesInTimeWithTheSound() {
      PPTRecordPlaybackActivity playback = openRecord(5000); // its sound a 5 s clip
      PPTViewerFragment viewer = viewer(playback, R.id.fragment);
      assertEquals(0, viewer.getCurrentPage());

      step(1100); // GOTO_PAGE 1 at 1 s
      assertEquals(1, viewer.getCurrentPage());
      List<VideoView> videos = videos(viewer.getView());
      assertTrue(videos.get(0).isPlaying() && videos.get(1).isPlaying());
      step(1000); // TOGGLE_PLAY of movie 0 at 2 s
      assertFalse(videos.get(0).isPlaying());
      assertTrue(videos.get(1).isPlaying());
      step(200); // BRING_VIEW_TO_FRONT of movie 0 at 2.2 s
      assertEquals(Arrays.asList(videos.get(1), videos.get(0)), videos(viewer.getView()));

      // CURSOR_PATH from 2.5 s, a point each 0.2 s: at 2.7 s it shows (450,280) on the page, which the
      // full-screen 320x470 viewer shows at scale 0.5 from y 115, centred on the 24 pixel cursor
      step(400);
      View cursor = ((View) videos.get(0).getParent().getParent()).findViewById(R.id.record_cursor);
      assertEquals(View.VISIBLE, cursor.getVisibility());
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cursor.getLayoutParams();
      assertEquals(Arrays.asList(213, 243), Arrays.asList(lp.leftMargin, lp.topMargin));
      step(500);
      assertEquals(View.GONE, cursor.getVisibility());

      // Paused, the record waits with its sound; GOTO_PAGE 2 comes at 4 s of sound
      playback.findViewById(R.id.record_control_button).performClick();
      step(2000);
      assertEquals(1, viewer.getCurrentPage());
      playback.findViewById(R.id.record_control_button).performClick();
      step(1000);
      assertEquals(2, viewer.getCurrentPage());
      step(1000);
      assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ppt_record_playback_finish_prompt), ShadowToast.getTextOfLatestToast());
      assertTrue(playback.isFinishing());
   }

   @Test
   public void slidesStillConvertingAreAskedForAgainWhenTheSessionChanges() {
      Store.Ppt ppt;
      int source;
      synchronized (server.store()) {
         source = server.store().ppts.keySet().iterator().next();
         ppt = server.store().ppts.remove(source);
      }
      PPTChatActivity chat;
      try {
         chat = openLecture(false);
         TextView prompt = (TextView) chat.findViewById(R.id.current_action_label);
         waitFor("-700", () -> RuntimeEnvironment.getApplication().getString(R.string.waiting_server_parsing_prompt).contentEquals(prompt.getText()));
      } finally {
         synchronized (server.store()) {
            server.store().ppts.put(source, ppt);
         }
      }
      // A new thread in the session is pushed to the screen, which asks for the slides again
      send(chat, "Converted yet?");
      View fullScreen = chat.findViewById(R.id.full_screen_button);
      waitFor("slides", () -> fullScreen.getVisibility() == View.VISIBLE);
      assertEquals(3, viewer(chat, R.id.ppt_viewer_fragment).getPageFids().size());

      // Once shown, the slides stay on their page through later changes of the session
      viewer(chat, R.id.ppt_viewer_fragment).setCurrentPage(1);
      AdapterView<?> threads = (AdapterView<?>) chat.findViewById(R.id.list_view);
      for (String text : Arrays.asList("Page 2 now", "Still page 2")) {
         send(chat, text);
         waitFor(text, () -> row(threads, R.id.content_label, text) != null);
      }
      assertEquals(1, viewer(chat, R.id.ppt_viewer_fragment).getCurrentPage());
   }

   @Test
   public void longRecordStartingOnAMoviePageShowsItsMoviesAsRecorded() throws Exception {
      // A two-hour record that starts on page 2 with movie 0 paused and in front, plays it at 1 s, and
      // leaves the page and comes back to it at 1.5 s and 2 s
      Store.StoredFile screen;
      Store.SessionThread record;
      byte[] seeded;
      synchronized (server.store()) {
         record = server.store().sessions.get(3).threads.stream().filter(t -> t.type.equals("RECORDING")).findFirst().get();
         screen = server.store().files.get(record.content.getInt("screen_fid"));
         seeded = screen.data;
         screen.data = OperationRecord.newBuilder().setStartStatus(OperationRecord.StartStatus.newBuilder().setPage(1)
               .addTheStatus(OperationRecord.StartStatus.ViewerStatus.newBuilder().setVid(0).setPlaying(false)))
               .addOperationList(Operation.newBuilder().setType(OperationType.BRING_VIEW_TO_FRONT).setTime(0).setVidBroughtToFront(0))
               .addOperationList(Operation.newBuilder().setType(OperationType.TOGGLE_PLAY).setTime(1000)
                     .setTogglePlay(Operation.TogglePlayOperation.newBuilder().setVid(0)))
               .addOperationList(Operation.newBuilder().setType(OperationType.GOTO_PAGE).setTime(1500).setNewPage(0))
               .addOperationList(Operation.newBuilder().setType(OperationType.GOTO_PAGE).setTime(2000).setNewPage(1))
               .build().toByteArray();
         record.content.put("screen_size", screen.data.length);
      }
      PPTRecordPlaybackActivity playback;
      try {
         uncache(screen.fid);
         playback = openRecord(7_200_000);
      } finally {
         synchronized (server.store()) {
            screen.data = seeded;
            record.content.put("screen_size", seeded.length);
         }
         uncache(screen.fid);
      }
      PPTViewerFragment viewer = viewer(playback, R.id.fragment);
      assertEquals(1, viewer.getCurrentPage());
      // Movie 0 (at x 360 on the page, 180 on screen) is drawn last, paused; movie 1 plays
      List<VideoView> videos = videos(viewer.getView());
      assertEquals(180, ((FrameLayout.LayoutParams) videos.get(1).getLayoutParams()).leftMargin);
      assertFalse(videos.get(1).isPlaying());
      assertTrue(videos.get(0).isPlaying());
      step(1100);
      assertTrue(videos.get(1).isPlaying());
      step(1000);
      assertTrue(videos(viewer.getView()).get(0).isPlaying() && videos(viewer.getView()).get(1).isPlaying());

      // Near its end the progress bar spans nearly the whole width
      ShadowSystemClock.advanceBy(Duration.ofMillis(7_000_000));
      shadowOf(Looper.getMainLooper()).idle();
      int width = playback.findViewById(android.R.id.content).getWidth();
      assertEquals(width * 7_002_100L / 7_200_000, playback.findViewById(R.id.record_progress_view).getLayoutParams().width);
   }
}
