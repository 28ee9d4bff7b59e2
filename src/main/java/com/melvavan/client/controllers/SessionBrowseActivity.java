/*
 * Hosts a session browser whose right-hand drawer opens threads, plus a playback toolbar for
 * recorded threads. onCreate reads the record flag, thread id and session id from the intent and
 * binds SessionResourceService. When the service connects, the binder goes to the browse fragment
 * and both chooser fragments, and then the waiting thread id is opened. The options menu is
 * rebuilt whenever record state or add-marker mode changes. In record mode it shows remaining
 * time, a cycling speaker icon and play/pause, refreshed by timerRunnable on timerHandler every
 * 400 ms; otherwise it shows the remark button and the drawer toggle.
 */
package com.melvavan.client.controllers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvavan.client.R;
import com.melvavan.client.models.SessionResourceService;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.utils.TimeUtils;
import com.melvavan.client.views.RemoteImageView;

public class SessionBrowseActivity extends BaseActivity implements ChooseStudyFragment.OnTidSelectListener,
        ChooseMarkerFragment.OnTidSelectListener, SessionBrowseFragment.Listener, SessionBrowseFragment.ParamsProvider, ChooseMarkerFragment.ParamsProvider {
    public static final String PARAM_IS_RECORD = "is_record";
    public static final String PARAM_TID = "tid";
    public static final String PARAM_SID = "sid";
    public static final String PARAM_SALON_ID = "salon_id";

    /**
     * Frames for the speaker animation; timerRunnable advances one frame per tick, choosing
     * currentSpeakerIdx % 3.
     */
    private static final int speakerImageIDs[] = new int[] {R.drawable.ic_speaker_1, R.drawable.ic_speaker_2,
            R.drawable.ic_speaker_3};

    SessionBrowseFragment sessionBrowseFragment;

    private DrawerLayout drawerLayout;
    private TextView recordLengthLabel;
    private View progressView;
    private ImageView speakView;

    private Handler timerHandler;
    private View recordControlButton;
    private int currentSpeakerIdx;

    /**
     * Thread id from the intent, held until the service binds, because opening a thread needs the
     * session resource; -1 means nothing is waiting.
     */
    private int pendingTid = -1;
    /**
     * Session id from the intent; it is given to the service only if the service has none yet.
     */
    private String sid;
    /**
     * Set by onAddMarkerModeChange and read by onCreateOptionsMenu to lock the drawer and show the
     * prompt title.
     */
    private boolean isAddingMarkerMode = false;

    /**
     * Called by either chooser fragment: opens the chosen thread in the browse fragment, then
     * closes the END drawer.
     */
    @Override
    public void onTidSelect(int tid) {
        sessionBrowseFragment.openTid(tid);
        drawerLayout.closeDrawer(GravityCompat.END);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        timerHandler = new Handler();
        currentSpeakerIdx = 0;
        // Hardware volume keys then change media volume, which record playback uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_session_browse);
        // Binding is asynchronous, so the fragments receive the resource later in
        // onServiceConnected; this is why the intent's thread id waits in pendingTid.
        bindService(new Intent(this, SessionResourceService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // The fragment is declared in the layout, so it can only be found after setContentView.
        sessionBrowseFragment = (SessionBrowseFragment) getFragmentManager().findFragmentById(R.id.sessionBrowseFragment);
        sessionBrowseFragment.setIsRecord(getIntent().getBooleanExtra(PARAM_IS_RECORD, false));
        pendingTid = getIntent().getIntExtra(PARAM_TID, -1);
        sid = getIntent().getStringExtra(PARAM_SID);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        progressView = findViewById(R.id.progress_view);
    }

    @Override
    public void onDestroy() {
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // A playing record is paused, and the button is marked selected, which its click handler
        // reads as paused; ticks stop so nothing updates while stopped.
        if (sessionBrowseFragment.recordController.isRecord()) {
            sessionBrowseFragment.recordController.pause();
            recordControlButton.setSelected(true);
        }
        timerHandler.removeCallbacks(timerRunnable);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Record mode: the drawer is locked closed and the playback layout replaces the normal
        // menu.
        if (sessionBrowseFragment.recordController.isRecord()) {
            drawerLayout.setDrawerListener(null);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            setTitle("");
            getMenuInflater().inflate(R.menu.session_browse_play_back_menu, menu);

            View view = menu.findItem(R.id.layout).getActionView();
            recordLengthLabel = (TextView) view.findViewById(R.id.time_label);
            speakView = (ImageView) view.findViewById(R.id.speaker_view);

            // Starts the first tick; each tick reposts itself until callbacks are removed.
            timerHandler.post(timerRunnable);
            // When the fragment stops the media player, ticks stop, so the label and progress bar
            // freeze.
            sessionBrowseFragment.setOnStopMediaPlayerHandler(new SessionBrowseFragment.OnStopMediaPlayerHandler() {
                @Override
                public void onStopMediaPlayer() {
                    timerHandler.removeCallbacks(timerRunnable);
                }
            });

            // The progress bar is visible only in record mode.
            progressView.setVisibility(View.VISIBLE);

            RemoteImageView avataView = (RemoteImageView) view.findViewById(R.id.avata_view);
            avataView.setRemoteSource(sessionBrowseFragment.recordController.getAvataFile().fid,
                    sessionBrowseFragment.recordController.getAvataFile().fileSize);

            recordControlButton = view.findViewById(R.id.record_control_button);
            // Selected means paused. A click while selected plays and calls run directly so the
            // display updates at once; otherwise it pauses and drops pending ticks. The state is
            // flipped afterwards.
            recordControlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.isSelected()) {
                        sessionBrowseFragment.recordController.play();
                        timerRunnable.run();
                    } else {
                        sessionBrowseFragment.recordController.pause();
                        timerHandler.removeCallbacks(timerRunnable);
                    }
                    v.setSelected(!v.isSelected());
                }
            });

        } else {
            recordControlButton = null;
            progressView.setVisibility(View.GONE);

            // While a marker is being added, no menu is inflated and the drawer stays locked, so
            // only the prompt title shows.
            if (isAddingMarkerMode) {
                setTitle(getString(R.string.adding_marker_prompt));
                drawerLayout.setDrawerListener(null);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                setTitle("");
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                getMenuInflater().inflate(R.menu.session_browse_menu, menu);
                View view = menu.findItem(R.id.layout).getActionView();

                View dicomInformationButton = view.findViewById(R.id.dicom_information_button);
                // The button shows as selected when the fragment already has a remark.
                dicomInformationButton.setSelected(sessionBrowseFragment.hasRemark());
                dicomInformationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sessionBrowseFragment.openDicomInfo();
                    }
                });

                View openDrawerButton = view.findViewById(R.id.open_drawer_button);
                final View openDrawerImage = menu.findItem(R.id.layout).getActionView().findViewById(R.id.open_drawer_image);

                // Moves openDrawerImage's right margin in step with the drawer.
                drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) openDrawerImage.getLayoutParams();
                        // Interpolates linearly between the closed and open margins by
                        // slideOffset, which runs from 0 to 1; with 10 px closed and 60 px open,
                        // offset 0.5 gives 10 + 50 * 0.5 = 35 px, truncated by the int cast.
                        params.rightMargin = (int) (getResources().getDimension(R.dimen.drawer_button_right_margin_closed) + (getResources().getDimension(R.dimen.drawer_button_right_margin_open) - getResources().getDimension(R.dimen.drawer_button_right_margin_closed)) * slideOffset);
                        openDrawerImage.setLayoutParams(params);
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) openDrawerImage.getLayoutParams();
                        // Sets the exact open margin, whatever the last slide offset was.
                        params.rightMargin = (int) getResources().getDimension(R.dimen.drawer_button_right_margin_open);
                        openDrawerImage.setLayoutParams(params);
                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) openDrawerImage.getLayoutParams();
                        // Sets the exact closed margin, whatever the last slide offset was.
                        params.rightMargin = (int) getResources().getDimension(R.dimen.drawer_button_right_margin_closed);
                        openDrawerImage.setLayoutParams(params);

                    }
                });

                openDrawerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                            drawerLayout.closeDrawer(GravityCompat.END);
                        } else {
                            drawerLayout.openDrawer(GravityCompat.END);
                        }
                    }
                });
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then lets the fragment consume it, and only otherwise
        // leaves the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else if (!sessionBrowseFragment.handleBack()) {
            super.onBackPressed();
        }
    }

    /**
     * One tick: remaining-time label, next speaker frame, progress width, then repost after 400
     * ms.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Remaining milliseconds rounded up to whole seconds by adding 999: a total of 120000
            // at position 30000 gives (90000 + 999) / 1000 = 90, and 1 ms left still shows 1.
            int second = (sessionBrowseFragment.recordController.getTotalLength() - sessionBrowseFragment.recordController.getCurrentPosition() + 999) / 1000;
            recordLengthLabel.setText(TimeUtils.toShowLength(second));
            // Post-increment and modulo cycle the frames 0, 1, 2, 0…
            speakView.setImageResource(speakerImageIDs[currentSpeakerIdx++ % 3]);

            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progressView.getLayoutParams();
            // Bar width is proportional to playback position. Multiplying before dividing keeps
            // integer precision, and doing it in long keeps long recordings from overflowing:
            // 30000 of 120000 ms on a 1080 px container gives 270.
            params.width = (int) (((long) sessionBrowseFragment.recordController.getCurrentPosition() * findViewById(R.id.container).getWidth()) / sessionBrowseFragment.recordController.getTotalLength());
            progressView.setLayoutParams(params);
            // Reposting keeps the timer running until removeCallbacks is called.
            timerHandler.postDelayed(this, 400);
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final SessionResourceService.InterfaceBinder sessionResource = (SessionResourceService.InterfaceBinder) service;
            // A service that already holds a session keeps it; the intent's sid only fills an
            // empty one.
            if (sessionResource.getSid() == null) {
                sessionResource.setSid(sid);
            }

            // The fragments receive the resource before the waiting thread is opened, since
            // openTid depends on it.
            sessionBrowseFragment.setSessionResouce(sessionResource);
            ((ChooseMarkerFragment)getFragmentManager().findFragmentById(R.id.choose_marker_fragment)).setSessionResouce(sessionResource);
            ((ChooseStudyFragment)getFragmentManager().findFragmentById(R.id.choose_study_fragment)).setSessionResouce(sessionResource);
            if (pendingTid > 0) {
                sessionBrowseFragment.openTid(pendingTid);
                // A record thread needs the playback menu, which onCreateOptionsMenu builds from
                // isRecord, so the menu is rebuilt.
                if (sessionBrowseFragment.recordController.isRecord()) {
                    invalidateOptionsMenu();
                }
                // Cleared so a later reconnect does not reopen the thread.
                pendingTid = -1;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // All three fragments drop the resource when the service disconnects.
            DLog.error(serviceConnection, "service diconnected for: " + name);
            ((SessionBrowseFragment)getFragmentManager().findFragmentById(R.id.sessionBrowseFragment)).setSessionResouce(null);
            ((ChooseMarkerFragment)getFragmentManager().findFragmentById(R.id.choose_marker_fragment)).setSessionResouce(null);
            ((ChooseStudyFragment)getFragmentManager().findFragmentById(R.id.choose_study_fragment)).setSessionResouce(null);
        }
    };

    @Override
    public void onAddMarkerModeChange(boolean isAddingMarker) {
        isAddingMarkerMode = isAddingMarker;
        // Rebuilds the menu so onCreateOptionsMenu applies the new mode.
        invalidateOptionsMenu();
    }

    @Override
    public String getSalonID() {
        // Read from the launch intent on every call; null when the extra is absent.
        return getIntent().getStringExtra(PARAM_SALON_ID);
    }
}
