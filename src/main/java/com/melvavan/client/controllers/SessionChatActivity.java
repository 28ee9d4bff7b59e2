/*
 * Chat screen for one session. It allows image sending and, when a thread is chosen, opens it in
 * SessionBrowseActivity with the thread id, the session and salon ids, and a record flag.
 */
package com.melvavan.client.controllers;

import android.content.Intent;
import android.os.Bundle;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.GetSessionContentTask;
import com.melvavan.client.utils.DLog;

public class SessionChatActivity extends ChatActivity implements ChatFragment.ParentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_chat);

        // Must be called after setting content view
        SoftKeyboardHelper.setupKeyboardHandler(findViewById(android.R.id.content));

        // The inherited chatFragment comes from the layout, so this lookup follows setContentView.
        chatFragment = (ChatFragment) getFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    public boolean canSendImage() {
        return true;
    }

    @Override
    public void openThread(GetSessionContentTask.SessionThread sessionThread) {
        final Intent intent = new Intent(this, SessionBrowseActivity.class);
        // The record flag is true only for THREAD_RECORD threads, which makes the browser show its
        // playback toolbar.
        intent.putExtra(SessionBrowseActivity.PARAM_IS_RECORD, sessionThread.type == GetSessionContentTask.THREAD_TYPE.THREAD_RECORD);
        intent.putExtra(SessionBrowseActivity.PARAM_TID, sessionThread.tid);
        // Session and salon ids come from ChatActivity's getters.
        intent.putExtra(SessionBrowseActivity.PARAM_SID, getSessionID());
        intent.putExtra(SessionBrowseActivity.PARAM_SALON_ID, getSalonID());

        DLog.operationRecord(this, "Open tid: " + sessionThread.tid);
        startActivityForResult(intent, 0);
    }
}
