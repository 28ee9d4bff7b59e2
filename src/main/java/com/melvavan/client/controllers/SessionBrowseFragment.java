/*
 * Shows the image files of one session thread in a swipeable pager, with a strip of previews,
 * frame controls for movies, a crosshair for placing markers and playback of recorded sessions. A
 * session binder supplies the list of threads. openTid sends a thread id to openImageThread,
 * openMarker or the RecordController, and when the id is unknown it asks the binder to refresh and
 * retries after the next changed update. Changing the thread or the page posts updateImageViewer,
 * which gives the viewer fragment at the current pager position the play state, markers and frame
 * labels. The pending item, frame and time fields carry a seek target across that post, and a
 * recording applies its timed operations as the audio position passes them.
 */
package com.melvavan.client.controllers;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.diegocarloslima.byakugallery.lib.GalleryViewPager;
import com.melvavan.client.MelvaVanApplication;
import com.melvavan.client.R;
import com.melvavan.client.models.FileCacheManager;
import com.melvavan.client.models.SessionResourceService;
import com.melvavan.client.models.protocolbuffer.OperationParser;
import com.melvavan.client.models.protocols.CreateMarkerTask;
import com.melvavan.client.models.protocols.GetSessionContentTask;
import com.melvavan.client.models.protocols.LoginInfoHelper;
import com.melvavan.client.models.protocols.RemoteFileInfo;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.DToast;
import com.melvavan.client.views.PreviewView;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The hosting activity must implement Listener and ParamsProvider, because handleBack, the
 * add-marker button and createMarker cast getActivity() to those interfaces.
 */
public class SessionBrowseFragment extends Fragment {
    /**
     * Moves the update listener from the old binder to the new one, so passing null only
     * unregisters it, which is what onDestroy does. A sound map restored in onCreateView is passed
     * on only when it has entries, so an empty map never replaces the binder's own.
     */
    public void setSessionResouce(SessionResourceService.InterfaceBinder sessionResouce) {
        if (this.sessionResouce != null) {
            this.sessionResouce.removeListener(sessionResouceListener);
        }

        this.sessionResouce = sessionResouce;

        if (sessionResouce != null) {
            sessionResouce.addListener(sessionResouceListener);

            if (soundFidMap.size() > 0) {
                sessionResouce.setSoundFidMap(soundFidMap);
            }
        }
    }

    /**
     * Called from RecordController.stop after the player is released: when a recording ends, when
     * it fails after its player was created, or when the fragment is destroyed during playback.
     */
    public interface OnStopMediaPlayerHandler {
        public void onStopMediaPlayer();
    }

    private OnStopMediaPlayerHandler onStopMediaPlayerHandler;

    public void setOnStopMediaPlayerHandler(OnStopMediaPlayerHandler h) {
        onStopMediaPlayerHandler = h;
    }

