/*
 * Shows one presentation page as a zoomable tiled background image, with looping video views laid
 * over it and an optional cursor marker. Video commands (play, toggle, seek, bring to front,
 * pause) that arrive while the page is not the current one are stored in startStatuses, topVid and
 * isPaused. They are applied when updateVideos builds the views, which needs both
 * setCurrentShowed(true) and a resumed fragment. Each change to the image matrix re-runs
 * updateVideos, which re-derives every video's margins and size so the overlays follow pan and
 * zoom. A video index vid is its position in both pageInfo.movieInfos and videoViews.
 */
package com.melvavan.client.controllers;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.diegocarloslima.byakugallery.lib.TileBitmapDrawable;
import com.diegocarloslima.byakugallery.lib.TouchImageView;
import com.melvavan.client.R;
import com.melvavan.client.models.FileCacheManager;
import com.melvavan.client.utils.DLog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PPTPageViewerFragment extends Fragment {
	private static final String PARAM_PAGE_INFO = "page_info";
	
	private Listener listener;
	
	/**
	 * Pending state per video index, written only while the page is hidden; updateVideos removes
	 * each entry as it builds that video.
	 */
	private HashMap<Integer, VideoStatus> startStatuses = new HashMap<>();
	
	private TouchImageView imageView;
	private View cursorView;
	private FrameLayout videoLayout;
	private List<VideoView> videoViews;
	private PageInfo pageInfo;
	
	private boolean currentShowed;
	/**
	 * Pending bring-to-front request; -1 means none.
	 */
	private int topVid = -1;
	/**
	 * When true, a tap on a video opens PPTVideoActivity; when false, taps go to the listener and
	 * onPause/onResume keep video positions paused.
	 */
	private boolean isNotPPTRecord = true;
	
	/**
	 * Per-index play state captured by pauseVideoes, so resumeVideoes restarts only the videos
	 * that were playing.
	 */
	private List<Boolean> originalPlayStates = new LinkedList<>();
	/**
	 * Set when pauseVideoes runs while hidden, so updateVideos pauses the views it builds and
	 * records their prior state.
	 */
	private boolean isPaused = false;
	private List<Integer> videoTimeListOnStop = new LinkedList<>();
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	/**
	 * Needs onCreateView to have run, because hiding touches videoLayout; hiding discards the
	 * views, and the next show rebuilds them from pageInfo plus any stored statuses.
	 */
	public void setCurrentShowed(boolean isCurrentShowed) {
		DLog.info(this, "set current showed " + this);
		this.currentShowed = isCurrentShowed;
		if (currentShowed) {
			updateVideos();
		} else {
			videoLayout.removeAllViews();
			videoViews = null;
		}
	}
	
	public void setNotPPTRecord(boolean isNotPPTRecord) {
		this.isNotPPTRecord = isNotPPTRecord;
	}
	
	public static PPTPageViewerFragment newInstance(PageInfo pageInfo) {
        final PPTPageViewerFragment fragment = new PPTPageViewerFragment();

        final Bundle args = new Bundle();
        args.putSerializable(PARAM_PAGE_INFO, pageInfo);
        fragment.setArguments(args);

        return fragment;
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Positions are saved in videoViews order so onResume can match them by index.
		if (videoViews != null && !isNotPPTRecord) {
			pauseVideoes();
			videoTimeListOnStop.clear();
			for (VideoView vv:videoViews) {
				videoTimeListOnStop.add(vv.getCurrentPosition());
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every video is started first; in record mode each one is then seeked to its saved
		// position and paused, so the videos come back paused where they stopped.
		if (videoViews != null)
			for (VideoView vv:videoViews)
				vv.start();
		
		if (!isNotPPTRecord && videoViews != null && videoTimeListOnStop != null) {
			int i = 0;
			for (VideoView vv : videoViews) {
				vv.seekTo(videoTimeListOnStop.get(i++));
				vv.pause();
			}
		}
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ppt_page_viewer, container, false);
		pageInfo = (PageInfo) getArguments().getSerializable(PARAM_PAGE_INFO);
		
		imageView = (TouchImageView) view.findViewById(R.id.image_view);
		
		cursorView = view.findViewById(R.id.record_cursor);
		
		final View progressBar = view.findViewById(R.id.progress_bar);
		
		DLog.info(this, "on create " + this);
		// Initialization
		TileBitmapDrawable.attachTileBitmapDrawable(imageView,
				FileCacheManager.getInstance().getCachedFilePath(pageInfo.backgoundFid), 
				null,
				new TileBitmapDrawable.OnInitializeListener() {
					@Override
					public void onStartInitialization() {
						progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onEndInitialization() {
						progressBar.setVisibility(View.GONE);
					}
				});
		
		videoLayout = (FrameLayout) view.findViewById(R.id.video_layout);
		
		imageView.setListener(new TouchImageView.Listener() {
			@Override
			public void onScaleFactorChanged() {
				
			}
	
			@Override
			public void onMatrixChanged() {
				updateVideos();
			}
	
			@Override
			public void onClick(MotionEvent e) {
				if (listener != null)
					listener.onClick();
			}
		});
		
		return view;
	}

	public void hideCursor() {
		cursorView.setVisibility(View.GONE);
	}
	
	public void setCursorPosition(int x, int y) {
		float[] m = new float[9];
		this.imageView.getCurrentMatrix().getValues(m);
		cursorView.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cursorView.getLayoutParams();
		// Page units are mapped to screen pixels as x * scale * originalWidth / pageInfo.width +
		// translate, then half the cursor width is subtracted to centre it; for example page width
		// 1000, original width 2000, scale 0.5, translate 10 and x 400 give 400 + 10 = 410 before
		// centring.
		lp.leftMargin = (int) (x * m[Matrix.MSCALE_X] * imageView.getOriginalWidth() / pageInfo.width + m[Matrix.MTRANS_X] - cursorView.getWidth() / 2);
		lp.topMargin  = (int) (y * m[Matrix.MSCALE_Y] * imageView.getOriginalHeight() / pageInfo.height + m[Matrix.MTRANS_Y] - cursorView.getHeight() / 2);
		cursorView.setLayoutParams(lp);
	}
	
	public void openFile(int vid, int fid) {
	}
	
	/**
	 * While hidden the request is stored for updateVideos; while shown it acts on the live view at
	 * index vid.
	 */
	public void setVideoPlaying(int vid, boolean isPlaying, int time) {
		if (!currentShowed) {
			if (!startStatuses.containsKey(vid)) 
				startStatuses.put(vid, new VideoStatus());
			startStatuses.get(vid).isPlaying = isPlaying;
			startStatuses.get(vid).startTime = time;
		} else {
			if (isPlaying)
				videoViews.get(vid).start();
			else
				videoViews.get(vid).pause();
			videoViews.get(vid).seekTo(time);
		}
	}
	
	public void toggleVideoPlaying(int vid, int time) {
		if (!currentShowed) {
			if (!startStatuses.containsKey(vid)) 
				startStatuses.put(vid, new VideoStatus());
			// A new VideoStatus starts as playing, so the first toggle received while hidden
			// leaves the video paused.
			startStatuses.get(vid).isPlaying = !startStatuses.get(vid).isPlaying;
			startStatuses.get(vid).startTime = time;
		} else {
			VideoView vv = videoViews.get(vid);
			if (vv.isPlaying())
				vv.pause(); 
			else 
				vv.start();
			vv.seekTo(time);
		}
	}
	
	public void bringVideoToFront(int vid) {
		topVid = vid;
		if (currentShowed) {
			doBringVideoToFront();
		}
	}
	
	/**
	 * An index outside videoViews is only logged, and topVid keeps the request.
	 */
	private void doBringVideoToFront() {
		if (topVid < 0 || topVid >= videoViews.size())
			DLog.error(this, "vid: " + topVid + " out of scope.");
		else {
			
			videoLayout.bringChildToFront(videoViews.get(topVid));
			topVid = -1;
		}
	}
	
	public void pauseVideoes() {
		// Cleared first so states from an earlier pause never mix with this one.
		originalPlayStates.clear();
		if (!currentShowed)
			isPaused = true;
		else if (videoViews != null) {
			for (VideoView vv:videoViews) {
				originalPlayStates.add(vv.isPlaying());
				vv.pause();
			}
		}
	}
	
	public void resumeVideoes() {
		if (currentShowed) {
			// Index i matches videoViews because states were added in list order, here or in
			// updateVideos.
			for (int i = 0; i < originalPlayStates.size(); i++) {
				if (originalPlayStates.get(i))
					videoViews.get(i).start();
			}
		}
		isPaused = false;
		originalPlayStates.clear();
	}
	
	public void seekVideo(int vid, int time) {
		if (!currentShowed) {
			if (!startStatuses.containsKey(vid)) {
				startStatuses.put(vid, new VideoStatus());
			} 
			startStatuses.get(vid).startTime = time;
		} else {
			videoViews.get(vid).seekTo(time);
		}
	}
	
	/**
	 * Deferred start settings for one video; fid -1 selects the movie's first file.
	 */
	private static class VideoStatus {
		public int fid = -1;
		public int startTime = 0;
		public boolean isPlaying = true;
	}
	
	private void updateVideos() {
		// Views are built only when the page is both current and resumed; matrix callbacks before
		// that do nothing.
		if (! currentShowed || !isResumed()) 
			return;
		
		
		if (videoViews == null) {
			videoViews = new LinkedList<VideoView>();
			int vid = 0;
			for (final MovieInfo mi:pageInfo.movieInfos) {
				// remove consumes the pending state, so a later rebuild does not reuse it.
				final VideoStatus videoStatus = startStatuses.remove(vid++);
				
				final Intent intent = new Intent(getActivity(), PPTVideoActivity.class);
				intent.putExtra(PPTVideoActivity.PARAM_FIDS, (Serializable)mi.fids);
				
				// The view takes every touch itself, and a single tap either opens the full video
				// activity or forwards a click, depending on isNotPPTRecord.
				VideoView vv = new VideoView(getActivity()) {
					GestureDetector gestureDetector = new GestureDetector(getActivity(), 
							new GestureDetector.SimpleOnGestureListener() {
						
						@Override
						public boolean onSingleTapUp(MotionEvent e) {
							if (isNotPPTRecord) {
								startActivity(intent);
							} else {
								if (listener != null)
									listener.onClick();
							}
							return true;
						}
					});
					
					@Override
					public boolean onTouchEvent(MotionEvent event) {
						gestureDetector.onTouchEvent(event);
						return true;
					}
				};
				// A stored fid of zero or below falls back to the first file in the movie's list.
				if (videoStatus == null || videoStatus.fid <= 0) {
					vv.setVideoPath(FileCacheManager.getInstance().getCachedFilePath(mi.fids.get(0))); 
				} else {
					vv.setVideoPath(FileCacheManager.getInstance().getCachedFilePath(videoStatus.fid));
				}
				vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Videos loop, and a stored startTime is applied once the player is
						// prepared.
						mp.setLooping(true);
						if (videoStatus != null)
							mp.seekTo(videoStatus.startTime);
					}
				});
				videoLayout.addView(vv);
				if (videoStatus == null || videoStatus.isPlaying)
					vv.start();
				else
					vv.pause();
				// Starting first lets isPlaying report the intended state before the pause that
				// the earlier pauseVideoes call asked for.
				if (isPaused) {
					originalPlayStates.add(vv.isPlaying());
					vv.pause();
				}
				videoViews.add(vv);
			}
			// Applied once every view is added, so a request stored while hidden reaches any index.
			if (topVid >= 0)
				doBringVideoToFront();
		}
		
		float[] m = new float[9];
		imageView.getCurrentMatrix().getValues(m);
		for (int i = 0; i < videoViews.size(); i++) {
			VideoView vv = videoViews.get(i);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) vv.getLayoutParams();
			// The same page-to-screen mapping as the cursor, without centring; width and height
			// use only the scale, so a movie 100 units wide on a 1000-unit page drawn at 2000 px
			// with scale 0.5 becomes 100 px.
			lp.leftMargin = (int) (pageInfo.movieInfos.get(i).x * m[Matrix.MSCALE_X] * imageView.getOriginalWidth() / pageInfo.width + m[Matrix.MTRANS_X]);
			lp.topMargin  = (int) (pageInfo.movieInfos.get(i).y * m[Matrix.MSCALE_Y] * imageView.getOriginalHeight() / pageInfo.height + m[Matrix.MTRANS_Y]);
			lp.width = (int) ( pageInfo.movieInfos.get(i).width * m[Matrix.MSCALE_X] * imageView.getOriginalWidth() / pageInfo.width);
			lp.height = (int) (pageInfo.movieInfos.get(i).height * m[Matrix.MSCALE_Y] * imageView.getOriginalHeight() / pageInfo.height);
			vv.setLayoutParams(lp);
		}
	}
	
	/**
	 * width and height are the page extents that the movie rectangles and cursor coordinates are
	 * measured against.
	 */
	public static class PageInfo implements Serializable {
		public int backgoundFid;
		public List<MovieInfo> movieInfos;
		public double width;
		public double height;
	}
	
	/**
	 * fids holds the movie's files; the inline view plays the first one, and the whole list is
	 * passed to PPTVideoActivity.
	 */
	public static class MovieInfo implements Serializable {
		public double x, y;
		public double width, height;
		public List<Integer> fids;
	}
	
	public static interface Listener {
		public void onClick();
	}
}
