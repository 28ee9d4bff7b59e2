/*
 * Lists the image threads of a session held by a bound service, one row per thread with its
 * preview, creator, creation time, file count and download progress. setSessionResouce registers a
 * listener that rebuilds the rows after each successful session update and repaints one visible
 * row when its progress changes. Clicking a finished row passes its thread id to the host
 * activity, which must implement OnTidSelectListener; clicking an unfinished one only shows a
 * prompt.
 */
package com.melvavan.client.controllers;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.SessionResourceService;
import com.melvavan.client.models.protocols.GetSessionContentTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.utils.TimeUtils;
import com.melvavan.client.views.DToast;
import com.melvavan.client.views.RemoteImageView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ChooseStudyFragment extends ListFragment {

    private SessionResourceService.InterfaceBinder sessionResouce;
    /**
     * Image thread statuses in the same relative order as in the service's full thread list.
     */
    private List<SessionResourceService.ThreadStatus> imageThreadStatus =
            new LinkedList<SessionResourceService.ThreadStatus>();
    /**
     * Maps a thread's index in the full list to its row here; threads [marker, image, image] give
     * {1→0, 2→1}.
     */
    private Map<Integer, Integer> global2LocalMap = new HashMap<Integer, Integer>();
    private final SessionResourceService.Listener sessionResouceListener = new SessionResourceService.Listener() {
        @Override
        public void onSessionUpdate(boolean success) {
            if(success) {
                updateStudies();
            }
        }

        @Override
        public void onUpdateProgress(int globalIndex) {
            // Drops updates for threads that are not images, for rows not on screen and while the
            // list has no view.
            Integer localIndex = global2LocalMap.get(globalIndex);
            if(localIndex == null || getView() == null || (localIndex < getListView().getFirstVisiblePosition() ||
                    localIndex > getListView().getLastVisiblePosition())) {
                return;
            }

            // The child index is the row minus the first visible row, since only visible rows have
            // child views.
            View listItemView = getListView().getChildAt(localIndex - getListView().getFirstVisiblePosition());
            updateDownloadProgress(listItemView, sessionResouce.getThreadsStatus().get(globalIndex));
        }

        @Override
        public void onSessionNotExist() {
            DToast.showToast(getActivity(), getString(R.string.session_not_exist), Toast.LENGTH_LONG);
            getActivity().setResult(ChatActivity.RESULT_CODE_SESSION_NOT_EXIST);
            getActivity().finish();
        }
    };

    private final BaseAdapter studyListAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return imageThreadStatus.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the thread id boxed as an Integer, which onListItemClick casts back.
            return imageThreadStatus.get(position).thread.tid;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View listItemView, ViewGroup parent) {
            if(listItemView == null) {
                listItemView = getActivity().getLayoutInflater().inflate(
                        R.layout.view_study_list_item, parent, false);
            }

            assert (listItemView != null);
            SessionResourceService.ThreadStatus threadStatus = imageThreadStatus.get(position);
            // updateStudies only adds THREAD_IMAGE entries, so this cast holds for every row.
            GetSessionContentTask.ImageThread imageThread = (GetSessionContentTask.ImageThread) threadStatus.thread;

            RemoteImageView previewImageView = (RemoteImageView) listItemView.findViewById(R.id.study_preview);
            previewImageView.setRemoteSource(imageThread.preview.fid,
                    sessionResouce.getSid(),
                    imageThread.preview.fileSize);
            ((TextView)listItemView.findViewById(R.id.creator_name_label)).setText(imageThread.creatorName);
            ((TextView)listItemView.findViewById(R.id.time_label)).setText(
                    TimeUtils.toShowTime(imageThread.createTime));
            ((TextView)listItemView.findViewById(R.id.image_num_label)).setText(
                    "" + (imageThread.files.size()));

            // Resets alpha and the progress bar, so a recycled row view does not keep the previous
            // row's state.
            updateDownloadProgress(listItemView, threadStatus);

            return listItemView;
        }
    };

    public void setSessionResouce(SessionResourceService.InterfaceBinder sessionResouce) {
        // Detaches from the old binder before switching; passing null only detaches, as onDestroy
        // does.
        if(this.sessionResouce != null) {
            this.sessionResouce.removeListener(sessionResouceListener);
        }

        this.sessionResouce = sessionResouce;
        if(this.sessionResouce != null) {
            // The listener is added before the rows are built from the current state.
            this.sessionResouce.addListener(sessionResouceListener);
            updateStudies();
        }
    }

    /**
     * Rebuilds the row list and index map from the service's full thread list, keeping only image
     * threads, then redraws.
     */
    private void updateStudies() {
        imageThreadStatus.clear();
        global2LocalMap.clear();
        List<SessionResourceService.ThreadStatus> threadStatuses = sessionResouce.getThreadsStatus();
        for(int i = 0; i < threadStatuses.size(); ++ i) {
            SessionResourceService.ThreadStatus threadStatus = threadStatuses.get(i);
            if(GetSessionContentTask.THREAD_TYPE.THREAD_IMAGE == threadStatus.thread.type) {
                global2LocalMap.put(i, imageThreadStatus.size());
                imageThreadStatus.add(threadStatus);
            }
        }

        studyListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        setSessionResouce(null);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(studyListAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        DLog.operationRecord(this, "Click List Item (position=" + position + ")");
        // Only a finished thread can be opened; an unfinished one shows the downloading prompt.
        if(imageThreadStatus.get(position).isFinished()) {
            ((OnTidSelectListener) getActivity()).onTidSelect((Integer) studyListAdapter.getItem(position));
        }
        else {
            DToast.showToast(getActivity(), R.string.prompt_under_downloading, Toast.LENGTH_LONG);
        }
    }

    /**
     * An unfinished thread dims the row to 0.7 alpha and shows the bar at its progress; a finished
     * one restores full alpha and hides the bar. A null view is ignored.
     */
    private void updateDownloadProgress(View listItemView, SessionResourceService.ThreadStatus threadStatus) {
        if(listItemView != null) {
            if (!threadStatus.isFinished()) {
                listItemView.setAlpha(0.7f);
                ProgressBar progressBar = (ProgressBar) listItemView.findViewById(R.id.progress_bar);
                progressBar.setVisibility(ProgressBar.VISIBLE);
                progressBar.setProgress(threadStatus.getProgress());
            }
            else {
                // INVISIBLE keeps the bar's space, so the row layout does not shift.
                listItemView.setAlpha(1.0f);
                ((ProgressBar)listItemView.findViewById(R.id.progress_bar)).setVisibility(ProgressBar.INVISIBLE);
            }
        }
    }

    public interface OnTidSelectListener {
        void onTidSelect(int tid);
    }
}
