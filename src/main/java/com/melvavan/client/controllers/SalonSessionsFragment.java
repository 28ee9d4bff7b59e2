/*
 * Shows a salon's sessions in a pull-to-refresh list, filtered by tag, and lets the user like a
 * session, open it, or move it to another tag. The host activity supplies the salon ID and the
 * owner flag, and it receives the bulletin version and the tag list. Each refresh sends one
 * session-list request and one tag-list request, and their replies feed the adapter and the host.
 * Refreshes come from view creation, a pull gesture, socket pushes for this salon, a reconnect,
 * and the replies to like and tag changes. The nested dialog fragment picks a new tag and reports
 * back to this fragment through its target link.
 */
package com.melvavan.client.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.DoLikeTask;
import com.melvavan.client.models.protocols.GetSalonSessionListTask;
import com.melvavan.client.models.protocols.GetTagListTask;
import com.melvavan.client.models.protocols.LoginInfoHelper;
import com.melvavan.client.models.protocols.ProtocolTask;
import com.melvavan.client.models.protocols.SessionTagManageTask;
import com.melvavan.client.models.protocols.WebSocketService;
import com.melvavan.client.utils.CountUtils;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.utils.TimeUtils;
import com.melvavan.client.views.DToast;
import com.melvavan.client.views.RemoteImageView;

