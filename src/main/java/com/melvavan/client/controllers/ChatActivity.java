/*
 * Base activity for a chat session screen. It reads the session id, title and ownership flag from
 * the launching Intent, gives the session and salon ids to ChatFragment through ParentActivity,
 * and releases the fragment's connection when it finishes or is destroyed. The action bar has a
 * share button that sends a session link through an app chooser. For owned salons it also shows a
 * more button; this opens a popup whose single entry, once confirmed, runs DeleteSessionTask and
 * closes the screen on success. A child result of RESULT_CODE_SESSION_NOT_EXIST closes it as well.
 */
package com.melvavan.client.controllers;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.MelvaVanApplication;
import com.melvavan.client.R;
import com.melvavan.client.models.protocols.DeleteSessionTask;
import com.melvavan.client.models.protocols.ProtocolTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.ConfirmDialog;
import com.melvavan.client.views.DToast;
import com.melvavan.client.views.FinishOnBackListPopupWindow;

public abstract class ChatActivity extends BaseActivity
        implements ChatFragment.ParentActivity {

    /**
     * Result code that a started activity returns to make onActivityResult finish this one.
     */
    public static final int RESULT_CODE_SESSION_NOT_EXIST = 3;

    /**
     * Intent extra keys; callers launching a subclass put the session id, title, ownership flag
     * and salon id under these names.
     */
    public static final String PARAM_SESSION_ID
            = "session_id";
    public static final String PARAM_SESSION_TITLE
            = "session_title";
    public static final String PARAM_OWNED_SALON
            = "owned_salon";
    public static final String PARAM_SALON_ID
            = "salon_id";

    /**
     * Not assigned in this class; finish and onDestroy check it for null before releasing its
     * connection.
     */
    protected ChatFragment chatFragment;

    private String sessionID;
    /**
     * False when the extra is absent; it decides whether onCreateOptionsMenu adds the more button
     * and the delete option.
     */
    private boolean ownedSalon;

    private enum POPUP_ITEM_TYPE {
        DELETE_SESSION
    }

    /**
     * The three POPUP_ arrays are parallel and indexed by list position in actionBarPopupAdapter,
     * so they must keep the same length and order; getCount takes its size from
     * POPUP_DESC_RESOURCE.
     */
    private static POPUP_ITEM_TYPE[] POPUP_ITEM_TYPES = new POPUP_ITEM_TYPE[] {
        POPUP_ITEM_TYPE.DELETE_SESSION
    };

    private static int[] POPUP_ICON_RESOURCE = new int[] {
        R.drawable.ic_grey_delete_button
    };

    private static int[] POPUP_DESC_RESOURCE = new int[] {
        R.string.delete_session
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Intent intent = getIntent();
        sessionID = intent.getStringExtra(PARAM_SESSION_ID);
        ownedSalon = intent.getBooleanExtra(PARAM_OWNED_SALON, false);

        setTitle(intent.getStringExtra(PARAM_SESSION_TITLE));
    }

    @Override
    public void finish() {
        super.finish();

        // Releasing here as well as in onDestroy drops the connection as soon as finish is called
        // instead of waiting for destruction; on a normal finish both paths run.
        if (chatFragment != null) {
            chatFragment.releaseConnection();
        }
    }

    @Override
    protected void onDestroy() {

        if (chatFragment != null) {
            chatFragment.releaseConnection();
        }

        super.onDestroy();
    }

    @Override
    public String getSessionID() {
        return sessionID;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.salon_session_menu, menu);

        // The share and more buttons sit inside the action view of the content menu item, so they
        // are looked up on that view rather than on the activity.
        MenuItem menuItem = menu.findItem(R.id.content);

        final View actionView = menuItem.getActionView();
        // Register onclick event to the share button.
        actionView.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DLog.operationRecord(ChatActivity.this, "Click share button to share session");
                // The server name is formatted into the share_session_url template, and the salon
                // and session ids are appended as query parameters, giving a link ending in
                // &open_group_id=<salon id>&sid=<session id>.
                String server = String.format(getString(R.string.share_session_url), MelvaVanApplication.SERVER_NAME);
                String url = server + "&open_group_id=" + getIntent().getStringExtra(PARAM_SALON_ID)
                        + "&sid=" + getIntent().getStringExtra(PARAM_SESSION_ID);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_session_subject));
                String text = getString(R.string.share_session_text) + url;
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                // createChooser always shows an app picker, titled with select_operation_app,
                // instead of sending straight to a default handler.
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.select_operation_app)));
            }
        });

        // Non-owners get only the share button and return true at once; owners also get the more
        // button and return the superclass result.
        if (!ownedSalon) {
            return true;
        } else {

            final ImageView showMoreButton = (ImageView) actionView.findViewById(R.id.show_more_button);
            showMoreButton.setVisibility(View.VISIBLE);
            showMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DLog.operationRecord(ChatActivity.this, "Click show more button");

                    // A new popup is built on each click, anchored to the more button and filled
                    // from the shared adapter.
                    final FinishOnBackListPopupWindow listPopupWindow = new FinishOnBackListPopupWindow(ChatActivity.this);
                    listPopupWindow.setAdapter(actionBarPopupAdapter);
                    listPopupWindow.setAnchorView(showMoreButton);
                    listPopupWindow.setContentWidth((int) getResources().getDimension(R.dimen.main_popup_width));

                    listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // The popup holds only one entry, so any click is treated as delete
                            // without checking the position or the row's tag.
                            DLog.operationRecord(ChatActivity.this, "Click delete button");

                            listPopupWindow.dismiss();

                            ConfirmDialog confirmDialog = new ConfirmDialog(ChatActivity.this);
                            confirmDialog.setMessage(getString(R.string.ask_delete_session));
                            confirmDialog.setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    DLog.operationRecord(ChatActivity.this, "Click positive button");

                                    DeleteSessionTask task = new DeleteSessionTask();
                                    // Deletes the session in sessionID; only success closes the
                                    // activity, while failure shows a toast and leaves the screen
                                    // open.
                                    task.execute(sessionID, new ProtocolTask.ResponseHandler() {
                                        @Override
                                        public void onSuccess() {
                                            DToast.showToast(ChatActivity.this,
                                                    getString(R.string.delete_session_succeed), Toast.LENGTH_LONG);
                                            ChatActivity.this.finish();
                                        }

                                        @Override
                                        public void onFailure() {
                                            DToast.showToast(ChatActivity.this,
                                                    getString(R.string.delete_session_fail), Toast.LENGTH_LONG);
                                        }
                                    });
                                }
                            });
                            // No listener is given for the negative button, so choosing it runs no
                            // deletion.
                            confirmDialog.setNegativeButton(null);
                            confirmDialog.show();
                        }
                    });
                    listPopupWindow.show();
                }
            });
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public String getSalonID() {
        // Read from the Intent on every call rather than cached like sessionID.
        return getIntent().getStringExtra(PARAM_SALON_ID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the result code is checked; the request code is not used.
        if (RESULT_CODE_SESSION_NOT_EXIST == resultCode) {
            finish();
        }
    }

    private BaseAdapter actionBarPopupAdapter
            = new BaseAdapter() {

        @Override
        public int getCount() {
            return POPUP_DESC_RESOURCE.length;
        }

        @Override
        public Object getItem(int i) {
            // No data object or id is exposed; each row's POPUP_ITEM_TYPE is stored as its view
            // tag instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // A recycled row view is reused and refilled for position i; only a null view causes a
            // new row to be inflated.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.view_action_bar_popup_item, viewGroup, false);
            }

            ImageView iconView = (ImageView) view.findViewById(R.id.icon_view);
            iconView.setImageResource(POPUP_ICON_RESOURCE[i]);

            TextView descView = (TextView) view.findViewById(R.id.desc_view);
            descView.setText(POPUP_DESC_RESOURCE[i]);

            view.setTag(POPUP_ITEM_TYPES[i]);

            return view;
        }
    };
}
