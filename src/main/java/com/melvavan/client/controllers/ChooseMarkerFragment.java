/*
 * Lists the marker threads of a session held by a bound service, each row showing the preview of
 * the image thread it refers to, its description, its creator and its download progress. The
 * binder arrives through setSessionResouce, and the listener registered there rebuilds all rows
 * after each successful session update and repaints one visible row when its progress changes. A
 * click on a finished row hands its thread id to the host activity. A long click lets the marker's
 * creator delete it after confirming and after a JoinSalonHelper call succeeds. The host activity
 * must implement OnTidSelectListener and ParamsProvider for the casts to it to hold.
 */
package com.melvavan.client.controllers;

import android.app.ListFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.SessionResourceService;
import com.melvavan.client.models.protocols.DeleteMarkerTask;
import com.melvavan.client.models.protocols.GetSessionContentTask;
import com.melvavan.client.models.protocols.LoginInfoHelper;
import com.melvavan.client.models.protocols.RemoteFileInfo;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.ConfirmDialog;
import com.melvavan.client.views.DToast;
import com.melvavan.client.views.RemoteImageView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ChooseMarkerFragment extends ListFragment {

    /**
     * Null until setSessionResouce is called and again after onDestroy; updateMarkers, getView and
     * the delete flow read it without checking.
     */
    private SessionResourceService.InterfaceBinder sessionResouce;
    /**
     * Maps a thread's index in the service's full thread list to its row in markerInfos. For
     * example, threads [image, marker, image, marker] give {1→0, 3→1}. It is cleared and refilled
     * together with markerInfos so the two always agree.
     */
    private final HashMap<Integer, Integer> global2LocalIndexMap = new HashMap();
    /**
     * Rows in the same relative order as the markers appear in the service's thread list.
     */
    private final List<MarkerInfo> markerInfos = new LinkedList();
    private final SessionResourceService.Listener sessionResouceListener = new SessionResourceService.Listener() {
        @Override
        public void onSessionUpdate(boolean success) {
            // A failed update keeps the rows already shown.
            if(success) {
                updateMarkers();
            }
        }

        @Override
        public void onUpdateProgress(int globalIndex) {
             Integer localIndex = global2LocalIndexMap.get(globalIndex);
            // Only rows on screen have a child view, so updates for rows scrolled out of view, or
            // while the list has no view, are dropped. Those rows are redrawn by getView later.
            if(localIndex == null || getView() == null || (localIndex < getListView().getFirstVisiblePosition() ||
                    localIndex > getListView().getLastVisiblePosition())) {
                return;
            }

            // The list's children are only the visible rows, so the child index is the row minus
            // the first visible row; row 5 with row 3 first on screen is child 2.
            View listItemView = getListView().getChildAt(
                    localIndex - getListView().getFirstVisiblePosition());
            // The status is read again from the service by its global index, so the row shows the
            // latest progress.
            updateDownloadProgress(listItemView, sessionResouce.getThreadsStatus().get(globalIndex));
        }

        @Override
        public void onSessionNotExist() {
            // The host activity is finished with RESULT_CODE_SESSION_NOT_EXIST so its caller can
            // tell why it closed.
            DToast.showToast(getActivity(), getString(R.string.session_not_exist), Toast.LENGTH_LONG);
            getActivity().setResult(ChatActivity.RESULT_CODE_SESSION_NOT_EXIST);
            getActivity().finish();
        }
    };

    private final BaseAdapter markerListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return markerInfos.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the ThreadStatus rather than the MarkerInfo; onListItemClick casts it back
            // to ThreadStatus.
            return markerInfos.get(position).threadStatus;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, and the click handlers here ignore the id.
            return 0;
        }

        @Override
        public View getView(int position, View listItemView, ViewGroup parent) {
            // A recycled row view is reused and fully rebound below; only a missing one is
            // inflated.
            if(listItemView == null) {
                listItemView = getActivity().getLayoutInflater().inflate(
                        R.layout.view_marker_list_item, parent, false);
            }

            assert (listItemView != null);
            MarkerInfo markerInfo = markerInfos.get(position);
            // updateMarkers only adds THREAD_MARKER entries, so this cast holds for every row.
            GetSessionContentTask.MarkerThread markerThread =
                    (GetSessionContentTask.MarkerThread) markerInfo.threadStatus.thread;

            RemoteImageView previewImageView = (RemoteImageView) listItemView.findViewById(R.id.marker_preview);
            // The preview is the one taken from the referenced image thread, loaded with the
            // current session id.
            previewImageView.setRemoteSource(markerInfo.preview.fid, sessionResouce.getSid(), markerInfo.preview.fileSize);
            ((TextView)listItemView.findViewById(R.id.title_label)).setText(markerThread.desc);
            ((TextView)listItemView.findViewById(R.id.creator_name_label)).setText(
                    markerInfo.threadStatus.thread.creatorName);

            // Both branches of updateDownloadProgress set the alpha and the bar, so a recycled row
            // never keeps the previous row's state.
            updateDownloadProgress(listItemView, markerInfo.threadStatus);

            return listItemView;
        }
    };

    public void setSessionResouce(SessionResourceService.InterfaceBinder sessionResouce) {
        // Detaches the listener from the old binder so it stops calling back into this fragment;
        // passing null only detaches.
        if(this.sessionResouce != null) {
            this.sessionResouce.removeListener(sessionResouceListener);
        }

        this.sessionResouce = sessionResouce;
        if(this.sessionResouce != null) {
            // Rows are built from the service's current state before the listener is added.
            updateMarkers();
            this.sessionResouce.addListener(sessionResouceListener);
        }
    }

    @Override
    public void onDestroy() {
        // Detaching here keeps the service from calling a destroyed fragment.
        setSessionResouce(null);
        super.onDestroy();
    }

    /**
     * Rebuilds markerInfos and the index map from the service's full thread list, keeping only
     * marker threads, then tells the adapter to redraw.
     */
    private void updateMarkers() {
        global2LocalIndexMap.clear();
        markerInfos.clear();

        List<SessionResourceService.ThreadStatus> threadStatusList = this.sessionResouce.getThreadsStatus();
        for(int i = 0; i < threadStatusList.size(); ++ i) {
            SessionResourceService.ThreadStatus threadStatus = threadStatusList.get(i);
            if(GetSessionContentTask.THREAD_TYPE.THREAD_MARKER == threadStatus.thread.type) {
                global2LocalIndexMap.put(i, markerInfos.size());

                MarkerInfo markerInfo = new MarkerInfo();
                markerInfo.threadStatus = threadStatus;

                // Looks for the thread whose tid equals the marker's rtid, only among threads
                // earlier in the list; if several match, the last one wins. The match must be an
                // image thread for the cast to hold.
                for(int j = 0; j < i; ++ j) {
                    if(threadStatusList.get(j).thread.tid == ((GetSessionContentTask.MarkerThread)threadStatus.thread).rtid) {
                        markerInfo.preview =
                                ((GetSessionContentTask.ImageThread)threadStatusList.get(j).thread).preview;
                    }
                }
                markerInfos.add(markerInfo);
            }
        }

        // Without this notification the ListView would keep showing the old row count and
        // contents.
        markerListAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a row's download state: an unfinished thread dims the row to 0.7 alpha and shows the
     * bar at its progress; a finished one restores full alpha and hides the bar. A null view is
     * ignored.
     */
    private void updateDownloadProgress(View listItemView,
                                        SessionResourceService.ThreadStatus threadStatus) {
        if(listItemView != null) {
            if (!threadStatus.isFinished()) {
                listItemView.setAlpha(0.7f);
                ProgressBar progressBar = (ProgressBar) listItemView.findViewById(R.id.progress_bar);
                progressBar.setVisibility(ProgressBar.VISIBLE);
                progressBar.setProgress(threadStatus.getProgress());
            }
            else {
                // INVISIBLE rather than GONE keeps the bar's space, so the row layout does not
                // shift when a download completes.
                listItemView.setAlpha(1.0f);
                ((ProgressBar)listItemView.findViewById(R.id.progress_bar)).setVisibility(ProgressBar.INVISIBLE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(markerListAdapter);
        // Long click opens the delete flow; a short click is handled by onListItemClick.
        getListView().setLongClickable(true);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final GetSessionContentTask.MarkerThread markerThread =
                        (GetSessionContentTask.MarkerThread) markerInfos.get(position).threadStatus.thread;

                // Only the marker's creator may delete it; the creator number is compared with the
                // logged-in one ignoring case.
                if(markerThread.creatorDrNo.equalsIgnoreCase(LoginInfoHelper.getCurrentDrNo())) {
                    ConfirmDialog deleteMarkerDialog = new ConfirmDialog(getActivity());
                    deleteMarkerDialog.setMessage(getString(R.string.delete_marker_prompt));
                    deleteMarkerDialog.setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The salon ID comes from the host activity, which must implement
                            // ParamsProvider.
                            JoinSalonHelper.joinSalonAndDo(((ParamsProvider) getActivity()).getSalonID(),
                                    new JoinSalonHelper.JoinedSalonListener() {
                                        @Override
                                        public void onJoined() {
                                            // The join result can arrive after the fragment has
                                            // left its activity, and then nothing is done.
                                            if (getActivity() != null) {
                                                final DeleteMarkerTask deleteMarkerTask = new DeleteMarkerTask();
                                                final WaitingDialog waitingDialog = new WaitingDialog(getActivity());
                                                // Cancelling the waiting dialog cancels the delete
                                                // request.
                                                waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                        deleteMarkerTask.cancel();
                                                    }
                                                });

                                                // The request names the marker by the session id and
                                                // the marker's mid.
                                                deleteMarkerTask.execute(sessionResouce.getSid(),
                                                        markerThread.mid,
                                                        new DeleteMarkerTask.ResponseHandler() {
                                                            @Override
                                                            public void onFailure() {
                                                                // The reply may arrive after the fragment has left its activity,
                                                                // and nothing is done then.
                                                                if (getActivity() == null) return;
                                                                DToast.showToast(getActivity(),
                                                                        R.string.error_other_reason, Toast.LENGTH_LONG);
                                                                waitingDialog.dismiss();
                                                            }

                                                            @Override
                                                            public void onSuccess() {
                                                                if (getActivity() == null) return;
                                                                waitingDialog.dismiss();
                                                                // On success the service is asked to refresh the
                                                                // session.
                                                                sessionResouce.updateSession();
                                                            }

                                                            @Override
                                                            public void onNotExist() {
                                                                if (getActivity() == null) return;
                                                                DToast.showToast(getActivity(),
                                                                        getString(R.string.session_not_exist), Toast.LENGTH_LONG);
                                                                getActivity().setResult(ChatActivity.RESULT_CODE_SESSION_NOT_EXIST);
                                                                getActivity().finish();
                                                            }
                                                        });
                                                // The waiting dialog is shown once the request has
                                                // been started.
                                                waitingDialog.show();
                                            }
                                        }

                                        @Override
                                        public void onFailed() {
                                            if (getActivity() != null) {
                                                DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                                            }
                                        }
                                    });
                        }
                    });
                    deleteMarkerDialog.setNegativeButton(null);
                    deleteMarkerDialog.show();
                    // Returning true consumes the long click, so no ordinary click follows it.
                    return true;
                }
                else {
                    DToast.showToast(getActivity(), R.string.cant_delete_marker, Toast.LENGTH_LONG);
                }
                // A non-creator gets the refusal toast, and the long click is still consumed.
                return true;
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        DLog.operationRecord(this, "Click List Item (position=" + position + ")");
        SessionResourceService.ThreadStatus threadStatus =
                (SessionResourceService.ThreadStatus) markerListAdapter.getItem(position);
        // Clicks on rows still downloading are ignored without a message.
        if(!threadStatus.isFinished()) {
            return;
        }
        ((OnTidSelectListener) getActivity()).onTidSelect(threadStatus.thread.tid);
    }

    public interface OnTidSelectListener {
        void onTidSelect(int tid);
    }

    public interface ParamsProvider {
        String getSalonID();
    }

    /**
     * Pairs a marker's thread status with the preview file of the image thread its rtid points to.
     */
    private class MarkerInfo {
        RemoteFileInfo preview;
        SessionResourceService.ThreadStatus threadStatus;
    }
}
