/*
 * Chat screen that shows a slide viewer fragment alongside the chat fragment inherited from
 * ChatActivity. Once the fragment reports that parsing has finished, the full-screen button
 * appears and record threads can be opened; before that a long toast is shown instead. Full screen
 * starts PPTBrowseActivity with the session id, metadata fid and current page. A record thread
 * starts PPTRecordPlaybackActivity with the record's screen and sound fids and its avatar.
 */
package com.melvavan.client.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.GetSessionContentTask;
import com.melvavan.client.views.DToast;

public class PPTChatActivity extends ChatActivity implements PPTViewerFragment.ParamsProvider {
    /**
     * Same key string as PPTBrowseActivity.PARAM_INITIAL_PAGE, but kept private here.
     */
    private static final String PARAM_INITIAL_PAGE = "initial_page";
    public static final String PARAM_METADATA_FID = "metadata_fid";
    private PPTViewerFragment pptViewerFragment;
    /**
     * Set true only by onParsingFinished, and checked by openThread before playback.
     */
    boolean parseFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ppt_chat);

        final View fullScreenButton = findViewById(R.id.full_screen_button);

        pptViewerFragment = (PPTViewerFragment) getFragmentManager().findFragmentById(R.id.ppt_viewer_fragment);
        pptViewerFragment.setListener(new PPTViewerFragment.Listener() {
            @Override
            public void onParsingFinished() {
                fullScreenButton.setVisibility(View.VISIBLE);
                parseFinished = true;
            }

            @Override
            public void onPageChanged() {

            }

            @Override
            public void onClick() {

            }
        });

        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PPTChatActivity.this, PPTBrowseActivity.class);
                // getSessionID is not defined here, so it comes from ChatActivity.
                intent.putExtra(PPTBrowseActivity.PARAM_SESSION_ID, getSessionID());
                intent.putExtra(PPTBrowseActivity.PARAM_META_DATA_FID, getMetadataFid());
                intent.putExtra(PPTBrowseActivity.PARAM_INITIAL_PAGE,
                        ((PPTViewerFragment) getFragmentManager().
                        findFragmentById(R.id.ppt_viewer_fragment)).
                        getCurrentPage());
                startActivity(intent);
            }
        });

        chatFragment = (ChatFragment) getFragmentManager().findFragmentById(R.id.ppt_chat_fragment);
        SoftKeyboardHelper.setupKeyboardHandler(findViewById(android.R.id.content));
    }

    @Override
    protected void onDestroy() {
        // Stores the current page in the intent so that getInitialPage, which reads the same
        // intent, returns the last page shown instead of the launch value.
        getIntent().putExtra(PARAM_INITIAL_PAGE, pptViewerFragment.getCurrentPage());
        super.onDestroy();
    }

    @Override
    public int getMetadataFid() {
        // Returns -1 when the extra is absent, while openThread reads the same key with a default
        // of 0.
        return getIntent().getIntExtra(PARAM_METADATA_FID, -1);
    }

    @Override
    public int getInitialPage() {
        return getIntent().getIntExtra(PARAM_INITIAL_PAGE, 0);
    }

    @Override
    public boolean canSendImage() {
        // Image sending is turned off for this chat.
        return false;
    }

    @Override
    public void openThread(GetSessionContentTask.SessionThread sessionThread) {
        // Only record threads are handled here; this override ignores all other thread types.
        if (sessionThread.type == GetSessionContentTask.THREAD_TYPE.THREAD_RECORD) {
            if (parseFinished) {
                Intent intent = new Intent(this, PPTRecordPlaybackActivity.class);
                intent.putExtra(PPTRecordPlaybackActivity.PARAM_SESSION_ID, getIntent().getStringExtra(PARAM_SESSION_ID));
                intent.putExtra(PPTRecordPlaybackActivity.PARAM_PPT_METADATA_FID, getIntent().getIntExtra(PPTChatActivity.PARAM_METADATA_FID, 0));
                GetSessionContentTask.RecordThread recordThread = (GetSessionContentTask.RecordThread) sessionThread;
                // The screen file carries the operation record fid, and the sound file carries the
                // sound record fid.
                intent.putExtra(PPTRecordPlaybackActivity.PARAM_OPERATION_RECORD_FID, recordThread.screenFile.fid);
                intent.putExtra(PPTRecordPlaybackActivity.PARAM_SOUND_RECORD_FID, recordThread.soundFile.fid);
                intent.putExtra(PPTRecordPlaybackActivity.PARAM_CREATOR_AVATA, recordThread.avataFile);
                startActivity(intent);
            } else
                DToast.showToast(this, R.string.prompt_under_downloading, Toast.LENGTH_LONG);
        }
    }
}
