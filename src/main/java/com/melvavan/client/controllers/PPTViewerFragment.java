/*
 * Shows a converted slide deck as a swipeable pager of page images with embedded movies, once
 * every file it needs is in the local cache. When the view is created, init downloads the deck
 * metadata if it is not cached and then calls parsePPT. parsePPT reads the DSlidesInfo protobuf,
 * asks the server for the converted renderings, picks one size and starts downloadNext.
 * downloadNext fetches the page images one at a time, then the movie files, then reveals the pager
 * at the host's initial page. Video and cursor commands reach the current page fragment through
 * applyAction, which queues them until that page's fragment has been instantiated. A
 * WebSocketService listener retries parsing when the server had not yet finished converting.
 */
package com.melvavan.client.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.diegocarloslima.byakugallery.lib.GalleryViewPager;
import com.melvavan.client.R;
import com.melvavan.client.models.FileCacheManager;
import com.melvavan.client.models.protocolbuffer.DSlides;
import com.melvavan.client.models.protocols.CancelableTask;
import com.melvavan.client.models.protocols.DownloadTask;
import com.melvavan.client.models.protocols.GetConvertedPPTTask;
import com.melvavan.client.models.protocols.RemoteFileInfo;
import com.melvavan.client.models.protocols.WebSocketService;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.DToast;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PPTViewerFragment extends Fragment {
    /**
     * Static, so one value is shared by every instance; enoughForDisplay fills it on first use,
     * caps it, and never refreshes it afterwards.
     */
    private static DisplayMetrics displayMetrics = null;

    /**
     * Reads the parsed metadata, so it is valid only after parsePPT has run, for example once
     * onGotDSlidesInfo or onParsingFinished has fired.
     */
    public double getPageWidth() {
        return dslidesInfo.getWidth();
    }

    public double getPageHeight() {
        return dslidesInfo.getHeight();
    }

    /**
     * Returns the live list, not a copy; it is null until a rendering is chosen and again after
     * onDestroy.
     */
    public List<Integer> getPageFids() {
        return pageFids;
    }

    /*
     * Call back interfaces
     */

    public interface ParamsProvider {
        /**
         * The host activity must implement this interface, because onAttach casts the activity to
         * it.
         */
        int getInitialPage();
        int getMetadataFid();
        String getSessionID();
    }

    /**
     * onClick is forwarded from both the pager and each page fragment, onParsingFinished fires
     * once all downloads finish, and onPageChanged fires from updatePage.
     */
    public interface Listener {
        void onClick();
        void onParsingFinished();
        void onPageChanged();
    }

    public interface DSlidesInfoListener {
        void onGotDSlidesInfo(DSlides.DSlidesInfo dSlidesInfo);

    }

    /*
     * Instance variables
     */

    private ParamsProvider paramsProvider;

    /**
     * Holds only one listener, and only while the metadata is not yet parsed; it is called from
     * parsePPT.
     */
    private DSlidesInfoListener dSlidesInfoListener;

    /**
     * Position within downloadingFiles of the file currently being fetched by the sequential chain
     * in downloadNext.
     */
    private int currentDownloadingIndex = 0;
    /**
     * Holds the chosen rendering's page images first; downloadNext replaces it with the movie list
     * for the second phase.
     */
    private List<RemoteFileInfo> downloadingFiles = new LinkedList<RemoteFileInfo>();
    /**
     * Phase flag: false while page images download, true while movies download; it also selects
     * the prompt text and the cache file type.
     */
    private boolean pagesDownloaded = false;

    private DSlides.DSlidesInfo dslidesInfo;
    private List<Integer> pageFids;
    /**
     * Maps a displayed page position to the original slide index, so getItem can find the movie
     * areas that belong to that page.
     */
    private Map<Integer, Integer> pageMapping;

    /**
     * Set when the server has not finished converting; the web socket listener retries parsePPT
     * only while this is true.
     */
    private boolean pendingPPTParsing = false;

    /**
     * Set in onDestroy; each async callback checks it so that late results after destruction are
     * ignored.
     */
    private boolean canceled = false;

    /**
     * Only the most recently started task is held here, and it is the one onDestroy cancels.
     */
    private CancelableTask currentTask = null;

    /*
     * UI widgets
     */

    private View pptView;
    private View progressView;
    private GalleryViewPager viewPager;
    private TextView progressPrompt;
    private View previousButton;
    private View nextButton;

    private Listener listener;
    private PPTPageViewerPagerAdapter pptPageViewerPagerAdapter;

    /**
     * Kept so that each page change cancels the previous page-number toast before showing a new
     * one.
     */
    private Toast pageNumberToast;

    /**
     * A deferred command aimed at the current page fragment, run once that fragment exists.
     */
    private static interface PendingAction {
        public void run();
    }

    /**
     * The queue belongs to the single page index in pendingPageIndex; -1 means nothing is queued.
     */
    private List<PendingAction> pendingActions = new LinkedList<PendingAction>();
    private int pendingPageIndex = -1;

    private boolean userControllable = true;
    /**
     * Needs onCreateView to have run, since the pager and adapter are created there. Fragments
     * created later take the flag in getItem, and the navigation buttons follow it on the next
     * updatePage.
     */
    public void setUserControllable(boolean userControllable) {
        viewPager.setPagingEnabled(userControllable);
        pptPageViewerPagerAdapter.setAllCanOpenVideo(userControllable);
        this.userControllable = userControllable;
    }

    /**
     * Remembered so that on a page change the previously shown page can be told it is no longer
     * shown.
     */
    private PPTPageViewerFragment lastPPTPageViewer;

    /**
     * Returns null while the current position's fragment has not been instantiated or after
     * destroyItem has dropped it.
     */
    private PPTPageViewerFragment getCurrentPageFragment() {
        return (PPTPageViewerFragment) pptPageViewerPagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
    }

    /**
     * If the current page has a fragment, the action runs now; otherwise it is queued for the
     * current index. A queue held for a different index is discarded first. For example, if two
     * actions are queued for page 3 and a new one arrives while page 5 is current, the page 3
     * actions are dropped and only the new action waits for page 5.
     */
    private void applyAction(PendingAction action) {
        PPTPageViewerFragment fragment = getCurrentPageFragment();
        if (fragment != null) {
            action.run();
        } else {
            if (pendingPageIndex != viewPager.getCurrentItem()) {
                pendingPageIndex = viewPager.getCurrentItem();
                pendingActions.clear();
            }
            pendingActions.add(action);
        }
    }

    /**
     * Runs the queued actions if they were queued for position, then resets the queue to its empty
     * state (-1).
     */
    private void runPendingActions(int position) {
        if (pendingPageIndex == position) {
            for (PendingAction action : pendingActions) {
                action.run();
            }
            pendingPageIndex = -1;
            pendingActions.clear();
        }
    }

    public void setVideoPlaying(final int vid, final boolean isPlaying, final int time) {
        DLog.info(this, "Set video playing for vid: " + vid + " isPlaying: " + isPlaying + " time: " + time);
        applyAction(new PendingAction() {
            @Override
            public void run() {
                // The target fragment is looked up again when the action runs, so a queued action
                // reaches whichever fragment is current at that time.
                getCurrentPageFragment().setVideoPlaying(vid, isPlaying, time);
            }
        });
    }

    public void toggleVideoPlaying(final int vid, final int time) {
        DLog.info(this, "Toggle video playing for vid: " + vid + " time: " + time);
        applyAction(new PendingAction() {
            @Override
            public void run() {
                getCurrentPageFragment().toggleVideoPlaying(vid, time);
            }
        });
    }

    public void bringVideoToFront(final int vid) {
        DLog.info(this, "Bring video to front for vid: " + vid);
        applyAction(new PendingAction() {
            @Override
            public void run() {
                getCurrentPageFragment().bringVideoToFront(vid);
            }
        });
    }

    public void pauseVideos() {
        applyAction(new PendingAction() {
            @Override
            public void run() {
                getCurrentPageFragment().pauseVideoes();
            }
        });
    }

    public void resumeVideos() {
        applyAction(new PendingAction() {
            @Override
            public void run() {
                getCurrentPageFragment().resumeVideoes();
            }
        });
    }

    public void seekVideo(final int vid, final int time) {
        DLog.info(this, "Seek video for vid: " + vid + " time: " + time);
        applyAction(new PendingAction() {
            @Override
            public void run() {
                getCurrentPageFragment().seekVideo(vid, time);
            }
        });
    }

    public void openFile(final int vid, final int fid) {
        DLog.info(this, "Open file for vid: " + vid + " fid: " + fid);
        applyAction(new PendingAction() {
            @Override
            public void run() {
                getCurrentPageFragment().openFile(vid, fid);
            }
        });
    }

    /**
     * Remembers whether the cursor should be visible, so that a newly selected page hides it when
     * it is off.
     */
    private boolean cursorShowed = false;

    public void hideCursor() {
        cursorShowed = false;
        if (getCurrentPageFragment() != null) {
            getCurrentPageFragment().hideCursor();
        }
    }

    /**
     * If no page fragment exists yet, only the flag changes; the position is not queued or
     * replayed later, unlike the video commands.
     */
    public void setCursorPosition(int px, int py) {
        cursorShowed = true;
        if (getCurrentPageFragment() != null) {
            getCurrentPageFragment().setCursorPosition(px, py);
        }
    }

    /*
     * Override functions
     */

    @Override
    public void onPause() {
        super.onPause();

        // Stops the page-number toast from lingering after the fragment leaves the screen.
        if (pageNumberToast != null) {
            pageNumberToast.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancel the current download task if any
        DLog.info(this, "onDestroy: currentTask = " + currentTask);
        // canceled is set only when a task had been started; every later download or conversion
        // callback returns early once it is set.
        if (currentTask != null) {
            currentTask.cancel();
            canceled = true;
        }

        // Clearing pageFids makes the adapter's getCount report zero pages.
        pageFids = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init runs after every widget is found, because it wires them up, and it also depends on
        // paramsProvider having been set in onAttach.
        View view = inflater.inflate(R.layout.fragment_ppt_viewer, container, false);
        pptView = view.findViewById(R.id.ppt_view);
        progressView = view.findViewById(R.id.progress_view);
        progressPrompt = (TextView) view.findViewById(R.id.current_action_label);

        viewPager = (GalleryViewPager) view.findViewById(R.id.view_pager);
        previousButton = view.findViewById(R.id.previous_page_button);
        nextButton = view.findViewById(R.id.next_page_button);

        init();

        return view;
    }

    private void updatePage() {
        DLog.info(this, "updatePage: getActivity() = " + getActivity());

        // Each button shows only when the user may navigate and a page exists in that direction;
        // with 10 pages and item 9 current, next is hidden and previous is shown.
        previousButton.setVisibility(userControllable && viewPager.getCurrentItem() > 0 ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(userControllable && viewPager.getCurrentItem() < pptPageViewerPagerAdapter.getCount() - 1 ? View.VISIBLE : View.INVISIBLE);

        if (pageNumberToast != null) {
            pageNumberToast.cancel();
        }
        // Shows a one-based label, so item 2 of 10 reads "3/10".
        pageNumberToast = Toast.makeText(getActivity(), "" + (viewPager.getCurrentItem() + 1) + "/" + pptPageViewerPagerAdapter.getCount(), Toast.LENGTH_LONG);
        pageNumberToast.setGravity(Gravity.TOP | Gravity.RIGHT, (int) getResources().getDimension(R.dimen.page_number_toast_right_margin), (int) getResources().getDimension(R.dimen.page_number_toast_top_margin));
        pageNumberToast.show();

        if (lastPPTPageViewer != null) {
            lastPPTPageViewer.setCurrentShowed(false);
        }

        // May be null if the pager has not instantiated this page yet; lastPPTPageViewer then
        // becomes null and no page is marked shown.
        PPTPageViewerFragment fragment = (PPTPageViewerFragment) pptPageViewerPagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.setCurrentShowed(true);
        }
        lastPPTPageViewer = fragment;

        if (listener != null) {
            listener.onPageChanged();
        }
    }

    @Override
    public void onDestroyView() {
        DLog.info(this, "onDestroyView");
        // Matches the addListener call in init; without it the service singleton would keep
        // calling parsePPT on a fragment whose views are gone.
        WebSocketService.getInstance().removelistener(webSocketListener);
        super.onDestroyView();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void init() {
        // The pager stays hidden behind the progress view until downloadNext has fetched every
        // page and movie.
        pptView.setVisibility(View.GONE);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });

        // getCount is zero until pageFids is filled, so the pager starts empty, and downloadNext
        // calls notifyDataSetChanged once the downloads are done.
        pptPageViewerPagerAdapter = new PPTPageViewerPagerAdapter(getFragmentManager());
        viewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
        viewPager.setAdapter(pptPageViewerPagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Pending actions run here for the newly selected page; instantiateItem covers the
            // case where the fragment is created after selection.
            @Override
            public void onPageSelected(int position) {
                // The queued actions run when the page they were queued for becomes selected, or
                // when its fragment is made.
                runPendingActions(position);

                if (!cursorShowed && getCurrentPageFragment() != null) {
                    getCurrentPageFragment().hideCursor();
                }

                updatePage();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        progressPrompt.setText(R.string.handling_ppt_prompt);
        // A null path means the metadata file is not in the cache yet and must be downloaded
        // before parsing.
        String metaDataFilePath = FileCacheManager.getInstance().getCachedFilePath(paramsProvider.getMetadataFid());

        // Registered before parsing starts, so that a later server-side conversion result can
        // trigger a retry.
        WebSocketService.getInstance().addListener(webSocketListener);

        if (metaDataFilePath == null) {
            // Downloads the metadata and then parses it; on failure the host activity is finished.
            currentTask = new DownloadTask();
            ((DownloadTask) currentTask).execute(paramsProvider.getMetadataFid(), paramsProvider.getSessionID(), FileCacheManager.FILE_TYPE.PPT_META_DATA, new DownloadTask.Listener() {
                @Override
                public void onFinishWithResult(DownloadTask.Listener.RESULT result) {
                    if (canceled) {
                        return;
                    }

                    if (result == DownloadTask.Listener.RESULT.SUCCESS) {
                        parsePPT();
                    } else {
                        DLog.error(this, "Download error.");
                        DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                        getActivity().finish();
                    }
                }
            });
        } else {
            parsePPT();
        }
    }

    /**
     * Gets the screen size once and caps its height at 1280, scaling the width in proportion, so
     * 1600x2560 becomes 800x1280. A rendering qualifies when its width is at least the capped
     * screen height and its height is at least the capped screen width. With 800x1280, an image of
     * 1280x800 qualifies and one of 1024x768 does not.
     */
    private boolean enoughForDisplay(int width, int height) {
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            DLog.info(this, "Device display metrics width: " + displayMetrics.widthPixels + "height" + displayMetrics.heightPixels);

            if (displayMetrics.heightPixels > 1280) {
                displayMetrics.widthPixels = displayMetrics.widthPixels * 1280 / displayMetrics.heightPixels;
                displayMetrics.heightPixels = 1280;
            }
        }

        return displayMetrics.heightPixels <= width && displayMetrics.widthPixels <= height;
    }

    /**
     * If the metadata is already parsed, the listener is called at once and not stored; otherwise
     * it is stored for parsePPT to call.
     */
    public void setdSlidesInfoListener(DSlidesInfoListener l) {
        if (dslidesInfo != null) {
            l.onGotDSlidesInfo(dslidesInfo);
        } else {
            this.dSlidesInfoListener = l;
        }
    }

    /*
     * Parse and download the PPT
     */

    private void parsePPT() {
        String metaDataFilePath = FileCacheManager.getInstance().getCachedFilePath(paramsProvider.getMetadataFid());

        try {
            FileInputStream fileInputStream = new FileInputStream(metaDataFilePath);
            try {
                // The stream is closed in finally even if parsing throws; an IOException from
                // opening, reading or closing goes to the catch, which finishes the activity.
                dslidesInfo = DSlides.DSlidesInfo.parseFrom(fileInputStream);
            } finally {
                fileInputStream.close();
            }

            if (dSlidesInfoListener != null) {
                dSlidesInfoListener.onGotDSlidesInfo(dslidesInfo);
            }

            // The conversion query is skipped if the fragment was destroyed while the metadata was
            // being read.
            if (!canceled) {
                currentTask = new GetConvertedPPTTask();
                ((GetConvertedPPTTask) currentTask).execute(dslidesInfo.getSlidesFid(), new GetConvertedPPTTask.ResponseHandler() {
                    @Override
                    public void onSuccess(List<GetConvertedPPTTask.PPTInfo> list) {
                        pendingPPTParsing = false;
                        if (!canceled) {
                            // The loop keeps the narrowest rendering that qualifies for the
                            // screen, or the widest one if none qualifies, keeping the first on
                            // ties. For example, with a capped screen of 800x1280 and options
                            // 1024x768, 1920x1080 and 1280x800, it moves to 1920x1080 and then to
                            // the narrower 1280x800.
                            GetConvertedPPTTask.PPTInfo selectedPPTInfo = list.get(0);

                            for (GetConvertedPPTTask.PPTInfo ppt : list) {
                                if (enoughForDisplay(selectedPPTInfo.width, selectedPPTInfo.height)) {
                                    if (enoughForDisplay(ppt.width, ppt.height) && ppt.width < selectedPPTInfo.width) {
                                        selectedPPTInfo = ppt;
                                    }
                                } else {
                                    if (enoughForDisplay(ppt.width, ppt.height) || ppt.width > selectedPPTInfo.width) {
                                        selectedPPTInfo = ppt;
                                    }
                                }
                            }

                            // pageFids keeps the order of fileList, so pager position i shows the
                            // image at fileList[i].
                            downloadingFiles = selectedPPTInfo.fileList;
                            pageFids = new LinkedList<Integer>();
                            for (RemoteFileInfo fileInfo : selectedPPTInfo.fileList) {
                                pageFids.add(fileInfo.fid);
                            }

                            // Inverts the server's mapping, where entry i lists the displayed
                            // pages produced from original slide i; entries [[0],[1,2]] give {0→0,
                            // 1→1, 2→1}.
                            pageMapping = new HashMap<Integer, Integer>();
                            for (int i = 0; i < selectedPPTInfo.pageMapping.size(); i++) {
                                for (Integer page : selectedPPTInfo.pageMapping.get(i)) {
                                    pageMapping.put(page, i);
                                }
                            }

                            DLog.info(this, "Choose picture size width: " + selectedPPTInfo.width + " height: " + selectedPPTInfo.height);

                            // Resets the two-phase download state before starting the chain with
                            // the page images.
                            currentDownloadingIndex = 0;
                            pagesDownloaded = false;
                            downloadNext();
                        }
                    }

                    @Override
                    public void onFailParsingOnServer() {
                        // The server has not finished converting; the prompt changes and the web
                        // socket listener calls parsePPT again later.
                        pendingPPTParsing = true;
                        progressPrompt.setText(R.string.waiting_server_parsing_prompt);
                    }

                    @Override
                    public void onFailure() {
                        if (canceled) {
                            return;
                        }
                        DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                        getActivity().finish();
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
            DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
            getActivity().finish();
        }
    }

    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    public void setCurrentPage(int page) {
        viewPager.setCurrentItem(page);
    }

    /**
     * Each call handles one file, and a cached file is skipped by a direct recursive call. When
     * the list first runs out, the chain switches to the movie phase; when it runs out again, the
     * pager is revealed. With 10 pages and 2 movies, the prompt counts page 1/10 to 10/10, then
     * movie 1/2 to 2/2.
     */
    private void downloadNext() {
        if (!canceled) {
            if (currentDownloadingIndex >= downloadingFiles.size()) {
                if (pagesDownloaded) {
                    progressPrompt.setText("");
                    progressView.setVisibility(View.GONE);
                    pptView.setVisibility(View.VISIBLE);
                    // Makes the adapter pick up the filled pageFids before the pager jumps to the
                    // host's initial page.
                    pptPageViewerPagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(paramsProvider.getInitialPage());
                    if (listener != null) {
                        listener.onParsingFinished();
                    }
                    // Runs on a later pass of the message loop, after the pager has handled the
                    // data change and the new selection.
                    viewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            updatePage();
                        }
                    });
                } else {
                    currentDownloadingIndex = 0;
                    pagesDownloaded = true;
                    downloadingFiles = new LinkedList<RemoteFileInfo>();
                    for (int i = 0; i < dslidesInfo.getMovieAreasCount(); i++) {
                        DSlides.DSlidesInfo.MovieArea area = dslidesInfo.getMovieAreas(i);
                        for (int j = 0; j < area.getMoviesCount(); j++) {
                            DSlides.DSlidesInfo.Movie movie = area.getMovies(j);
                            RemoteFileInfo fileInfo = new RemoteFileInfo();
                            fileInfo.fid = movie.getFid();
                            // -1 marks a movie whose size is not given in the metadata.
                            fileInfo.fileSize = movie.hasSize() ? (int) movie.getSize() : -1;
                            downloadingFiles.add(fileInfo);
                        }
                    }
                    downloadNext();
                }
            } else {
                progressPrompt.setText(getString(pagesDownloaded ? R.string.handling_ppt_movie_prompt : R.string.handling_ppt_page_prompt) + " " + (currentDownloadingIndex + 1) + "/" + downloadingFiles.size());
                RemoteFileInfo fileInfo = downloadingFiles.get(currentDownloadingIndex);
                if (FileCacheManager.getInstance().getCachedFilePath(fileInfo.fid) != null) {
                    currentDownloadingIndex++;
                    downloadNext();
                } else {
                    // Page images are cached under the PPT_META_DATA file type and movies under
                    // MOVIE, chosen by the phase flag.
                    currentTask = new DownloadTask();
                    ((DownloadTask) currentTask).execute(fileInfo.fid, paramsProvider.getSessionID(), pagesDownloaded ? FileCacheManager.FILE_TYPE.MOVIE : FileCacheManager.FILE_TYPE.PPT_META_DATA, fileInfo.fileSize, new DownloadTask.Listener() {
                        @Override
                        public void onFinishWithResult(DownloadTask.Listener.RESULT result) {
                            if (canceled) {
                                return;
                            }

                            if (result == DownloadTask.Listener.RESULT.SUCCESS) {
                                currentDownloadingIndex++;
                                downloadNext();
                            } else {
                                DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                                getActivity().finish();
                            }
                        }
                    });
                }
            }
        }
    }


    /*
     * Pager adapter
     */

    private class PPTPageViewerPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Holds the fragments for live positions only; entries are added in instantiateItem and
         * removed in destroyItem, so a lookup returns null for any page not currently
         * instantiated.
         */
        private Map<Integer, Fragment> registeredFragments = new HashMap<Integer, Fragment>();

        public PPTPageViewerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds a page from the deck size, the background file at pageFids[position], and every
         * movie area whose pageIndex equals the original slide mapped from this position.
         */
        @Override
        public Fragment getItem(int position) {
            PPTPageViewerFragment.PageInfo pageInfo = new PPTPageViewerFragment.PageInfo();
            pageInfo.width = dslidesInfo.getWidth();
            pageInfo.height = dslidesInfo.getHeight();
            pageInfo.backgoundFid = pageFids.get(position);
            pageInfo.movieInfos = new LinkedList<PPTPageViewerFragment.MovieInfo>();

            int originalPageIndex = pageMapping.get(position);

            for (int i = 0; i < dslidesInfo.getMovieAreasCount(); i++) {
                DSlides.DSlidesInfo.MovieArea area = dslidesInfo.getMovieAreas(i);
                if (area.getPageIndex() == originalPageIndex) {
                    PPTPageViewerFragment.MovieInfo info = new PPTPageViewerFragment.MovieInfo();
                    info.x = area.getX();
                    info.y = area.getY();
                    info.width = area.getWidth();
                    info.height = area.getHeight();
                    info.fids = new LinkedList<Integer>();
                    for (int j = 0; j < area.getMoviesCount(); j++) {
                        info.fids.add(area.getMovies(j).getFid());
                    }
                    pageInfo.movieInfos.add(info);
                }
            }

            PPTPageViewerFragment fragment = PPTPageViewerFragment.newInstance(pageInfo);
            // Gets the same userControllable flag that setAllCanOpenVideo pushes to fragments that
            // already exist.
            fragment.setNotPPTRecord(userControllable);
            fragment.setListener(new PPTPageViewerFragment.Listener() {
                @Override
                public void onClick() {
                    if (listener != null) {
                        listener.onClick();
                    }
                }
            });
            return fragment;
        }

        /**
         * Returning null here and ignoring restoreState means the pager keeps no saved page state,
         * so pages are rebuilt from the downloaded data.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public int getCount() {
            // Zero until a rendering is chosen and again after onDestroy clears pageFids.
            return PPTViewerFragment.this.pageFids == null ? 0 : PPTViewerFragment.this.pageFids.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment is registered before the pending actions run, so getCurrentPageFragment
            // finds it inside those actions.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            // Actions queued for the current page while it had no fragment run once it has one.
            if (position == viewPager.getCurrentItem()) {
                runPendingActions(position);
            }
            DLog.info(PPTViewerFragment.this, "instantiate item from: " + getActivity());
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed first, so later lookups for this position return null.
            registeredFragments.remove(position);
            DLog.info(PPTViewerFragment.this, "destroy item from: " + getActivity());
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        /**
         * Reaches only fragments that are currently live; fragments created later take the flag in
         * getItem.
         */
        public void setAllCanOpenVideo(boolean canOpenVideo) {
            if (!registeredFragments.isEmpty()) {
                for (Fragment fragment : registeredFragments.values()) {
                    ((PPTPageViewerFragment) fragment).setNotPPTRecord(canOpenVideo);
                }
            }
        }
    }

    /*
     * Web service status change listener
     */
    private WebSocketService.Listener webSocketListener = new WebSocketService.Listener() {
        // Retries parsing after a reconnect only while a server conversion is pending.
        @Override
        public void onReconnect() {
            if (pendingPPTParsing) {
                parsePPT();
            }
        }

        @Override
        public void onSessionUpdate(String sessionID) {
            // Retries only for this viewer's own session, compared without regard to case, and
            // only while attached to a host.
            if (pendingPPTParsing && paramsProvider != null && sessionID.equalsIgnoreCase(paramsProvider.getSessionID())) {
                parsePPT();
            }
        }
    };


    /*
     * Activity life cycle
     */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the activity does not implement ParamsProvider.
        paramsProvider = (ParamsProvider) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared on detach; onSessionUpdate checks for this null before using it.
        paramsProvider = null;
    }
}
