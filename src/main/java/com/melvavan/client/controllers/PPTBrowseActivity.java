/*
 * Shows slides full screen in landscape: a PPTViewerFragment displays the current page, and a
 * horizontal strip of page thumbnails serves as a tool pane. The fragment drives this activity
 * through two callbacks. The slide info listener builds a per-page map of movie rectangles. The
 * general listener refreshes the strip, keeps its checked item in step with the fragment's current
 * page, and toggles the pane on taps. The adapter draws each thumbnail from the fragment's page
 * fids and overlays a video icon scaled into every movie rectangle on that page. The pane slides
 * by animating the strip's top margin, and the fragment's session, metadata fid and start page
 * come from this activity's intent extras.
 */
package com.melvavan.client.controllers;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvavan.client.R;
import com.melvavan.client.models.protocolbuffer.DSlides;
import com.melvavan.client.views.RemoteImageView;

import it.sephiroth.android.library.widget.HListView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PPTBrowseActivity extends Activity implements PPTViewerFragment.ParamsProvider {
    public static final String PARAM_SESSION_ID = "session_id";
    public static final String PARAM_META_DATA_FID = "metadata_fid";
    public static final String PARAM_INITIAL_PAGE = "initial_page";

    private PPTViewerFragment pptViewerFragment;
    private HListView hListView;
    /**
     * Maps a page index to the movie rectangles on that page, in slide units. It is null until
     * slide info arrives, and pages without movies have no key.
     */
    private Map<Integer, List<MovieInfo>> moviesPageMap;
    /**
     * Slide size from the slide info, used as the divisor when scaling movie rectangles to
     * thumbnail size. Both stay zero until the info arrives.
     */
    private int pageWidth, pageHeight;
    /**
     * Starts true because the pane is visible after layout; the delayed runnable below flips it to
     * false.
     */
    private boolean isToolPaneShowed = true;
    /**
     * Kept so a new toggle can cancel a slide that is still running before starting another from
     * the current margin.
     */
    private ValueAnimator toolPaneAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_ppt_browse);
        pptViewerFragment = (PPTViewerFragment) getFragmentManager().findFragmentById(R.id.fragment);
        pptViewerFragment.setdSlidesInfoListener(dSlidesInfoListener);
        hListView = (HListView) findViewById(R.id.preview_list_view);
        hListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        hListView.setAdapter(listAdapter);

        findViewById(R.id.quit_full_screen_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pptViewerFragment.setListener(new PPTViewerFragment.Listener() {
            @Override
            public void onParsingFinished() {
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageChanged() {
                // Checking and scrolling by page index relies on each adapter position being equal
                // to its page index.
                hListView.setItemChecked(pptViewerFragment.getCurrentPage(), true);
                hListView.smoothScrollToPosition(pptViewerFragment.getCurrentPage());
            }

            @Override
            public void onClick() {
                isToolPaneShowed = !isToolPaneShowed;
                startAnimationForToolPane();
            }
        });

        final View view = findViewById(android.R.id.content);
        ViewTreeObserver vto = view.getViewTreeObserver();
        // Waits for the first layout so that hListView.getHeight() is known when the pane is
        // hidden. The listener removes itself, so it runs only once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from Jelly Bean on; older versions need
                // the deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // hide the tool pane shortly after the first layout
                Handler handler = new Handler();
                // The Handler is created on the UI thread, so the runnable runs there 500 ms
                // later.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isToolPaneShowed = false;
                        startAnimationForToolPane();
                    }
                }, 500);
            }
        });
    }

    /**
     * Integer rectangle of one movie area in slide units; the float fields of the area are
     * truncated.
     */
    public class MovieInfo {
        public int left, top, width, height;
    }

    private PPTViewerFragment.DSlidesInfoListener dSlidesInfoListener = new PPTViewerFragment.DSlidesInfoListener() {
        @Override
        public void onGotDSlidesInfo(DSlides.DSlidesInfo dSlidesInfo) {
            pageWidth = (int) dSlidesInfo.getWidth();
            pageHeight = (int) dSlidesInfo.getHeight();

            moviesPageMap = new HashMap<>();
            // Groups areas by page. For example, areas on pages 2, 2 and 5 give {2: [a, b], 5:
            // [c]}.
            for (int i = 0; i < dSlidesInfo.getMovieAreasCount(); ++i) {
                DSlides.DSlidesInfo.MovieArea movieArea = dSlidesInfo.getMovieAreas(i);
                MovieInfo movie = new MovieInfo();
                movie.left =  (int) movieArea.getX();
                movie.top =  (int) movieArea.getY();
                movie.width =  (int) movieArea.getWidth();
                movie.height =  (int) movieArea.getHeight();
                int pageIndex = movieArea.getPageIndex();
                if (moviesPageMap.containsKey(pageIndex)) {
                    List<MovieInfo> movieInfos = moviesPageMap.get(pageIndex);
                    movieInfos.add(movie);
                }
                else {
                    List<MovieInfo> movieInfos = new LinkedList<>();
                    movieInfos.add(movie);
                    moviesPageMap.put(pageIndex, movieInfos);
                }
            }

            // Rebinds all visible thumbnails so that they pick up the new movie overlays.
            listAdapter.notifyDataSetChanged();
        }
    };

    private BaseAdapter listAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // The count is zero until the fragment has page fids; onParsingFinished then refreshes
            // the strip.
            return pptViewerFragment.getPageFids() == null ? 0 : pptViewerFragment.getPageFids().size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The frame width is set only when a view is inflated, and recycled views keep it. The
            // width is the fixed height times the page aspect ratio: a height of 120 on a 1024x768
            // page gives 160.
            if (convertView == null) {
                //noinspection ConstantConditions
                convertView = getLayoutInflater().inflate(R.layout.view_ppt_page_preview, parent, false);
                View imageViewFrame = convertView.findViewById(R.id.image_view_frame);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageViewFrame.getLayoutParams();
                layoutParams.width = (int) (layoutParams.height * pptViewerFragment.getPageWidth() /
                        pptViewerFragment.getPageHeight());
            }

            TextView pageNumberLabel = (TextView) convertView.findViewById(R.id.page_number_label);
            pageNumberLabel.setText(String.valueOf(position + 1));

            View previewArea = convertView.findViewById(R.id.preview_area);
            // Set on every bind because a recycled view changes position. A tap moves the
            // fragment, which then calls back through onPageChanged.
            previewArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pptViewerFragment.setCurrentPage(position);
                }
            });

            RemoteImageView pptPageView = (RemoteImageView) convertView.findViewById(R.id.image_view);
            pptPageView.setRemoteSource(pptViewerFragment.getPageFids().get(position), -1);

            ImageView imageViewWithMovies = (ImageView) convertView.findViewById(R.id.image_view_with_movies);
            View imageViewFrame = convertView.findViewById(R.id.image_view_frame);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageViewFrame.getLayoutParams();

            // Hidden first so that a recycled view does not keep the overlay of the page it showed
            // before.
            imageViewWithMovies.setVisibility(View.GONE);
            if (moviesPageMap != null && moviesPageMap.containsKey(position)) {
                // A fresh transparent ARGB bitmap the size of the frame, which receives only the
                // video icons.
                Bitmap largeImage = Bitmap.createBitmap(layoutParams.width, layoutParams.height, Bitmap.Config.ARGB_8888);
                Bitmap smallImage, movieResource;
                movieResource = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_video_preview)).getBitmap();
                for (MovieInfo movie : moviesPageMap.get(position)) {
                    // Scales a slide rectangle into the bitmap. With a 160x120 bitmap, a 1024-wide
                    // page and a movie at x=512 with w=256, width is 160*256/1024=40 and left is
                    // 80. The left and top values are computed with ints, so fractions drop before
                    // the conversion to float.
                    int width = largeImage.getWidth() * movie.width / pageWidth;
                    int height = largeImage.getHeight() * movie.height / pageHeight;
                    smallImage = Bitmap.createScaledBitmap(movieResource, width, height, false);
                    float left = largeImage.getWidth() * movie.left / pageWidth;
                    float top = largeImage.getHeight() * movie.top / pageHeight;
                    // Each canvas wraps the same largeImage, so the icons for every movie on the
                    // page build up in one bitmap.
                    Canvas canvas = new Canvas(largeImage);
                    canvas.drawBitmap(smallImage, left, top, null);
                }
                imageViewWithMovies.setImageBitmap(largeImage);
                imageViewWithMovies.setVisibility(View.VISIBLE);
            }


            return convertView;
        }
    };

    @Override
    public int getMetadataFid() {
        // Returns -1 when the extra is absent.
        return getIntent().getIntExtra(PARAM_META_DATA_FID, -1);
    }

    @Override
    public String getSessionID() {
        return getIntent().getStringExtra(PARAM_SESSION_ID);
    }

    @Override
    public int getInitialPage() {
        return getIntent().getIntExtra(PARAM_INITIAL_PAGE, 0);
    }

    /**
     * Slides the strip from its current top margin to 0 when shown or to minus its height when
     * hidden, over 300 ms with acceleration. Because it starts from the current margin, a reversal
     * in mid-slide continues from where the strip is.
     */
    private void startAnimationForToolPane() {
        if (toolPaneAnimator != null) {
            toolPaneAnimator.cancel();
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) hListView.getLayoutParams();
        final int toolPaneStart = layoutParams.topMargin;
        final int toolPaneEnd = isToolPaneShowed ? 0 : -hListView.getHeight();

        toolPaneAnimator = ValueAnimator.ofFloat(0f, 1f);
        toolPaneAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) hListView.getLayoutParams();
                float startValue = toolPaneStart;
                float changeValue = toolPaneEnd - toolPaneStart;
                // Interpolates linearly on the animated fraction. With a start of 0, an end of
                // -100 and a fraction of 0.5, the margin is -50.
                layoutParams.topMargin = (int) (startValue + (Float) animation.getAnimatedValue() * changeValue);
                // Reassigning the params requests a new layout on each frame, which moves the
                // strip.
                hListView.setLayoutParams(layoutParams);
            }
        });
        toolPaneAnimator.setDuration(300);
        toolPaneAnimator.setInterpolator(new AccelerateInterpolator());
        toolPaneAnimator.start();
    }
}