import java.util.LinkedList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class SalonSessionsFragment extends Fragment {
    /**
     * -1表示全部，-2表示未分类
     */
    public static final int FILTER_TAG_ALL = -1;
    /**
     * The adapter's filter switch handles both constants; any other value is compared with a
     * session's first tag ID.
     */
    public static final int FILTER_TAG_UNCLASIFIED = -2;

    /**
     * Read once in each onCreateView; salonID and ownedSalon keep those values until the view is
     * created again.
     */
    public interface ParamProvider {
        String getSalonID();

        boolean amITheOwner();
    }

    /**
     * Called after each successful session-list fetch, with the bulletin version from the reply.
     */
    public interface OnGetBulletinVersionListener {
        void onGetBulletinVersion(int bulletinVersion);
    }

    /**
     * Called after each successful tag fetch with the full tag list, locked tags included.
     */
    public interface OnTagUpdateListener {
        void onTagUpdate(List<GetTagListTask.TagInfo> tagInfos);
    }

    /**
     * All three point at the host activity and are set together in onAttach.
     */
    private ParamProvider paramProvider;
    private OnGetBulletinVersionListener onGetBulletinVersionListener;
    private OnTagUpdateListener onTagUpdateListener;

    private String salonID;
    private boolean ownedSalon;
    /**
     * Latest tag list from the server, empty until the first tag fetch succeeds. Tag clicks build
     * the dialog's choices from it, so before that only untagged sessions open a dialog, and it
     * offers just the unclassified choice.
     */
    private List<GetTagListTask.TagInfo> tagInfos = new LinkedList<>();
    private PullToRefreshLayout pullToRefreshLayout;
    /**
     * Created with the fragment rather than with the view, so its data outlives a recreated view.
     */
    private SalonSessionListItemAdapter salonSessionListItemAdapter = new SalonSessionListItemAdapter();

    /**
     * Registered in onCreateView and removed in onDestroy; pushes for other salons are ignored.
     */
    private WebSocketService.Listener webSocketListener = new WebSocketService.Listener() {
        @Override
        public void onSessionListUpdateForSalon(String aSalonID) {
            // Salon IDs are compared without regard to case.
            if (aSalonID.equalsIgnoreCase(salonID)) {
                updateSessionList();
            }
        }

        @Override
        public void onReconnect() {
            // A reconnect refreshes whichever salon is shown.
            updateSessionList();
        }
    };

    /**
     * Casts the host to all three interfaces. If any cast fails, attaching throws a
     * ClassCastException that names the activity, so a host must implement every one of them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            paramProvider = (ParamProvider) activity;
            onGetBulletinVersionListener = (OnGetBulletinVersionListener) activity;
            onTagUpdateListener = (OnTagUpdateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() +
                            " must implement ParentActivityOnGetBulletinVersionListenerOnTagUpdateListener");
        }
    }

    /**
     * Unregisters the socket listener so pushes stop calling into this fragment once it is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        WebSocketService.getInstance().removelistener(webSocketListener);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // salonID must be set before updateSessionList runs at the end, because both requests send
        // it.
        salonID = paramProvider.getSalonID();
        ownedSalon = paramProvider.amITheOwner();

        // The inflated root is the pull-to-refresh layout, and the list view is found inside it by
        // ID.
        pullToRefreshLayout = (PullToRefreshLayout) inflater.inflate(R.layout.fragment_pulltorefresh_list, container, false);

        ListView listView = (ListView) pullToRefreshLayout.findViewById(R.id.list_view);
        listView.setAdapter(salonSessionListItemAdapter);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // A pull anywhere in the layout starts the same refresh that socket pushes use.
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        updateSessionList();
                    }
                })
                .setup(pullToRefreshLayout);
        // Shows the progress indicator for the first load; both reply callbacks of the session
        // request clear it.
        pullToRefreshLayout.setRefreshing(true);

        WebSocketService.getInstance().addListener(webSocketListener);
        updateSessionList();
        return pullToRefreshLayout;
    }

    /**
     * The host may call this at any time. The adapter filters its current sessions again at once,
     * with no network request.
     */
    public void setFilterTagID(final int filterTagID) {
        salonSessionListItemAdapter.setFilterTagID(filterTagID);
    }

    private void updateSessionList() {
        assert getActivity() != null;
        // Sends the session-list request and the tag-list request back to back without waiting, so
        // their replies may arrive in either order.
        new GetSalonSessionListTask().execute(salonID, new GetSalonSessionListTask.ResponseHandler() {
            @Override
            public void onSuccess(GetSalonSessionListTask.SalonDetailInfo salonDetailInfo) {
                if (onGetBulletinVersionListener != null) {
                    onGetBulletinVersionListener.onGetBulletinVersion(salonDetailInfo.bulletinBoardVersion);
                }
                pullToRefreshLayout.setRefreshComplete();
                // Replaces all adapter data with the sessions from the reply and applies the
                // current filter again.
                salonSessionListItemAdapter.setSessionInfos(salonDetailInfo.sessions);
            }

            @Override
            public void onFailure() {
                // Stops the indicator on failure too; the list already shown stays as it is.
                pullToRefreshLayout.setRefreshComplete();
            }
        });
        updateTagInfo();
    }

    private void updateTagInfo() {
        // On success, stores the reply as the tag list that later tag clicks use, then hands it to
        // the host. A failed fetch keeps the previous list.
        new GetTagListTask().execute(salonID, new GetTagListTask.ResponseHandler() {
            @Override
            public void onSuccess(List<GetTagListTask.TagInfo> tagInfos) {
                SalonSessionsFragment.this.tagInfos = tagInfos;
                onTagUpdateListener.onTagUpdate(tagInfos);
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Keeps the full session list and a filtered copy. Every change to the filter or to the source
     * runs aplyFilter and then notifies the list, and all list reads use the filtered copy.
     */
    private class SalonSessionListItemAdapter extends BaseAdapter {
        private int filterTagID = FILTER_TAG_ALL;

        private List<GetSalonSessionListTask.SalonSessionInfo> sessionInfos = new LinkedList<>();
        private List<GetSalonSessionListTask.SalonSessionInfo> showedSessionInfos = new LinkedList<>();

        public SalonSessionListItemAdapter() {
        }

        /**
         * Reached through the fragment's setFilterTagID, with one of the two constants or a tag
         * ID.
         */
        private void setFilterTagID(int filterTagID) {
            this.filterTagID = filterTagID;
            aplyFilter();
            notifyDataSetChanged();
        }

        private void aplyFilter() {
            // Rebuilds the filtered list from scratch and keeps the source order.
            showedSessionInfos.clear();
            for (GetSalonSessionListTask.SalonSessionInfo sessionInfo : sessionInfos) {
                switch (filterTagID) {
                    case FILTER_TAG_UNCLASIFIED: {
                        if (sessionInfo.tags.size() == 0) {
                            showedSessionInfos.add(sessionInfo);
                        }
                        break;
                    }
                    case FILTER_TAG_ALL: {
                        showedSessionInfos.add(sessionInfo);
                        break;
                    }
                    default: {
                        // Only a session's first tag counts. With filter 5, a session tagged [5,
                        // 7] is shown and one tagged [7, 5] is not; untagged sessions never match
                        // a specific tag.
                        if (sessionInfo.tags.size() > 0 && sessionInfo.tags.get(0).tagID == filterTagID) {
                            showedSessionInfos.add(sessionInfo);
                        }
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return showedSessionInfos.size();
        }

        @Override
        public GetSalonSessionListTask.SalonSessionInfo getItem(int position) {
            return showedSessionInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field and click listener below is set on each call,
            // replacing whatever the previous session left behind.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.view_session_list_item, parent, false);
            }
            assert convertView != null;
            final GetSalonSessionListTask.SalonSessionInfo sessionInfo = showedSessionInfos.get(position);

            ((TextView) convertView.findViewById(R.id.session_name_label))
                    .setText(sessionInfo.title);

            ((RemoteImageView) convertView.findViewById(R.id.creator_avata))
                    .setRemoteSource(sessionInfo.creatorAvataFid, sessionInfo.creatorAvataSize);

            ((TextView) convertView.findViewById(R.id.creator_name_label))
                    .setText(sessionInfo.getShowedName());
            ((TextView) convertView.findViewById(R.id.last_thread_name_label))
                    .setText(sessionInfo.getLastThreadName());

            ((TextView) convertView.findViewById(R.id.session_latest_label))
                    .setText(sessionInfo.lastMessage);

            // Kept final so the open-session click can hide it directly.
            final View newMsgFlag = convertView.findViewById(R.id.new_msg_flag);
            newMsgFlag.setVisibility(sessionInfo.newMsgFlag ? View.VISIBLE : View.GONE);

            final TextView likeButton = (TextView) convertView.findViewById(R.id.like_button);
            // The selected state marks a session the user has already liked; clicking a selected
            // button does nothing.
            likeButton.setSelected(sessionInfo.liked);
            likeButton.setText(CountUtils.getShowString(sessionInfo.likedNum));
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DLog.operationRecord(SalonSessionsFragment.this, "Click like button");
                    if (LoginInfoHelper.isLogined()) {
                        final TextView textView = (TextView) v;
                        if (!textView.isSelected()) {
                            // Liking first makes sure the user has joined the salon; the like
                            // request is sent only from onJoined.
                            JoinSalonHelper.joinSalonAndDo(salonID, new JoinSalonHelper.JoinedSalonListener() {
                                @Override
                                public void onJoined() {
                                    // Checked again because joining finishes later and the button
                                    // may have been selected in the meantime; in that case no like
                                    // is sent.
                                    if (!textView.isSelected()) {
                                        new DoLikeTask().execute(sessionInfo.sid, new ProtocolTask.ResponseHandler() {
                                            @Override
                                            public void onFailure() {
                                                // The reply may come after the user has left the screen.
                                                if (getActivity() != null) {
                                                    DToast.showToast(getActivity(), getString(R.string.error_other_reason), Toast.LENGTH_LONG);
                                                    updateSessionList();
                                                }
                                            }

                                            @Override
                                            public void onSuccess() {
                                                updateSessionList();
                                            }
                                        });
                                        // Shows the new count and the selected state at once,
                                        // before the reply arrives; 41 likes show as the string
                                        // for 42. The refresh after the reply replaces this with
                                        // server values.
                                        textView.setText(CountUtils.getShowString(sessionInfo.likedNum + 1));
                                        textView.setSelected(true);
                                    }
                                }

                                @Override
                                public void onFailed() {
                                    // If joining fails, a refresh restores the row from the
                                    // server.
                                    updateSessionList();
                                }
                            });
                        }
                    } else {
                        // A user who is not logged in is asked to log in instead; the tag click
                        // below does the same.
                        LoginHelper.confirmToLogin(getActivity());
                    }
                }
            });

            ((TextView) convertView.findViewById(R.id.update_time_label))
                    .setText(TimeUtils.toShowTime(sessionInfo.lastUpdateTime));

            ((RemoteImageView) convertView.findViewById(R.id.previewImageView))
                    .setRemoteSource(sessionInfo.previewFid, sessionInfo.sid, sessionInfo.previewSize);

            final TextView tagView = (TextView) convertView.findViewById(R.id.tag_label);
            // The label shows the text of the first tag only, or the unclassified string when the
            // session has no tag.
            if (sessionInfo.tags.size() > 0) {
                tagView.setText(sessionInfo.tags.get(0).tagText);
            } else {
                tagView.setText(getString(R.string.unclassified));
            }
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DLog.operationRecord(SalonSessionsFragment.this, "Click tag view");
                    if (LoginInfoHelper.isLogined()) {
                        // A salon owner may retag any session; other users may retag only sessions
                        // they created, compared case-insensitively with the logged-in user's
                        // number.
                        if (ownedSalon || sessionInfo.creatorDrNO.equalsIgnoreCase(LoginInfoHelper.getCurrentDrNo())) {
                            final List<GetTagListTask.TagInfo> usableTags;
                            // Owners choose from every tag; other users see only unlocked tags.
                            if (ownedSalon) {
                                usableTags = tagInfos;
                            } else {
                                usableTags = new LinkedList<>();
                                for (GetTagListTask.TagInfo tagInfo : tagInfos) {
                                    if (!tagInfo.isLocked) {
                                        usableTags.add(tagInfo);
                                    }
                                }
                            }

                            int currentTagID;
                            if (sessionInfo.tags.size() > 0) {
                                currentTagID = sessionInfo.tags.get(0).tagID;
                            } else {
                                // -1 means no tag here, the same value the dialog sends for the
                                // unclassified choice.
                                currentTagID = -1;
                            }

                            int index = 0;
                            // Defaults to one past the last tag, which is the unclassified entry
                            // the dialog appends. With three usable tags and an untagged session
                            // it stays 3, and the dialog preselects unclassified; if the session's
                            // tag is at position 1, it becomes 1.
                            int orignalSelected = usableTags.size();
                            for (GetTagListTask.TagInfo tagInfo : usableTags) {
                                if (currentTagID == tagInfo.tagID) {
                                    orignalSelected = index;
                                }
                                ++index;
                            }
                            // A tagged session whose tag is missing from the usable tags, such as
                            // a locked tag seen by a non-owner, keeps the default index while its
                            // tag ID is not -1, so no dialog opens.
                            if (currentTagID != -1 && orignalSelected == usableTags.size()) {
                                //没锁的标签中没有当前已选中的标签，暂不处理
                            } else {
                                ChangeTagDialogFragment fragment = new ChangeTagDialogFragment(sessionInfo.sid, usableTags, orignalSelected);
                                // Through this target link the dialog reaches this fragment's
                                // salon ID and its refresh methods.
                                fragment.setTargetFragment(SalonSessionsFragment.this, 0);
                                fragment.show(getFragmentManager(), "");
                            }
                        } else {
                            DToast.showToast(getActivity(), getString(R.string.not_auth_to_change_tag_prompt), Toast.LENGTH_LONG);
                        }
                    } else {
                        LoginHelper.confirmToLogin(getActivity());
                    }
                }
            });

            convertView.findViewById(R.id.session_frame).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DLog.operationRecord(SalonSessionsFragment.this, "Open session: " + sessionInfo.sid);
                    // Clears the new-message marker in both the view and the session object, so
                    // the marker stays hidden if the row is bound again before the next refresh.
                    newMsgFlag.setVisibility(View.GONE);
                    sessionInfo.newMsgFlag = false;
                    Intent intent;
                    // Only chat and slides sessions open a screen. Any other type returns before
                    // an intent is built, but the marker has already been cleared.
                    switch (sessionInfo.type) {
                        case CHAT_SESSION: {
                            intent = new Intent(getActivity(), SessionChatActivity.class);
                            break;
                        }
                        case PPT_SESSION: {
                            intent = new Intent(getActivity(), PPTChatActivity.class);
                            // Slides sessions also pass their metadata file ID.
                            intent.putExtra("metadata_fid", sessionInfo.pptMetadataFid);
                            break;
                        }
                        default:
                            return;
                    }
                    // Extras that both screens receive.
                    intent.putExtra("session_id", sessionInfo.sid);
                    intent.putExtra("owned_salon", ownedSalon);
                    intent.putExtra("session_title", sessionInfo.title);
                    intent.putExtra("salon_id", salonID);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        /**
         * Keeps the given list itself rather than a copy, then filters and notifies.
         */
        public void setSessionInfos(List<GetSalonSessionListTask.SalonSessionInfo> sessionInfos) {
            this.sessionInfos = sessionInfos;
            aplyFilter();
            notifyDataSetChanged();
        }
    }

    /**
     * Reads salonID and calls updateSessionList and updateTagInfo of its target fragment. Its state
     * is passed through the constructor and kept in the saved state, so the system can restore it.
     */
    @SuppressLint("ValidFragment")
    public static class ChangeTagDialogFragment extends DialogFragment {
        private List<GetTagListTask.TagInfo> tagInfos;
        private int originalSelected;
        private int currentSelected;
        private String sid;

        /**
         * Used when the dialog is first shown. The index points into tagInfos plus the appended
         * unclassified entry, and both the original and the current selection start from it.
         */
        public ChangeTagDialogFragment(String sid, List<GetTagListTask.TagInfo> tagInfos, int currentSelected) {
            this.tagInfos = tagInfos;
            this.sid = sid;
            this.originalSelected = currentSelected;
            this.currentSelected = currentSelected;
        }

        /**
         * Used when the system recreates the dialog; onCreate then fills the fields from the saved
         * state.
         */
        public ChangeTagDialogFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                tagInfos = (List<GetTagListTask.TagInfo>) savedInstanceState.getSerializable("tag_infos");
                sid = savedInstanceState.getString("sid");
                originalSelected = savedInstanceState.getInt("original_selected");
                currentSelected = savedInstanceState.getInt("current_selected");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saved as a LinkedList copy, which is Serializable whatever List type was passed in;
            // the tag objects must be Serializable as well.
            outState.putSerializable("tag_infos", new LinkedList<>(tagInfos));
            outState.putString("sid", sid);
            outState.putInt("original_selected", originalSelected);
            outState.putInt("current_selected", currentSelected);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Items are the tag titles in list order followed by unclassified, so index
            // tagInfos.size() means untagged, which matches the fragment's default index.
            List<String> tags = new LinkedList<>();
            for (GetTagListTask.TagInfo tagInfo : tagInfos) {
                tags.add(tagInfo.tagTitle);
            }
            tags.add(getString(R.string.unclassified));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.change_session_tag_dialog_title));

            String[] tagsArray = new String[tags.size()];
            tags.toArray(tagsArray);
            // Choosing an item only records its index; nothing is sent until OK is pressed.
            builder.setSingleChoiceItems(tagsArray, originalSelected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DLog.operationRecord(ChangeTagDialogFragment.this, "Choose tag [" + which + "]");
                    currentSelected = which;
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DLog.operationRecord(ChangeTagDialogFragment.this, "Click positive button");
                    // Pressing OK while the original choice is still selected closes the dialog
                    // without a request.
                    if (originalSelected != currentSelected) {
                        final SalonSessionsFragment owner = (SalonSessionsFragment) getTargetFragment();
                        final WaitingDialog waitingDialog = new WaitingDialog(getActivity());
                        final SessionTagManageTask sessionTagManageTask = new SessionTagManageTask();
                        // Cancelling the waiting dialog cancels the request.
                        waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                sessionTagManageTask.cancel();
                            }
                        });
                        waitingDialog.show();

                        int oldTagID;
                        // Indexes at or past the tag count become -1 for the unclassified entry.
                        // With three tags, moving from index 1 to index 3 sends the tag ID at
                        // index 1 as old and -1 as new.
                        if (originalSelected >= tagInfos.size()) {
                            oldTagID = -1;
                        } else {
                            oldTagID = tagInfos.get(originalSelected).tagID;
                        }
                        int newTagID;
                        if (currentSelected >= tagInfos.size()) {
                            newTagID = -1;
                        } else {
                            newTagID = tagInfos.get(currentSelected).tagID;
                        }
                        sessionTagManageTask.execute(sid, owner.salonID, oldTagID, newTagID, new SessionTagManageTask.ResponseHandler() {
                            @Override
                            public void onFailWithTagLocked() {
                                // Each reply checks that the owning fragment still has an activity
                                // before it touches the UI.
                                if (owner.getActivity() != null) {
                                    waitingDialog.dismiss();
                                    DToast.showToast(owner.getActivity(),
                                            R.string.error_tag_is_locked, Toast.LENGTH_LONG);
                                    // On a locked-tag reply only the tag list is fetched again;
                                    // sessions are not reloaded.
                                    owner.updateTagInfo();
                                }
                            }

                            @Override
                            public void onFailure() {
                                if (owner.getActivity() != null) {
                                    waitingDialog.dismiss();
                                    DToast.showToast(owner.getActivity(),
                                            R.string.error_other_reason, Toast.LENGTH_LONG);
                                }
                            }

                            @Override
                            public void onSuccess() {
                                if (owner.getActivity() != null) {
                                    waitingDialog.dismiss();
                                    // A successful change reloads the sessions, which also reloads
                                    // the tags, so the row shows its new tag.
                                    owner.updateSessionList();
                                }
                            }
                        });
                    }
                }
            });
            // Cancel has no listener; it closes the dialog and discards the selection.
            builder.setNegativeButton(android.R.string.cancel, null);
            return builder.create();
        }
    }
}
