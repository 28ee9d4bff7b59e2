package com.melvavan.client.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.diegocarloslima.byakugallery.lib.GalleryViewPager;
import com.melvavan.client.R;
import com.melvavan.client.models.protocols.GetSessionContentTask;
import com.melvavan.client.models.protocols.RemoteFileInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Full-screen player for the movies of one slide movie area, one page per movie, with the frame
 * controls of the session browser. PPTViewerFragment has already cached the movies.
 */
public class PPTVideoActivity extends Activity {
   public static final String PARAM_FIDS = "fids";

   private List<Integer> fids;
   private GalleryViewPager viewPager;
   private VideoPagerAdapter pagerAdapter;
   private View videoControlPane;
   private TextView currentFrameLabel;
   private TextView totalFrameLabel;
   private SeekBar seekBar;
   private View playButton;
   private ImageViewerFragment previousImageViewer;
   private boolean isPlaying = true;

   @Override
   @SuppressWarnings("unchecked")
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_ppt_video);
      // The caller puts a LinkedList as Serializable, so it is read back the same way.
      fids = (List<Integer>) getIntent().getSerializableExtra(PARAM_FIDS);

      viewPager = (GalleryViewPager) findViewById(R.id.view_pager);
      videoControlPane = findViewById(R.id.video_control_pane);
      currentFrameLabel = (TextView) findViewById(R.id.current_frame_label);
      totalFrameLabel = (TextView) findViewById(R.id.total_frame_label);
      seekBar = (SeekBar) findViewById(R.id.seekBar);
      playButton = findViewById(R.id.playButton);

      playButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // A selected button means paused, so a click on a selected button resumes.
            if (view.isSelected()) {
               play();
            } else {
               pause();
            }
         }
      });

      findViewById(R.id.previousFrameButton).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Progress is the current frame minus one, so seeking to it steps back one frame.
            if (seekBar.getProgress() != 0) {
               getCurrentImageViewer().seekToFrame(seekBar.getProgress());
            }
         }
      });

      findViewById(R.id.nextFrameButton).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Progress plus two is the next one-based frame.
            if (seekBar.getProgress() < seekBar.getMax()) {
               getCurrentImageViewer().seekToFrame(seekBar.getProgress() + 2);
            }
         }
      });

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            if (b) {
               getCurrentImageViewer().seekToFrame(i + 1);
            }
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
         }
      });

      pagerAdapter = new VideoPagerAdapter(getFragmentManager());
      viewPager.setAdapter(pagerAdapter);
      viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
         @Override
         public void onPageSelected(int i) {
            viewPager.post(updateImageViewerRunnable);
         }
      });
      // Posted so it runs after the pager has made its first pages.
      viewPager.post(updateImageViewerRunnable);
   }

   private Runnable updateImageViewerRunnable = new Runnable() {
      @Override
      public void run() {
         updateImageViewer();
      }
   };

   private void play() {
      isPlaying = true;
      if (getCurrentImageViewer() != null) {
         getCurrentImageViewer().play();
      }
      playButton.setSelected(false);
   }

   private void pause() {
      isPlaying = false;
      if (getCurrentImageViewer() != null) {
         getCurrentImageViewer().pause();
      }
      playButton.setSelected(true);
   }

   /**
    * Stops the previous movie and starts the one on screen in the current play state. The
    * previous viewer is detached first so it stops updating the frame labels.
    */
   private void updateImageViewer() {
      ImageViewerFragment imageViewer = getCurrentImageViewer();
      if (imageViewer == null) {
         return;
      }
      if (previousImageViewer != null) {
         previousImageViewer.setListener(null);
         previousImageViewer.stop();
      }

      imageViewer.start();
      if (isPlaying) {
         imageViewer.play();
      } else {
         imageViewer.pause();
      }
      previousImageViewer = imageViewer;

      updateCurrentFrame();
      updateTotalFrames();
      imageViewer.setListener(new ImageViewerFragment.Listener() {
         @Override
         public void onClick(MotionEvent motionEvent) {
            // A tap shows or hides the controls.
            videoControlPane.setVisibility(videoControlPane.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
         }

         @Override
         public void onScaleFactorChanged() {
         }

         @Override
         public void onCurrentFrameUpdate() {
            updateCurrentFrame();
         }

         @Override
         public void onTotalFrameUpdate() {
            updateTotalFrames();
         }
      });
   }

   private void updateTotalFrames() {
      int totalFrame = getCurrentImageViewer().getTotalFrames();
      totalFrameLabel.setText(totalFrame + "");
      // Progress is zero-based; a 10-frame movie uses progress 0 to 9.
      seekBar.setMax(totalFrame - 1);
   }

   private void updateCurrentFrame() {
      int currentFrame = getCurrentImageViewer().getCurrntFrame();
      currentFrameLabel.setText(currentFrame + "");
      seekBar.setProgress(currentFrame - 1);
   }

   private ImageViewerFragment getCurrentImageViewer() {
      return (ImageViewerFragment) pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
   }

   private class VideoPagerAdapter extends FragmentStatePagerAdapter {
      private Map<Integer, Fragment> registeredFragments = new HashMap<Integer, Fragment>();

      public VideoPagerAdapter(FragmentManager fm) {
         super(fm);
      }

      @Override
      public int getCount() {
         return fids == null ? 0 : fids.size();
      }

      @Override
      public Fragment getItem(int i) {
         GetSessionContentTask.ImageFileInfo imageFileInfo = new GetSessionContentTask.ImageFileInfo();
         imageFileInfo.fileType = GetSessionContentTask.FILE_TYPE.MOVIE;
         imageFileInfo.remoteFileInfo = new RemoteFileInfo();
         imageFileInfo.remoteFileInfo.fid = fids.get(i);
         return ImageViewerFragment.getInstance(imageFileInfo);
      }

      /**
       * Viewers keep their file only in a field, so they are made again rather than restored.
       */
      @Override
      public Parcelable saveState() {
         return null;
      }

      @Override
      public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position) {
         Fragment fragment = (Fragment) super.instantiateItem(container, position);
         registeredFragments.put(position, fragment);
         return fragment;
      }

      @Override
      public void destroyItem(ViewGroup container, int position, Object object) {
         registeredFragments.remove(position);
         super.destroyItem(container, position, object);
      }

      public Fragment getRegisteredFragment(int position) {
         return registeredFragments.get(position);
      }
   }
}
