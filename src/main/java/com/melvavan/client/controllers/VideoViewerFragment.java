/*
 * Plays a cached video in a zoomable, scrollable view and maps playback time to 1-based frame
 * numbers so that per-frame markers can be drawn. The frame rate is read from the file cache when
 * the view is created, and start() sets the video path. The prepared callback sets videoReady,
 * applies any pending seek and the requested play state, sizes the content and computes
 * totalFrame. While playing, a repeating timer refreshes currentFrame and redraws markers. Seeks
 * made before preparation are held in pendingSeekFrame.
 */
package com.melvavan.client.controllers;

import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.melvavan.client.R;
import com.melvavan.client.models.FileCacheManager;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.ListenableHorizontalScrollView;
import com.melvavan.client.views.ScalableScrollView;

public class VideoViewerFragment extends ImageViewerFragment {

	private VideoView videoView;

	private int originalHeight;
	private int originalWidth;
	private float currentScaledFactor;
	private float minScaledFactor;
	private int totalFrame = 0;
	private int frameRate;
	private int currentFrame;
	/**
	 * Frame to seek to once the player is prepared; onPrepared resets it to 1 after using it, so
	 * later preparations default to the first frame.
	 */
	private int pendingSeekFrame = 1;
	/**
	 * Requested playback state, set by play() even before the video is ready so that onPrepared
	 * can start playback.
	 */
	private boolean isPlaying = false;
	private boolean videoReady = false;

