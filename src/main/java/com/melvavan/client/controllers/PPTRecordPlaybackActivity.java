/*
 * Replays a recorded presentation session: an audio track played by a MediaPlayer acts as the
 * clock, and a list of recorded viewer operations is applied to a PPTViewerFragment as the audio
 * reaches each operation's time. onCreate and init load the audio and the operation record from
 * cached files named by intent extras, and wait for the fragment to report that parsing finished
 * before restoring the start state and calling play. parseNext walks the operations in list order
 * through currentOperationIndex, while cursor paths step on their own handler. A self-reposting
 * timer runnable refreshes the remaining-time label, speaker icon and progress bar. pause and stop
 * cancel the handler chains so no stale callbacks fire.
 */
package com.melvavan.client.controllers;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.controllers.PPTViewerFragment.Listener;
import com.melvavan.client.models.FileCacheManager;
import com.melvavan.client.models.protocolbuffer.OperationParser.OperationRecord;
import com.melvavan.client.models.protocolbuffer.OperationParser.OperationRecord.Operation;
import com.melvavan.client.models.protocolbuffer.OperationParser.OperationRecord.StartStatus;
import com.melvavan.client.models.protocols.RemoteFileInfo;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.utils.TimeUtils;
import com.melvavan.client.views.DToast;
import com.melvavan.client.views.RemoteImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PPTRecordPlaybackActivity extends Activity implements PPTViewerFragment.ParamsProvider {
    /**
     * Intent extra keys. The fid extras are read as ints, the session id as a string, and the
     * avatar as a Serializable RemoteFileInfo.
     */
    public static final String PARAM_PPT_METADATA_FID = "ppt_metadata_fid";

    public static final String PARAM_SESSION_ID = "session_id";
    public static final String PARAM_SOUND_RECORD_FID = "sound_record_fid";
    public static final String PARAM_OPERATION_RECORD_FID = "operation_record_fid";
    public static final String PARAM_CREATOR_AVATA = "creator_avata";

    private View controlPane;

    private View playButton;

    private View progressView;

    private TextView recordLengthLabel;

    private ImageView speakerView;
    private PPTViewerFragment pptViewerFragment;
    private MediaPlayer mediaPlayer;
    private OperationRecord operationRecord;
    private ValueAnimator toolPaneAnimator;
    /**
     * Starts true because the pane is visible after layout. It flips on each fragment tap and is
     * forced to false 500 ms after the first layout.
     */
    private boolean isToolPaneShowed = true;
    /**
     * Index of the next operation not yet applied. It only grows, so each operation is applied at
     * most once, and a pause keeps it where it was.
     */
    private int currentOperationIndex = 0;
    /**
     * There are three handlers so each chain can be cancelled on its own. The operation and cursor
     * chains post anonymous runnables, so they are cleared with removeCallbacksAndMessages(null).
     */
    private Handler cursorHandler = new Handler();
    private Handler operationHandler = new Handler();
    private Handler timerHandler = new Handler();

    private static final int[] speakerImageIDs = {
            R.drawable.ic_speaker_1,
            R.drawable.ic_speaker_2,
            R.drawable.ic_speaker_3
    };
    /**
     * Grows by one on every timer tick and is taken modulo the array length to cycle the three
     * speaker icons.
     */
    private int currentSpeakerIdx = 0;
    /**
     * Acts only when the audio is not already playing, so a repeated call cannot start a second
     * timer or operation chain. Fragment videos resume before the audio starts.
     */
    public void play() {
        if (!mediaPlayer.isPlaying()) {
            pptViewerFragment.resumeVideos();
            mediaPlayer.start();

            // Run directly so the label and progress bar update at once; the runnable then reposts
            // itself every 400 ms. The chain posted at init is dropped first, so only one runs.
            timerHandler.removeCallbacks(timerRunnable);
            timerRunnable.run();
            // Restarts operation scheduling, which pause cleared. The wait for the next operation
            // is measured from the resumed position.
            parseNext();
        }
    }

    public void pause() {
        if (mediaPlayer.isPlaying()) {
            pptViewerFragment.pauseVideos();
            mediaPlayer.pause();

            timerHandler.removeCallbacks(timerRunnable);
            // Dropping pending operation callbacks loses nothing, because currentOperationIndex
            // still points at the operation that was waiting.
            operationHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Restores the viewer as it was when recording began: first the page, then each viewer's file
     * and its video play state. The first parseNext is posted rather than called, so it runs on a
     * later pass of the main looper.
     */
    private void setToStartStatus(StartStatus startStatus) {
        DLog.info(this, "Open start page: " + startStatus.getPage());
        pptViewerFragment.setCurrentPage(startStatus.getPage());
        for (int i = 0; i < startStatus.getTheStatusCount(); ++i) {
            StartStatus.ViewerStatus viewerStatus = startStatus.getTheStatus(i);
            pptViewerFragment.openFile(viewerStatus.getVid(), viewerStatus.getFid());
            pptViewerFragment.setVideoPlaying(
                    viewerStatus.getVid(),
                    viewerStatus.getPlaying(),
                    viewerStatus.getVideoTime()
            );
        }

        operationHandler.post(new Runnable() {
            @Override
            public void run() {
                parseNext();
            }
        });
    }

    /**
     * Operations are taken strictly in list order, so one whose time lies ahead holds back
     * everything after it. Example: the next operation is at 5000 ms and the audio is at 3200 ms,
     * so a check is posted for 1800 ms later.
     */
    private void parseNext() {
        if (currentOperationIndex < operationRecord.getOperationListCount()) {
            final Operation operation = operationRecord.getOperationList(currentOperationIndex);
            // On wake-up the time is tested again, so an operation is applied only once the audio
            // has reached it. If it has not, another delay is posted.
            if (operation.getTime() > mediaPlayer.getCurrentPosition()) {
                operationHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        parseNext();
                    }
                }, operation.getTime() - mediaPlayer.getCurrentPosition());
            }
            else {
                handleOperation(operation);
                ++currentOperationIndex;

                // The recursion applies every operation that is already due in one pass, for
                // example several operations recorded at time 0.
                parseNext();
            }
        }
    }

    /**
     * Maps each operation type onto a fragment call. An unknown type is only logged, and parseNext
     * still advances past it.
     */
    private void handleOperation(Operation operation) {
        Operation.OperationType operationType = operation.getType();
        DLog.info(this, "Handle operation type: " + operationType);
        switch (operationType) {
            case TOGGLE_PLAY:
                pptViewerFragment.toggleVideoPlaying(operation.getTogglePlay().getVid(), operation.getTogglePlay().getVideoTime());
                break;

            case OPEN_FILE: {
                Operation.OpenFileOperation openFile = operation.getOpenFile();

                pptViewerFragment.openFile(openFile.getVid(), openFile.getFid());
                // Opening a file also seeks its video to the time stored with the operation.
                pptViewerFragment.seekVideo(openFile.getVid(), openFile.getVideoTime());
                break;
            }

            case GOTO_PAGE:
                pptViewerFragment.setCurrentPage(operation.getNewPage());
                break;

            case BRING_VIEW_TO_FRONT:
                pptViewerFragment.bringVideoToFront(operation.getVidBroughtToFront());
                break;

            case CURSOR_PATH: {
                handleCursor(operation);
                break;
            }

            default:
                DLog.error(this, "Unsupported operation: " + operationType);
                break;
        }
    }

    /**
     * Picks the cursor point from the time elapsed since the operation began. Example: the
     * operation is at 10000 ms, the audio at 10750 ms and the interval is 100, so the index is 7.
     * Because the index is recomputed from the real position on each tick, late ticks skip points
     * instead of falling behind. Past the last point the cursor is hidden and the chain ends.
     */
    private void handleCursor(final Operation operation) {
        Operation.CursorPath cursorPath = operation.getCursorPath();
        int currentPointIndex = (mediaPlayer.getCurrentPosition() - operation.getTime())/cursorPath.getInterval();

        if (currentPointIndex >= cursorPath.getCursorPosCount()) {
            pptViewerFragment.hideCursor();
        }
        else {
            Operation.Point point = cursorPath.getCursorPos(currentPointIndex);
            pptViewerFragment.setCursorPosition(point.getX(), point.getY());
            cursorHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleCursor(operation);
                }
            }, cursorPath.getInterval());
        }
    }

    /**
     * Releases the player, which must not be used afterwards, so every handler chain that reads it
     * is cleared here as well.
     */
    private void stop() {
        mediaPlayer.stop();
        mediaPlayer.release();
        timerHandler.removeCallbacks(timerRunnable);
        operationHandler.removeCallbacksAndMessages(null);
        cursorHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        stop();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // A selected button means paused in the click handler, so the next tap calls play.
        playButton.setSelected(true);
        if (mediaPlayer.isPlaying()) {
            // The audio is paused directly here rather than through pause(), so fragment videos
            // are not paused by this path.
            mediaPlayer.pause();

            timerHandler.removeCallbacks(timerRunnable);
            operationHandler.removeCallbacksAndMessages(null);
        }

        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Volume keys adjust the music stream, which the MediaPlayer plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_ppt_record_playback);

        controlPane = findViewById(R.id.control_pane);
        progressView = findViewById(R.id.record_progress_view);
        speakerView = (ImageView) findViewById(R.id.speaker_view);
        recordLengthLabel = (TextView) findViewById(R.id.time_label);
        playButton = findViewById(R.id.record_control_button);
        pptViewerFragment = (PPTViewerFragment) getFragmentManager().findFragmentById(R.id.fragment);

        // The content root is used to find the remaining views and to watch for the first layout.
        init(findViewById(android.R.id.content));
    }

    private void init(final View view) {
        view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection flips first and then decides the action: selected pauses, unselected
                // plays.
                playButton.setSelected(!playButton.isSelected());

                if (playButton.isSelected()) {
                    pause();
                }
                else {
                    play();
                }
            }
        });

        // Starts the timer before playback, so the label shows the full length and the progress
        // bar has zero width until play takes over.
        timerHandler.post(timerRunnable);
        RemoteFileInfo remoteFileInfo = (RemoteFileInfo) getIntent().getSerializableExtra(PARAM_CREATOR_AVATA);
        RemoteImageView remoteImageView = (RemoteImageView) view.findViewById(R.id.avata_view);
        remoteImageView.setRemoteSource(remoteFileInfo.fid, remoteFileInfo.fileSize);

        pptViewerFragment.setUserControllable(false);

        try {
            // Both fids default to 0 when the extra is missing. Their cached file paths come from
            // FileCacheManager.
            mediaPlayer = MediaPlayer.create(this, Uri.fromFile(
                    new File(FileCacheManager.getInstance().getCachedFilePath(
                            getIntent().getIntExtra(PARAM_SOUND_RECORD_FID, 0)
                    )))
            );
            FileInputStream fileInputStream = new FileInputStream(
                    FileCacheManager.getInstance().getCachedFilePath(
                            getIntent().getIntExtra(PARAM_OPERATION_RECORD_FID, 0)
                    )
            );
            // The inner try closes the stream even if parsing throws.
            try {
                operationRecord = OperationRecord.parseFrom(fileInputStream);
            } finally {
                fileInputStream.close();
            }

            // When the audio reaches its end, the user gets a toast and the activity closes.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    DToast.showToast(PPTRecordPlaybackActivity.this, getString(R.string.ppt_record_playback_finish_prompt), Toast.LENGTH_LONG);
                    finish();
                }
            });

            // Playback waits for the fragment to finish parsing, because the start state opens
            // pages and files inside it.
            pptViewerFragment.setListener(new Listener() {
                @Override
                public void onParsingFinished() {
                    setToStartStatus(operationRecord.getStartStatus());
                    play();
                }

                @Override
                public void onPageChanged() {

                }

                @Override
                public void onClick() {
                    // Each tap on the viewer toggles the tool pane and animates it to the new
                    // state.
                    isToolPaneShowed = !isToolPaneShowed;
                    startAnimationForToolPane();
                }
            });
        } catch (IOException e) {
            // An IOException is only printed. The fragment listener set inside the try is then
            // never installed.
            e.printStackTrace();
        }

        ViewTreeObserver vto = view.getViewTreeObserver();
        // Runs once, after the first layout, when the control pane's height is known, which the
        // hide animation needs.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Before API 16 the removal method had a different name.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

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
    }

    /**
     * Animates the pane's top margin from its current value to 0 (shown) or to minus its height
     * (hidden). A running animation is cancelled first, so a quick second tap reverses from the
     * current margin. Example: for a height of 120 px, hiding from 0 gives -60 at the halfway
     * value of 0.5.
     */
    private void startAnimationForToolPane() {
        if (toolPaneAnimator != null) {
            toolPaneAnimator.cancel();
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) controlPane.getLayoutParams();
        final int toolPaneStart = layoutParams.topMargin;
        final int toolPaneEnd = (isToolPaneShowed? 0: -controlPane.getHeight());
        toolPaneAnimator = ValueAnimator.ofFloat(0, 1);
        toolPaneAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) controlPane.getLayoutParams();
                // Linear blend from start to end, driven by the animator's value, which runs from
                // 0 to 1.
                layoutParams.topMargin = (int) (toolPaneStart + (toolPaneEnd - toolPaneStart)*((Float)animation.getAnimatedValue()));
                controlPane.setLayoutParams(layoutParams);
            }
        });
        toolPaneAnimator.setDuration(300);
        toolPaneAnimator.setInterpolator(new AccelerateInterpolator());
        toolPaneAnimator.start();
    }

    /**
     * Ticks every 400 ms while playing to refresh the remaining time, speaker icon and progress
     * bar.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Remaining seconds are rounded up. Example: a duration of 65000 ms at position 4100
            // gives (60900 + 999) / 1000 = 61.
            int second = (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() + 999)/1000;
            recordLengthLabel.setText(TimeUtils.toShowLength(second));
            speakerView.setImageResource(speakerImageIDs[currentSpeakerIdx++%speakerImageIDs.length]);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) progressView.getLayoutParams();
            // Multiplied in long before dividing so integer division keeps precision and long
            // records do not overflow. Example: 30000 of 60000 ms on a 1280 px wide content view
            // gives 640.
            layoutParams.width = (int) ((long) mediaPlayer.getCurrentPosition()*findViewById(android.R.id.content).getWidth()/mediaPlayer.getDuration());
            DLog.info(this, "update width: " + layoutParams.width);
            progressView.setLayoutParams(layoutParams);

            // Reposts itself until timerRunnable is removed by pause, onPause or stop.
            timerHandler.postDelayed(this, 400);
        }
    };

    @Override
    public int getMetadataFid() {
        // Returns -1 when the extra is absent.
        return getIntent().getIntExtra(PARAM_PPT_METADATA_FID, -1);
    }

    @Override
    public String getSessionID() {
        return getIntent().getStringExtra(PARAM_SESSION_ID);
    }

    @Override
    public int getInitialPage() {
        // Always starts from page 0. The recorded start page is applied later by setToStartStatus.
        return 0;
    }
}