    /**
     * Key under which onSaveInstanceState stores the binder's sound map and from which
     * onCreateView restores soundFidMap.
     */
    private static final String SAVED_PARAM_SOUNDS_MAP = "sounds_map";
    private HashMap<Integer, RemoteFileInfo> soundFidMap = new HashMap<Integer, RemoteFileInfo>();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved when there is no binder, and a later onCreateView then keeps its empty
        // map.
        if (sessionResouce != null) {
            outState.putSerializable(SAVED_PARAM_SOUNDS_MAP, sessionResouce.getSoundFidMap());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the remark of the file on the current page. With no open thread, or a thread with no
     * files, the count is zero and the result is false without any list lookup.
     */
    public boolean hasRemark() {
        if (pagerAdapter.getCount() > 0) {
            String remark = currentImageThread.files.get(viewPager.getCurrentItem()).remark;
            return remark != null && !remark.isEmpty();
        }
        else {
            return false;
        }
    }

    /**
     * Builds the dialog from the binder's session id, the open thread and the fid of the file in
     * the current viewer, so a thread must be open and its current page's viewer must exist.
     */
    public void openDicomInfo() {
        DicomInformationDialog dicomInformationDialog = new DicomInformationDialog(getActivity(), sessionResouce.getSid(), currentImageThread, getCurrentImageViewer().getImageFileInfo().remoteFileInfo.fid);
        dicomInformationDialog.show();
    }

    public void openTid(int tid) {
        // Matches each thread by tid and dispatches it by type. The continue inside the switch
        // moves on to the next thread, and the return after the switch ends the search once a
        // thread has been opened.
        for (SessionResourceService.ThreadStatus t : sessionResouce.getThreadsStatus()) {
            if (t.thread.tid != tid) continue;

            switch (t.thread.type) {
                case THREAD_IMAGE: {
                    GetSessionContentTask.ImageThread imageThread = (GetSessionContentTask.ImageThread) t.thread;
                    openImageThread(imageThread);
                }
                break;

                case THREAD_MARKER: {
                    GetSessionContentTask.MarkerThread markerThread = (GetSessionContentTask.MarkerThread) t.thread;
                    openMarker(markerThread);
                }
                break;

                case THREAD_RECORD: {
                    GetSessionContentTask.RecordThread recordThread = (GetSessionContentTask.RecordThread) t.thread;
                    recordController.start(recordThread);
                }
                break;

                default:
                    continue;
            }

            return;
        }

        // An unknown tid may belong to a thread the client has not fetched yet; the listener's
        // onSessionUpdate opens pendingTid after the next update that reports a change.
        DLog.info(this, "Can't find the tid, update session and try again");
        sessionResouce.updateSession();
        pendingTid = tid;
    }

    /**
     * Returns true only when back left add-marker mode, and then also tells the activity. This
     * lets a caller tell whether the back press was used here.
     */
    public boolean handleBack() {
        boolean handled = false;

        if (addMarkerMode) {
            setAddMarkerMode(false);
            handled = true;
            ((Listener) getActivity()).onAddMarkerModeChange(false);
        }

        return handled;
    }

    /**
     * isPlaying is stored even when no viewer exists yet, so the next viewer set up in
     * updateImageViewer starts in that state. A selected play button means paused: play clears the
     * selection and pause sets it.
     */
    public void play() {
        isPlaying = true;

        if (getCurrentImageViewer() != null)
            getCurrentImageViewer().play();

        playButton.setSelected(false);
    }

    public void pause() {
        isPlaying = false;

        if (getCurrentImageViewer() != null)
            getCurrentImageViewer().pause();

        playButton.setSelected(true);
    }

    /**
     * Does nothing when the mode does not change, so the layout listener and the wizard are not
     * queued a second time.
     */
    private void setAddMarkerMode(boolean isAddMode) {
        if (addMarkerMode != isAddMode) {
            addMarkerMode = isAddMode;

            if (isAddMode) {
                setAddMarkerViewsVisibility(View.VISIBLE);
                // The handle and pager sizes are only known after the newly visible views are laid
                // out, so centring waits for the next global layout, and the listener then removes
                // itself.
                getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) verticalHandle.getLayoutParams();
                        // Centres the crosshair on the pager. With a pager 1600 high and a handle
                        // 40 high, topMargin becomes 800 - 20 = 780; leftMargin is worked out the
                        // same way from the widths.
                        params.topMargin = viewPager.getHeight() / 2 - params.height / 2;
                        verticalHandle.setLayoutParams(params);
                        params = (RelativeLayout.LayoutParams) horizontalHandle.getLayoutParams();
                        params.leftMargin = viewPager.getWidth() / 2 - params.width / 2;
                        horizontalHandle.setLayoutParams(params);

                        // The two-page wizard keeps appearing until its second page is confirmed.
                        // That confirmation sets the static flag and writes it to preferences, so
                        // later sessions skip the wizard.
                        if (!wizardShowed) {
                            // The pager centre, moved down by the action bar height, is given to
                            // both wizard dialogs as their position.
                            final Point position = new Point(viewPager.getWidth() / 2, viewPager.getHeight() / 2 + getActivity().getActionBar().getHeight());
                            CreateMarkerWizardPage1Dialog createMarkerWizardPage1Dialog = new CreateMarkerWizardPage1Dialog(getActivity(), position, new CreateMarkerWizardPage1Dialog.Listener() {
                                @Override
                                public void onOK() {
                                    CreateMarkerWizardPage2Dialog createMarkerWizardPage2Dialog = new CreateMarkerWizardPage2Dialog(getActivity(), position, new CreateMarkerWizardPage2Dialog.Listener() {
                                        @Override
                                        @SuppressLint("CommitPrefEdits")
                                        public void onOK() {
                                            wizardShowed = true;
                                            SharedPreferences sharedPreferences = MelvaVanApplication.getSharePreferences(Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            editor.putBoolean("CREATE_MARKER_WIZARD_SHOWED", true);
                                            editor.commit();
                                        }
                                    });
                                    createMarkerWizardPage2Dialog.show();
                                }
                            });
                            createMarkerWizardPage1Dialog.show();
                        }

                        getCurrentImageViewer().updateLayout();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            } else {
                setAddMarkerViewsVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows or hides every crosshair view together: the pointer, both handles, the beams, the
     * lines, the shadows and the description button.
     */
    private void setAddMarkerViewsVisibility(int visibility) {
        getView().findViewById(R.id.marker_pointer).setVisibility(visibility);
        getView().findViewById(R.id.enter_desc_button).setVisibility(visibility);
        getView().findViewById(R.id.right_line).setVisibility(visibility);
        getView().findViewById(R.id.bottom_line).setVisibility(visibility);
        getView().findViewById(R.id.horizontal_handle).setVisibility(visibility);
        getView().findViewById(R.id.vertical_handle).setVisibility(visibility);
        getView().findViewById(R.id.bottom_beam).setVisibility(visibility);
        getView().findViewById(R.id.right_beam).setVisibility(visibility);
        getView().findViewById(R.id.top_shadow).setVisibility(visibility);
        getView().findViewById(R.id.left_shadow).setVisibility(visibility);
        getView().findViewById(R.id.top_beam).setVisibility(visibility);
        getView().findViewById(R.id.left_beam).setVisibility(visibility);
    }

    /**
     * Finds the image thread the marker refers to through rtid, and the index of its file by fid.
     * Playback is paused first. If that file is already showing in the open thread, the viewer
     * just seeks. Otherwise the thread and page are opened, and pendingItem and pendingFrame make
     * updateImageViewer seek once that page's viewer exists.
     */
    private void openMarker(GetSessionContentTask.MarkerThread markerThread) {
        DLog.operationRecord(this, "Open marker id : " + markerThread.tid);
        for (SessionResourceService.ThreadStatus threadStatus : sessionResouce.getThreadsStatus()) {
            switch (threadStatus.thread.type) {
                case THREAD_IMAGE: {
                    // This continue moves to the next thread. Because default is empty, a matching
                    // image thread whose files lack the fid also falls through to the next thread.
                    if (threadStatus.thread.tid != markerThread.rtid) continue;

                    GetSessionContentTask.ImageThread imageThread = (GetSessionContentTask.ImageThread) threadStatus.thread;
                    int index = 0;
                    for (GetSessionContentTask.ImageFileInfo imageFileInfo : imageThread.files) {
                        if (imageFileInfo.remoteFileInfo.fid == markerThread.fid) {
                            pause();
                            if (getCurrentImageViewer() != null &&
                                    getCurrentImageViewer().getImageFileInfo().remoteFileInfo.fid == markerThread.fid &&
                                    currentImageThread == threadStatus.thread) {
                                // Marker frames count from 0, like the seek bar progress, while
                                // seekToFrame counts from 1, so marker frame 0 seeks to frame 1.
                                getCurrentImageViewer().seekToFrame(markerThread.frame + 1);
                                return;
                            }

                            // The pending fields are set after this call and still take effect,
                            // because the viewer update it triggers runs from a posted runnable.
                            openImageThread(imageThread, index);
                            pendingItem = index;
                            pendingFrame = markerThread.frame;
                            return;
                        }
                        index++;
                    }
                }
                default:
            }
        }

        // Reached when no image thread matches rtid, or when the matching thread does not hold the
        // marker's fid.
        DLog.error(this, "Failed to open marker id: " + markerThread.tid);
    }

    private void openImageThread(GetSessionContentTask.ImageThread imageThread) {
        openImageThread(imageThread, 0);
    }

    /**
     * Switching threads rebuilds the pages and previews and clears previousImageViewer, so
     * updateImageViewer does not stop or detach a fragment from the old thread's pages. The viewer
     * update is posted so the pager can create the new page first. The preview strip appears only
     * for threads with more than one file, and not during a recording. The page is set in every
     * case, including when the thread is already open.
     */
    private void openImageThread(GetSessionContentTask.ImageThread imageThread, int fileIndex) {
        if (imageThread != currentImageThread) {
            currentImageThread = imageThread;
            pagerAdapter.notifyDataSetChanged();
            listAdapter.notifyDataSetChanged();

            previousImageViewer = null;
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    updateImageViewer();
                }
            });

            if (imageThread.files.size() > 1) {
                if (!recordController.isRecord()) {
                    hListView.setVisibility(View.VISIBLE);
                }
            } else {
                hListView.setVisibility(View.GONE);
            }

            // The tool pane animation waits for the next layout, so the heights it uses for the
            // hidden margins are current.
            videoControlPane.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        videoControlPane.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        videoControlPane.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    startAnimationForToolPane();
                }
            });
        }

        setViewPagerItem(fileIndex);
    }

    /**
     * The buttons become INVISIBLE and keep their space, while the seek bar and labels become
     * GONE, so the pane's height changes with the file type. The posted step runs after that
     * layout change and, if the pane is hidden, resets bottomMargin to minus the new height so the
     * pane stays fully off screen.
     */
    private void setVideoControlVisible(boolean isVisible) {
        if (isVisible) {
            playButton.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);
            totalFrameLabel.setVisibility(View.VISIBLE);
            currentFrameLabel.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.INVISIBLE);
            previousButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.GONE);
            totalFrameLabel.setVisibility(View.GONE);
            currentFrameLabel.setVisibility(View.GONE);
        }

        videoControlPane.post(new Runnable() {
            @Override
            public void run() {
                if (!isToolPaneShowed) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoControlPane.getLayoutParams();
                    params.bottomMargin = -videoControlPane.getHeight();
                    videoControlPane.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * Collects every marker thread that points to the open thread through rtid and to the current
     * viewer's fid, grouped by zero-based frame. For example, two markers on frame 3 and one on
     * frame 0 give {0: [a], 3: [b, c]}. Without a viewer nothing is sent; if no marker matches,
     * the viewer still receives an empty map.
     */
    private void updateMarkers() {
        if (getCurrentImageViewer() != null) {
            List<SessionResourceService.ThreadStatus> threadStatuses = sessionResouce.getThreadsStatus();
            Map<Integer, List<ImageViewerFragment.MarkerInfo>> markers = new HashMap<Integer, List<ImageViewerFragment.MarkerInfo>>();
            for (SessionResourceService.ThreadStatus threadStatus : threadStatuses) {
                if (GetSessionContentTask.THREAD_TYPE.THREAD_MARKER == threadStatus.thread.type) {
                    GetSessionContentTask.MarkerThread markerThread = (GetSessionContentTask.MarkerThread) threadStatus.thread;
                    if (markerThread.rtid == currentImageThread.tid &&
                            markerThread.fid == getCurrentImageViewer().getImageFileInfo().remoteFileInfo.fid) {
                        ImageViewerFragment.MarkerInfo markerInfo = new ImageViewerFragment.MarkerInfo();
                        markerInfo.id = markerThread.tid;
                        markerInfo.content = markerThread.desc;
                        markerInfo.x = markerThread.x;
                        markerInfo.y = markerThread.y;
                        if (!markers.containsKey(markerThread.frame)) {
                            markers.put(markerThread.frame, new LinkedList<ImageViewerFragment.MarkerInfo>());
                        }
                        markers.get(markerThread.frame).add(markerInfo);
                    }
                }
            }

            getCurrentImageViewer().setMarkers(markers);
        }
    }

    /**
     * Read from preferences once, when the class loads, and shared by every instance. The wizard's
     * final OK sets both this field and the stored flag.
     */
    private static boolean wizardShowed = MelvaVanApplication.getSharePreferences(Context.MODE_PRIVATE).getBoolean("CREATE_MARKER_WIZARD_SHOWED", false);

    /**
     * True while the crosshair is shown. The back press and createMarker, which goes through
     * handleBack, both leave this mode.
     */
    private boolean addMarkerMode = false;

    private HListView hListView;

    private View verticalHandle;
    private View horizontalHandle;
    private TextView currentFrameLabel;
    private TextView totalFrameLabel;
    private SeekBar seekBar;

    private GalleryViewPager viewPager;

    private LinearLayout videoControlPane;
    private Button markerShowRadioButton;
    private ImageButton playButton;
    private View previousButton;
    private View nextButton;

    /**
     * Also tracks live page fragments by position. getCurrentImageViewer reads from it and gets
     * null before the current page has been created.
     */
    private ImageViewerPagerAdapter pagerAdapter;
    /**
     * The viewer that updateImageViewer last set up; it is detached and stopped when another page
     * takes over.
     */
    private ImageViewerFragment previousImageViewer;

    /**
     * A seek target carried across the posted viewer update. When the pager reaches pendingItem,
     * updateImageViewer seeks to pendingTime if it is 0 or more, otherwise to pendingFrame + 1,
     * and then resets all three fields to -1.
     */
    private int pendingItem = -1;
    private int pendingFrame = -1;
    private int pendingTime = -1;

    /**
     * The play state given to each viewer that becomes current; it starts as true so the first
     * file plays.
     */
    private boolean isPlaying = true;

    private SessionResourceService.InterfaceBinder sessionResouce;

    /**
     * A tid that openTid could not find, retried on the next changed session update. Only values
     * above 0 are retried, and -1 means none.
     */
    private int pendingTid = -1;

    /**
     * An unchanged update goes to the default handler. A changed one first retries pendingTid,
     * then refreshes the markers so new marker threads appear, and rebuilds the options menu.
     */
    private SessionResourceService.Listener sessionResouceListener
            = new SessionResourceService.Listener() {
        @Override
        public void onSessionUpdate(boolean isChanged) {
            if (isChanged) {
                if (pendingTid > 0) {
                    openTid(pendingTid);
                    pendingTid = -1;
                }
                updateMarkers();
                getActivity().invalidateOptionsMenu();
            } else {
                super.onSessionUpdate(isChanged);
            }
        }

        @Override
        public void onSessionNotExist() {
            DToast.showToast(getActivity(), getString(R.string.session_not_exist), Toast.LENGTH_LONG);
            getActivity().setResult(ChatActivity.RESULT_CODE_SESSION_NOT_EXIST);
            getActivity().finish();
        }
    };
    /**
     * The thread whose files the pager and the preview strip show. It is null until a thread is
     * opened, and until then both adapters report zero items.
     */
    private GetSessionContentTask.ImageThread currentImageThread;
    public RecordController recordController = new RecordController();

    /**
     * Replays a recorded session. The audio plays through a MediaPlayer while a parsed list of
     * timed operations (toggling markers or playback, opening files, cursor paths) is applied as
     * the audio position passes each operation's time. A non-null player means record mode, and
     * getTotalLength and getCurrentPosition need that player.
     */
    public class RecordController {
        private RemoteFileInfo avataFile;
        private MediaPlayer mediaPlayer;
        private OperationParser.OperationRecord operationRecord;
        /**
         * Index of the next operation to apply; every operation before it has already been
         * handled.
         */
        private int currentOperationIndex = 0;
        /**
         * Cursor steps and operation wake-ups use separate handlers, so stop can cancel both kinds
         * of pending posts.
         */
        Handler cursorHandler = new Handler();
        Handler operationHandler = new Handler();

        public boolean isRecord() {
            return mediaPlayer != null;
        }

        public int getTotalLength() {
            return mediaPlayer.getDuration();
        }

        public int getCurrentPosition() {
            return mediaPlayer.getCurrentPosition();
        }

        /**
         * Whether the video was playing when the recording was paused, so play resumes the video
         * only in that case.
         */
        private boolean videoPlayingBeforePause = false;

        /**
         * Does nothing while the audio is already playing. After the audio resumes, parseNext
         * applies anything already due and schedules the wake-up that pause removed.
         */
        public void play() {
            if (!mediaPlayer.isPlaying()) {
                if (videoPlayingBeforePause) {
                    SessionBrowseFragment.this.play();
                }
                mediaPlayer.start();

                parseNext();
            }
        }

        /**
         * Saves the video's play state and pauses the video, then cancels the pending operation
         * wake-up so no operation fires while the audio is stopped.
         */
        public void pause() {
            if (mediaPlayer.isPlaying()) {
                videoPlayingBeforePause = isPlaying;
                if (videoPlayingBeforePause) {
                    SessionBrowseFragment.this.pause();
                }
                mediaPlayer.pause();

                operationHandler.removeCallbacksAndMessages(null);
            }
        }

        /**
         * Paging and the controls are locked while a recording plays; the completion listener
         * restores them. The sound and screen files are read from the local cache by fid. If
         * either can't be read, the controls and paging come back and an error is shown.
         */
        private void start(GetSessionContentTask.RecordThread recordThread) {
            videoControlPane.setVisibility(View.GONE);
            hListView.setVisibility(View.GONE);
            viewPager.setPagingEnabled(false);
            try {
                // A cached file that is gone or changed has no path, and create gives null for a
                // sound file it can't read.
                String soundPath = FileCacheManager.getInstance().getCachedFilePath(recordThread.soundFile.fid);
                String screenPath = FileCacheManager.getInstance().getCachedFilePath(recordThread.screenFile.fid);
                if (soundPath == null || screenPath == null) {
                    throw new FileNotFoundException("Recording not cached: " + recordThread.tid);
                }
                mediaPlayer =
                        MediaPlayer.create(getActivity(),
                                Uri.fromFile(new File(soundPath)));
                if (mediaPlayer == null) {
                    throw new IOException("Can't play sound file " + recordThread.soundFile.fid);
                }

                FileInputStream fileInputStream = new FileInputStream(screenPath);
                try {
                    operationRecord = OperationParser.OperationRecord.parseFrom(fileInputStream);
                } finally {
                    fileInputStream.close();
                }
                // A new recording replays its operations from the first.
                currentOperationIndex = 0;

                // The start status puts the viewer where the recording began, before the audio
                // starts.
                setToStartStatus(operationRecord.getStartStatus());
                mediaPlayer.start();

                // When the recording ends, the player is released and the controls, the paging and
                // the preview strip come back; the strip returns only for threads with more than
                // one file.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        stop();
                        getActivity().invalidateOptionsMenu();
                        videoControlPane.setVisibility(View.VISIBLE);
                        if (currentImageThread.files.size() > 1)
                            hListView.setVisibility(View.VISIBLE);
                        viewPager.setPagingEnabled(true);
                    }
                });

                avataFile = recordThread.avataFile;
            } catch (IOException e) {
                e.printStackTrace();
                // An unreadable recording leaves record mode as its end does, and says so.
                if (mediaPlayer != null) {
                    stop();
                }
                videoControlPane.setVisibility(View.VISIBLE);
                viewPager.setPagingEnabled(true);
                DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
            }
        }

        /**
         * Uses only the first viewer status. It opens that file, sets the play state and matches
         * the marker toggle by clicking the button, so the button's listener also updates the
         * viewer. The first parseNext is posted rather than called here.
         */
        private void setToStartStatus(OperationParser.OperationRecord.StartStatus startStatus) {
            OperationParser.OperationRecord.StartStatus.ViewerStatus viewerStatus = startStatus.getTheStatus(0);
            openFile(viewerStatus.getVid(), viewerStatus.getFid(), viewerStatus.getVideoTime());

            if (viewerStatus.getPlaying()) {
                SessionBrowseFragment.this.play();
            } else {
                SessionBrowseFragment.this.pause();
            }

            if (markerShowRadioButton.isSelected() != viewerStatus.getMarkerVisible()) {
                markerShowRadioButton.performClick();
            }

            operationHandler.post(new Runnable() {
                @Override
                public void run() {
                    parseNext();
                }
            });
        }

        /**
         * Applies every operation whose time has passed, recursing once per operation, then
         * schedules a single wake-up for the next one. For example, with operations at 0, 0 and
         * 1500 ms and the audio at 200 ms, the first two run now and a call is posted 1300 ms
         * later. Once the index passes the last operation, nothing more is scheduled.
         */
        private void parseNext() {
            if (currentOperationIndex < operationRecord.getOperationListCount()) {
                OperationParser.OperationRecord.Operation operation = operationRecord.getOperationList(currentOperationIndex);
                if (operation.getTime() <= mediaPlayer.getCurrentPosition()) {
                    handleOperation(operation);
                    currentOperationIndex++;
                    parseNext();
                } else {
                    operationHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            parseNext();
                        }
                    }, operation.getTime() - mediaPlayer.getCurrentPosition());
                }
            }
        }

        /**
         * TOGGLE_MARKER goes through the button click so the button's selected state and the
         * viewer stay in step. TOGGLE_PLAY flips the play state and then seeks the current viewer
         * to the recorded video time. Other types are logged and skipped.
         */
        private void handleOperation(OperationParser.OperationRecord.Operation operation) {
            OperationParser.OperationRecord.Operation.OperationType operationType = operation.getType();
            DLog.info(this, "Handle operation type: " + operationType);
            switch (operationType) {

                case TOGGLE_MARKER:
                    markerShowRadioButton.performClick();
                    break;

                case TOGGLE_PLAY:
                    if (isPlaying) SessionBrowseFragment.this.pause();
                    else SessionBrowseFragment.this.play();

                    getCurrentImageViewer().seekToTime(operation.getTogglePlay().getVideoTime());
                    break;

                case OPEN_FILE:
                    OperationParser.OperationRecord.Operation.OpenFileOperation openFileOperation = operation.getOpenFile();
                    openFile(openFileOperation.getVid(), openFileOperation.getFid(), openFileOperation.getVideoTime());
                    break;

                case CURSOR_PATH:
                    handleCursor(operation);
                    break;

                default:
                    DLog.info(this, "Unsupported operation: " + operationType);
            }
        }

        /**
         * Chooses the cursor point from the time elapsed since the operation rather than by
         * counting steps, so a late post skips ahead instead of falling behind. For example, with
         * the operation at 1000 ms, an interval of 50 ms and the audio at 1230 ms, the index is
         * 230 / 50 = 4. Past the last point, the cursor is hidden and no further step is posted.
         */
        private void handleCursor(final OperationParser.OperationRecord.Operation operation) {
            OperationParser.OperationRecord.Operation.CursorPath cursorPath = operation.getCursorPath();
            int index = (mediaPlayer.getCurrentPosition() - operation.getTime()) / (cursorPath.getInterval());
            if (index >= cursorPath.getCursorPosCount()) {
                getCurrentImageViewer().hideCursor();
            } else {
                OperationParser.OperationRecord.Operation.Point p = cursorPath.getCursorPos(index);
                getCurrentImageViewer().setCursorPosition(p.getX(), p.getY());
                cursorHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleCursor(operation);
                    }
                }, cursorPath.getInterval());
            }
        }

        /**
         * vid counts image threads in the binder's order. Each image thread passed while vid is
         * above 0 lowers it by one, so vid 2 searches the third image thread. Once vid is 0, the
         * search runs in that thread and, if the fid is not there, in each later image thread. A
         * file already showing only seeks; otherwise the thread opens and the pending fields carry
         * videoTime.
         */
        private void openFile(int vid, int fid, int videoTime) {
            int index;
            for (SessionResourceService.ThreadStatus t : sessionResouce.getThreadsStatus()) {
                if (t.thread.type != GetSessionContentTask.THREAD_TYPE.THREAD_IMAGE) continue;

                if (vid == 0) {
                    GetSessionContentTask.ImageThread imageThread = (GetSessionContentTask.ImageThread) t.thread;
                    index = 0;
                    for (GetSessionContentTask.ImageFileInfo imageFileInfo : imageThread.files) {
                        if (imageFileInfo.remoteFileInfo.fid == fid) {
                            if (getCurrentImageViewer() != null &&
                                    getCurrentImageViewer().getImageFileInfo().remoteFileInfo.fid == fid &&
                                    currentImageThread == imageThread) {
                                getCurrentImageViewer().seekToTime(videoTime);
                                return;
                            }

                            openImageThread(imageThread, index);
                            pendingItem = index;
                            pendingTime = videoTime;
                            return;
                        }
                        index++;
                    }
                } else {
                    vid--;
                }
            }

            DLog.error(this, "Fail to open file for vid: " + vid + " fid: " + fid);
        }

        /**
         * Needs a live player. Both handlers are cleared so no scheduled operation or cursor step
         * runs against the released player, and then the registered handler is told.
         */
        private void stop() {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            operationHandler.removeCallbacksAndMessages(null);
            cursorHandler.removeCallbacksAndMessages(null);

            if (onStopMediaPlayerHandler != null)
                onStopMediaPlayerHandler.onStopMediaPlayer();
        }

        public RemoteFileInfo getAvataFile() {
            return avataFile;
        }
    }

    /**
     * The target state for startAnimationForToolPane. Taps on the image toggle it outside
     * add-marker mode, and both the first layout and entering add-marker mode set it to false.
     */
    private boolean isToolPaneShowed = true;

    /**
     * Marks playback and the play button as paused, so the next viewer that updateImageViewer sets
     * up starts paused.
     */
    @Override
    public void onPause() {
        isPlaying = false;
        playButton.setSelected(true);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregisters from the binder before releasing any recording player.
        setSessionResouce(null);
        if (recordController.isRecord()) {
            recordController.stop();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the sound map saved by onSaveInstanceState; it reaches the binder when
        // setSessionResouce is called while the map has entries.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_PARAM_SOUNDS_MAP)) {
            soundFidMap = (HashMap<Integer, RemoteFileInfo>) savedInstanceState.getSerializable(SAVED_PARAM_SOUNDS_MAP);
        }

        View view = inflater.inflate(R.layout.fragment_session_browse, container, false);
        hListView = (HListView) view.findViewById(R.id.preview_list_view);
        verticalHandle = view.findViewById(R.id.vertical_handle);
        horizontalHandle = view.findViewById(R.id.horizontal_handle);
        viewPager = (GalleryViewPager) view.findViewById(R.id.view_pager);
        currentFrameLabel = (TextView) view.findViewById(R.id.current_frame_label);
        totalFrameLabel = (TextView) view.findViewById(R.id.total_frame_label);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        videoControlPane = (LinearLayout) view.findViewById(R.id.video_control_pane);
        playButton = (ImageButton) view.findViewById(R.id.playButton);
        markerShowRadioButton = (Button) view.findViewById(R.id.marker_show_radio_button);

        init(view);
        return view;
    }

    /**
     * Hides the controls and the preview strip only when isRecord is true and the view already
     * exists; false changes nothing.
     */
    public void setIsRecord(boolean isRecord) {
        if (isRecord) {
            if (videoControlPane != null) {
                videoControlPane.setVisibility(View.GONE);
                hListView.setVisibility(View.GONE);
            }
        }
    }

    private void init(final View view) {
        // Placing a marker requires a login, and without one the user is asked to log in. Entering
        // the mode pauses playback and slides the tool pane away.
        view.findViewById(R.id.add_marker_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (LoginInfoHelper.isLogined()) {
                    setAddMarkerMode(true);
                    ((Listener) getActivity()).onAddMarkerModeChange(true);
                    isToolPaneShowed = false;
                    pause();
                    startAnimationForToolPane();
                } else {
                    LoginHelper.confirmToLogin(getActivity());
                }
            }
        });

        // Markers start out shown. Each click flips the selected state and passes it to the
        // current viewer, if there is one.
        markerShowRadioButton.setSelected(true);
        markerShowRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markerShowRadioButton.setSelected(!markerShowRadioButton.isSelected());
                if (getCurrentImageViewer() != null)
                    getCurrentImageViewer().setShowMarkers(markerShowRadioButton.isSelected());
            }
        });

        // A selected button means paused, so clicking a selected button starts playback.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.isSelected()) {
                    play();
                } else {
                    pause();
                }
            }

        });

        // Seek bar progress is the zero-based frame and seekToFrame is one-based, so seeking to
        // the progress value moves back one frame: at frame 5 the progress is 4, and the seek goes
        // to frame 4. At frame 1 nothing happens.
        previousButton = view.findViewById(R.id.previousFrameButton);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (seekBar.getProgress() != 0) {
                    getCurrentImageViewer().seekToFrame(seekBar.getProgress());
                }
            }
        });

        // Progress + 2 is the next one-based frame: from frame 5 (progress 4) it seeks to frame 6.
        // The check against the maximum, which is total frames - 1, stops at the last frame.
        nextButton = view.findViewById(R.id.nextFrameButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (seekBar.getProgress() < seekBar.getMax()) {
                    getCurrentImageViewer().seekToFrame(seekBar.getProgress() + 2);
                }
            }
        });

        // Only changes made by the user seek; progress set in updateCurrentFrame reports false and
        // so does not feed back into the viewer.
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

        // After the first layout, once the pane heights are known, the tool pane slides out of
        // view after a 500 ms delay.
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isToolPaneShowed = false;
                        startAnimationForToolPane();
                    }
                }, 500);

            }
        });

        hListView.setAdapter(listAdapter);


        pagerAdapter = new ImageViewerPagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The viewer update is posted so it runs after the pager has finished the page change.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        updateImageViewer();
                    }
                });
            }
        });

        // Converts the crosshair's centre from screen pixels to pixels of the original image:
        // subtract the image's on-screen origin, divide by the scale, then clamp to the image. For
        // example, a handle centre at x 600, an image origin at 100 and a scale of 2.5 give 200. A
        // centre left of the image clamps to 0, and one past the right edge clamps to width - 1.
        view.findViewById(R.id.enter_desc_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Point point = getCurrentImageViewer().getImageAbsulotePositon();
                float scale = getCurrentImageViewer().getScaledFactor();
                int[] xy = new int[2];
                horizontalHandle.getLocationOnScreen(xy);
                float posX = xy[0] + horizontalHandle.getWidth() / 2f;
                final int x = Math.min(Math.max((int) ((posX - point.x) / scale), 0), getCurrentImageViewer().getOriginalWidth() - 1);

                verticalHandle.getLocationOnScreen(xy);
                float posY = xy[1] + verticalHandle.getHeight() / 2f;
                final int y = Math.min(Math.max((int) ((posY - point.y) / scale), 0), getCurrentImageViewer().getOriginalHeight() - 1);

                view = getActivity().getLayoutInflater().inflate(R.layout.dialog_enter_marker_desc, null);
                final EditText editText = (EditText) view.findViewById(R.id.description_edit_text);
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setView(view)
                        .setTitle(R.string.enter_marker_desc_prompt)
                        .create();

                view.findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Text that is only whitespace counts as empty, because all whitespace is
                        // stripped before the check. Text longer than 30 characters is also
                        // refused, and only valid text creates the marker and closes the dialog.
                        if (editText.getText().toString().replaceAll("\\s*", "").isEmpty()) {
                            editText.setError(getString(R.string.error_field_required));
                            editText.requestFocus();
                        } else if (editText.getText().toString().length() > 30) {
                            editText.setError(getString(R.string.marker_too_long_prompt));
                            editText.requestFocus();
                        } else {
                            createMarker(x, y, editText.getText().toString());
                            alertDialog.dismiss();
                        }
                    }
                });

                alertDialog.show();
            }
        });

        // The pointer moves both handles, while each handle moves only along its own axis.
        verticalHandle.setOnTouchListener(new MarkerHandleTouchListener(HANDLE_DIRECTION.VERTICAL));
        horizontalHandle.setOnTouchListener(new MarkerHandleTouchListener(HANDLE_DIRECTION.HORIZONTAL));
        view.findViewById(R.id.marker_pointer).setOnTouchListener(new MarkerHandleTouchListener(HANDLE_DIRECTION.BOTH));
    }

    private void setViewPagerItem(int index) {
        viewPager.setCurrentItem(index);
    }

    /**
     * Checks the preview of the current page and scrolls to it, so the strip follows the paging.
     */
    private void updatePreviewItem() {
        hListView.setItemChecked(viewPager.getCurrentItem(), true);
        hListView.smoothScrollToPosition(viewPager.getCurrentItem());
    }

    /**
     * Previews for the open thread's files. The count follows currentImageThread in the same way
     * as the pager adapter's count.
     */
    private BaseAdapter listAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return currentImageThread == null ? 0 : currentImageThread.files.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.view_session_browse_preview_item, viewGroup, false);
            }

            ((PreviewView) convertView.findViewById(R.id.image_view))
                    .setFile(currentImageThread.files.get(i));

            // The listener is set on every bind because a recycled item view would otherwise keep
            // an earlier position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setViewPagerItem(i);
                }
            });

            return convertView;
        }
    };

    /**
     * Needs the current page's viewer to exist, which is why callers post this call. The previous
     * viewer is detached before it stops, so its callbacks no longer update this fragment's
     * labels. The new viewer is started and given the play state, frame labels, marker visibility
     * and markers, and it shows video controls only for MOVIE files. The options menu is not
     * rebuilt during a recording.
     */
    private void updateImageViewer() {
        updatePreviewItem();
        if (previousImageViewer != null) {
            previousImageViewer.setListener(null);
            previousImageViewer.stop();
        }

        getCurrentImageViewer().start();

        if (addMarkerMode) {
            recalHandlePositon();
        }

        if (isPlaying) {
            getCurrentImageViewer().play();
        } else {
            getCurrentImageViewer().pause();
        }

        if (!recordController.isRecord())
            getActivity().invalidateOptionsMenu();

        previousImageViewer = getCurrentImageViewer();

        updateCurrentFrame();
        updateTotalFrames();
        getCurrentImageViewer().setListener(
                new ImageViewerFragment.Listener() {
                    @Override
                    public void onTotalFrameUpdate() {
                        updateTotalFrames();
                    }

                    @Override
                    public void onCurrentFrameUpdate() {
                        updateCurrentFrame();
                    }

                    @Override
                    public void onClick(MotionEvent motionEvent) {
                        if (addMarkerMode) {
                            Point point = getCurrentImageViewer().getImageRelativePosition();
                            // The part of the scaled image that lies inside the pager: its origin
                            // clipped at 0 and its far edges clipped at the pager size. A tap
                            // inside this area moves the crosshair to the tap point, and taps
                            // outside it are ignored.
                            Rect imageRect = new Rect(
                                    Math.max(point.x, 0),
                                    Math.max(point.y, 0),
                                    (int) Math.min(point.x + getCurrentImageViewer().getOriginalWidth() * getCurrentImageViewer().getScaledFactor(), viewPager.getWidth()),
                                    (int) Math.min(point.y + getCurrentImageViewer().getOriginalHeight() * getCurrentImageViewer().getScaledFactor(), viewPager.getHeight()));

                            if (imageRect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) verticalHandle.getLayoutParams();
                                params.topMargin = (int) (motionEvent.getY() - verticalHandle.getHeight() / 2);
                                verticalHandle.setLayoutParams(params);
                                params = (RelativeLayout.LayoutParams) horizontalHandle.getLayoutParams();
                                params.leftMargin = (int) (motionEvent.getX() - horizontalHandle.getWidth() / 2);
                                horizontalHandle.setLayoutParams(params);
                            }
                        } else {
                            // Outside add-marker mode, a tap on the image shows or hides the tool
                            // pane.
                            isToolPaneShowed = !isToolPaneShowed;
                            startAnimationForToolPane();
                        }
                    }

                    // Zooming moves the image, so the handles are clamped back inside it.
                    @Override
                    public void onScaleFactorChanged() {
                        if (addMarkerMode) {
                            recalHandlePositon();
                        }
                    }
                });

        getCurrentImageViewer().setShowMarkers(markerShowRadioButton.isSelected());
        updateMarkers();

        setVideoControlVisible(getCurrentImageViewer().getImageFileInfo().fileType == GetSessionContentTask.FILE_TYPE.MOVIE);

        // Only the page that openMarker or openFile is waiting for uses the pending seek.
        if (pendingItem == viewPager.getCurrentItem()) {
            if (pendingTime >= 0)
                getCurrentImageViewer().seekToTime(pendingTime);
            else
                getCurrentImageViewer().seekToFrame(pendingFrame + 1);
            pendingItem = -1;
            pendingFrame = -1;
            pendingTime = -1;
        }
    }

    /**
     * The seek bar counts from 0, so its maximum is one less than the frame count: 30 frames give
     * a maximum of 29.
     */
    private void updateTotalFrames() {
        DLog.info(this, "update total frames");
        int totalFrame = getCurrentImageViewer().getTotalFrames();
        totalFrameLabel.setText(totalFrame + "");
        seekBar.setMax(totalFrame - 1);
    }

    /**
     * Viewer frames count from 1 and progress counts from 0, so frame 1 shows as progress 0.
     */
    private void updateCurrentFrame() {
        int currentFrame = getCurrentImageViewer().getCurrntFrame();
        currentFrameLabel.setText(currentFrame + "");
        seekBar.setProgress(currentFrame - 1);
    }

    /**
     * Pulls both handles back inside the image after it has moved, or after a new viewer has
     * started in add-marker mode.
     */
    private void recalHandlePositon() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) verticalHandle.getLayoutParams();
        fitInImage(params, HANDLE_DIRECTION.VERTICAL);
        verticalHandle.setLayoutParams(params);
        params = (RelativeLayout.LayoutParams) horizontalHandle.getLayoutParams();
        fitInImage(params, HANDLE_DIRECTION.HORIZONTAL);
        horizontalHandle.setLayoutParams(params);
    }

    /**
     * Leaves add-marker mode first, then joins the salon given by the activity's ParamsProvider
     * before sending. The frame is the zero-based seek bar progress for movies and 0 for still
     * images, which matches the +1 that openMarker adds. On success the session is refreshed, and
     * its changed update then shows the new marker.
     */
    private void createMarker(final int x, final int y, final String markDesc) {
        handleBack();

        JoinSalonHelper.joinSalonAndDo(((ParamsProvider) getActivity()).getSalonID(), new JoinSalonHelper.JoinedSalonListener() {
            @Override
            public void onJoined() {
                // The join and the marker's reply may arrive after the fragment has left its
                // activity, and nothing is done then.
                if (getActivity() == null) return;
                CreateMarkerTask createMarkerTask = new CreateMarkerTask();
                int frame;
                if (currentImageThread.files.get(viewPager.getCurrentItem()).fileType == GetSessionContentTask.FILE_TYPE.MOVIE) {
                    frame = seekBar.getProgress();
                } else {
                    frame = 0;
                }
                createMarkerTask.execute(sessionResouce.getSid(), currentImageThread.tid, getCurrentImageViewer().getImageFileInfo().remoteFileInfo.fid, frame, x, y, markDesc, new CreateMarkerTask.ResponseHandler() {
                    @Override
                    public void onFailure() {
                        DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onSuccess() {
                        if (getActivity() == null) return;
                        sessionResouce.updateSession();
                    }

                    @Override
                    public void onNotExist() {
                        if (getActivity() == null) return;
                        DToast.showToast(getActivity(), getString(R.string.session_not_exist), Toast.LENGTH_LONG);
                        getActivity().setResult(ChatActivity.RESULT_CODE_SESSION_NOT_EXIST);
                        getActivity().finish();
                    }
                });
            }

            @Override
            public void onFailed() {
                DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Returns null when no fragment has been created for the current position, for example right
     * after notifyDataSetChanged.
     */
    private ImageViewerFragment getCurrentImageViewer() {
        return (ImageViewerFragment) pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
    }

    private enum HANDLE_DIRECTION {
        HORIZONTAL, VERTICAL, BOTH
    }

    /**
     * Clamps a handle's margin so its centre stays where the scaled image and the pager overlap.
     * For example, with the image top at -50, a pager 1600 high, a scaled height of 2000 and a
     * handle 40 high, minY is 0 - 20 = -20 and maxY is 1600 - 20 = 1580. BOTH has no case and
     * leaves the params unchanged.
     */
    private void fitInImage(RelativeLayout.LayoutParams params, HANDLE_DIRECTION direction) {
        Point point = getCurrentImageViewer().getImageRelativePosition();
        switch (direction) {
            case VERTICAL:
                int minY = Math.max(0, point.y) - verticalHandle.getHeight() / 2;
                int maxY = (int) Math.min(viewPager.getHeight(), point.y + getCurrentImageViewer().getScaledFactor() * getCurrentImageViewer().getOriginalHeight()) - verticalHandle.getHeight() / 2;
                if (params.topMargin > maxY) {
                    params.topMargin = maxY;
                } else if (params.topMargin < minY) {
                    params.topMargin = minY;
                }
                break;

            case HORIZONTAL:
                int minX = Math.max(0, point.x) - horizontalHandle.getWidth() / 2;
                int maxX = (int) (Math.min(viewPager.getWidth(), point.x + getCurrentImageViewer().getOriginalWidth() * getCurrentImageViewer().getScaledFactor()) - horizontalHandle.getWidth() / 2);
                if (params.leftMargin > maxX) {
                    params.leftMargin = maxX;
                } else if (params.leftMargin < minX) {
                    params.leftMargin = minX;
                }
                break;
        }
    }

    /**
     * Builds pages from the open thread's files and records each created fragment by position, so
     * getCurrentImageViewer can reach it.
     */
    private class ImageViewerPagerAdapter extends FragmentStatePagerAdapter {
        private Map<Integer, Fragment> registeredFragments = new HashMap<Integer, Fragment>();

        public ImageViewerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every page rebuild on notifyDataSetChanged, which is needed when
            // switching threads because the same positions then hold different files.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            return currentImageThread == null ? 0 : currentImageThread.files.size();
        }

        @Override
        public Fragment getItem(int i) {
            return ImageViewerFragment.getInstance(currentImageThread.files.get(i));
        }

        /**
         * No pager state is saved and none is restored, so pages are always rebuilt from
         * currentImageThread.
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
            // The fragment is removed from the map before the superclass drops it, so a destroyed
            // page is never returned as the current viewer.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        public Collection<Fragment> getAllRegisteredFragment() {
            return registeredFragments.values();
        }
    }

    /**
     * Moves the handles by the raw screen distance since the last event, then clamps them with
     * fitInImage; a drag from rawY 300 to 320 adds 20 to topMargin before clamping. Returning true
     * claims the whole gesture, so the later MOVE events arrive here.
     */
    private class MarkerHandleTouchListener implements View.OnTouchListener {
        float lastPositionX;
        float lastPositionY;
        private HANDLE_DIRECTION direction;

        public MarkerHandleTouchListener(HANDLE_DIRECTION direction) {
            this.direction = direction;
        }

        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    DLog.info(this, String.format("last x: %f last y: %f current x: %f current y: %f", lastPositionX, lastPositionY, event.getRawX(), event.getRawY()));
                    if (direction != HANDLE_DIRECTION.HORIZONTAL) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) verticalHandle.getLayoutParams();
                        params.topMargin = (int) (params.topMargin + (event.getRawY() - lastPositionY));
                        fitInImage(params, HANDLE_DIRECTION.VERTICAL);
                        verticalHandle.setLayoutParams(params);
                    }
                    if (direction != HANDLE_DIRECTION.VERTICAL) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) horizontalHandle.getLayoutParams();
                        params.leftMargin = (int) (params.leftMargin + (event.getRawX() - lastPositionX));
                        fitInImage(params, HANDLE_DIRECTION.HORIZONTAL);
                        horizontalHandle.setLayoutParams(params);
                    }
                    // fall through: remember the new position after moving
                case MotionEvent.ACTION_DOWN:
                    DLog.info(this, "record position");
                    lastPositionX = event.getRawX();
                    lastPositionY = event.getRawY();
                    break;
            }
            DLog.info(this, "" + event.getAction());
            return true;
        }
    }

    private ValueAnimator toolPaneAnimator;

    /**
     * Cancels any running animation and starts from the current margins, so reversing mid-slide
     * continues from where the pane is. The control pane's bottom margin and the preview strip's
     * top margin move to 0 when shown, or to minus their own height when hidden. For example,
     * hiding a 120-pixel pane from 0 sets its bottomMargin to -60 at an animated value of 0.5.
     */
    private void startAnimationForToolPane() {
        if (toolPaneAnimator != null) {
            toolPaneAnimator.cancel();
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoControlPane.getLayoutParams();
        final int toolPaneStart = params.bottomMargin;
        final int toolPaneEnd = isToolPaneShowed ? 0 : -videoControlPane.getHeight();
        params = (RelativeLayout.LayoutParams) hListView.getLayoutParams();
        final int hListStart = params.topMargin;
        final int hListEnd = isToolPaneShowed ? 0 : -hListView.getHeight();

        toolPaneAnimator = ValueAnimator.ofFloat(0, 1);
        toolPaneAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoControlPane.getLayoutParams();
                params.bottomMargin = (int) (toolPaneStart + (toolPaneEnd - toolPaneStart) * ((Float) valueAnimator.getAnimatedValue()));
                videoControlPane.setLayoutParams(params);
                params = (RelativeLayout.LayoutParams) hListView.getLayoutParams();
                params.topMargin = (int) (hListStart + (hListEnd - hListStart) * ((Float) valueAnimator.getAnimatedValue()));
                hListView.setLayoutParams(params);
            }
        });
        toolPaneAnimator.setDuration(300);
        toolPaneAnimator.setInterpolator(new AccelerateInterpolator());
        toolPaneAnimator.start();
    }


    /**
     * Implemented by the activity. It is told when the add button starts add-marker mode and when
     * handleBack ends it.
     */
    public interface Listener {
        public void onAddMarkerModeChange(boolean isAddMode);
    }

    /**
     * Implemented by the activity to supply the salon id that createMarker joins before sending a
     * marker.
     */
    public interface ParamsProvider {
        public String getSalonID();
    }
}