	private Handler timerHandler = new Handler();
	/**
	 * Reposts itself every 1000/frameRate ms (every 40 ms at 25 fps) until pause, onPause or
	 * onDestroy removes it.
	 */
	private Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			timerHandler.postDelayed(this, 1000/frameRate);
		}
	};

	private int videoPositionOnStop;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_video_viewer, container, false);
		markerLayout = (FrameLayout) rootView.findViewById(R.id.marker_layout);
		videoView = (VideoView) rootView.findViewById(R.id.videoView);
		ScalableScrollView scalableScrollView = (ScalableScrollView) rootView.findViewById(R.id.scalable_scroll_view);
		scalableScrollView.setScaleDetector(new ScaleGestureDetector(getActivity(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Multiplies the current factor by this gesture step and clamps it in
				// applyscaledFactor; markers are redrawn because their screen positions depend on
				// the scale.
				applyscaledFactor(currentScaledFactor * detector.getScaleFactor());
				updateMarkers();
				return true;
			}
		}));
		scalableScrollView.setGestureDetector(new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

			@Override
			public void onLongPress(MotionEvent e) {
				handleClick(e);
			}

			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				return handleClick(event);
			}

			private boolean handleClick(MotionEvent event) {
				if (listener != null) {
					listener.onClick(event);
				}
				return true;
			}
		}));
		scalableScrollView.setListener(new ScalableScrollView.Listener() {
			@Override
			public void onScroll() {
				updateMarkers();
			}
		});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				videoReady = true;
				mediaPlayer.setLooping(true);
				if (isPlaying) {
					play();
				}

				// videoReady is already true here, so this call seeks at once instead of storing
				// the frame again.
				seekToFrame(pendingSeekFrame);
				pendingSeekFrame = 1;

				resetContentSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
				// Duration times frames per millisecond, rounded: a 4000 ms clip at 25 fps has 100
				// frames.
				totalFrame = Math.round((float)videoView.getDuration() * frameRate / 1000);
				if (listener != null) {
					listener.onTotalFrameUpdate();
				}
			}
		});

		ListenableHorizontalScrollView horizontalScrollView = (ListenableHorizontalScrollView) rootView.findViewById(R.id.horizontal_scroll_view);
		horizontalScrollView.setListener(new ListenableHorizontalScrollView.Listener() {
			@Override
			public void onScroll() {
				updateMarkers();
			}
		});

		// Without file info the frame rate stays 0.
		if (getImageFileInfo() != null) {
			frameRate = FileCacheManager.getInstance().getVideoAttributes(getImageFileInfo().remoteFileInfo.fid).frameRate;
		}
		DLog.debug(this, "frame rate: " + frameRate);
		cursorView = (ImageView) rootView.findViewById(R.id.record_cursor);
		return rootView;
	}

	private void resetContentSize(int width, int height) {
		originalHeight = height;
		originalWidth = width;

		// Example: a 1080x1920 view and a 1920x1080 video give ratioX 0.5625 and ratioY about
		// 1.78, so the video fits by width at 0.5625.
		float ratioX = (float) getView().getWidth() / width;
		float ratioY = (float) getView().getHeight() / height;
		// The video starts scaled to fit the view by width or by height;
		// the minimum scale never exceeds 1.
		float fixFactor = Math.min(ratioX, ratioY);
		minScaledFactor = Math.min(1, fixFactor);
		applyscaledFactor(fixFactor);
	}

	private void applyscaledFactor(float preferedValue) {

		// Clamped between the fit-based minimum and the inherited MAX_SCALE, then applied by
		// resizing the VideoView's layout params.
		currentScaledFactor = Math.min(MAX_SCALE, Math.max(minScaledFactor, preferedValue));
		ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
		assert(layoutParams != null);
		layoutParams.width = (int) (originalWidth * currentScaledFactor);
		layoutParams.height = (int) (originalHeight * currentScaledFactor);
		videoView.setLayoutParams(layoutParams);
	}

	@Override
	protected void updateMarkers() {
		if (markers == null) {
			return;
		}
		if (getView() == null) {
			return;
		}
		// Markers are indexed from 0 while frames start at 1, so frame 1 uses markers.get(0).
		drawMarkers(markers.get(currentFrame - 1));
	}

	@Override
	public Point getImageAbsulotePositon() {
		int[] location = new int[2];
		videoView.getLocationOnScreen(location);
		Point pos = new Point(location[0], location[1]);
		return pos;
	}

	@Override
	public Point getImageRelativePosition() {
		// The video's screen location minus the fragment root's screen location gives the video's
		// offset inside the fragment, which changes with scrolling.
		int[] location = new int[2];
		videoView.getLocationOnScreen(location);
		Point pos = new Point(location[0], location[1]);
		getView().getLocationOnScreen(location);
		pos.x -= location[0];
		pos.y -= location[1];
		return pos;
	}

	@Override
	public float getScaledFactor() {
		return currentScaledFactor;
	}

	@Override
	public int getOriginalWidth() {
		return originalWidth;
	}

	@Override
	public int getOriginalHeight() {
		return originalHeight;
	}

	@Override
	public void seekToFrame(int frame) {
		DLog.info(this, "seek to frame: " + frame);
		if (videoReady) {
			// Frame n starts at (n - 1) / frameRate seconds, rounded up to whole ms; at 25 fps
			// frame 26 maps to 1000 ms. Progress is refreshed in a posted runnable, after this
			// call returns.
			videoView.seekTo((int)Math.ceil(1000.0 * (frame - 1) / frameRate));
			videoView.post(new Runnable() {
				@Override
				public void run() {
					updateProgress();
				}
			});
		}else {
			// Before preparation only the latest requested frame is kept.
			pendingSeekFrame = frame;
		}
	}

	@Override
	public void seekToTime(int milliseconds) {
		// Integer division truncates: 1020 ms at 25 fps gives 25 + 1 = frame 26.
		seekToFrame(frameRate * milliseconds / 1000 + 1);
	}

	@Override
	public void play() {
		DLog.debug(this, "resume");
		isPlaying = true;
		if (videoReady) {
			if (!videoView.isPlaying()) {
				DLog.debug(this, "start");
				videoView.start();
				// Markers are cleared while playback runs, and the timer is posted with no delay
				// so the first progress update is immediate.
				clearMarkers();
				timerHandler.postDelayed(timerRunnable, 0);
			}
		}
	}

	@Override
	public void pause() {
		// Returns early when not playing, so the progress update and timer removal run once per
		// pause.
		if (!isPlaying) return;
		isPlaying = false;
		videoView.pause();
		updateProgress();
		timerHandler.removeCallbacks(timerRunnable);
	}

	@Override
	public void start() {
		videoView.setVideoPath(FileCacheManager.getInstance().getCachedFilePath(getImageFileInfo().remoteFileInfo.fid));
	}

	@Override
	public void stop() {
		videoView.stopPlayback();
	}

	@Override
	protected boolean needFadeOut() {
		// Fading out applies only while playing a clip longer than 10 frames.
		return isPlaying && totalFrame > 10;
	}

	@Override
	public void updateLayout() {
		// Recomputes the fit scale from the stored video size, which also resets any zoom.
		resetContentSize(originalWidth, originalHeight);
	}

	@Override
	public int getTotalFrames() {
		return totalFrame;
	}

	@Override
	public int getCurrntFrame() {
		return currentFrame;
	}

	private void updateProgress() {
		// Inverse of the seek mapping, rounded down and capped at totalFrame. At 25 fps, 1020 ms
		// gives frame 26, and 4000 ms gives frame 101, which is capped to 100 when the clip has
		// 100 frames.
		currentFrame = Math.min(videoView.getCurrentPosition() * frameRate / 1000 + 1, totalFrame);
		if (listener != null) {
			listener.onCurrentFrameUpdate();
		}
		updateMarkers();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the timer stops it reposting after the fragment is destroyed.
		timerHandler.removeCallbacks(timerRunnable);
	}

	/*
		  Remembers the playback position on pause; if the player's position
		  differs on resume, the current frame is sought again once the video
		  is ready.
	 */
	@Override
	public void onPause() {
		videoPositionOnStop = videoView.getCurrentPosition();
		if (isPlaying) {
			isPlaying = false;
			videoView.pause();
			timerHandler.removeCallbacks(timerRunnable);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (videoView.getCurrentPosition() != videoPositionOnStop) {
			// Clearing videoReady routes seekToFrame into pendingSeekFrame, which onPrepared
			// applies.
			videoReady = false;
			seekToFrame(currentFrame);
		}
		super.onResume();
	}

}
