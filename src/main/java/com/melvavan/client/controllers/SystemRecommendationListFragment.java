/*
 * Lists recommended salons in a pull-to-refresh list and opens a salon's sessions screen when its
 * frame is tapped. Loading happens in updateList, which is triggered by a pull gesture and on
 * every onResume. It cancels any request still running, starts a new GetRecommendationListTask,
 * ends the refresh animation, and on success replaces the adapter's data. At most one task is
 * tracked in the getRecommendationListTask field, which is cleared when a reply arrives.
 */
package com.melvavan.client.controllers;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.GetRecommendationListTask;
import com.melvavan.client.models.protocols.LoginInfoHelper;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.RemoteImageView;

import java.util.LinkedList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class SystemRecommendationListFragment extends Fragment {
    private PullToRefreshLayout pullToRefreshView;
    private RecommendationListItemAdapter recommendationListItemAdapter;

    /**
     * Holds the request in flight, or null when none is running. updateList uses it to cancel a
     * stale request before starting another.
     */
    private GetRecommendationListTask getRecommendationListTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        pullToRefreshView = (PullToRefreshLayout)inflater.
                inflate(R.layout.fragment_pulltorefresh_list, container, false);
        // If the inflated root is null, no list or refresh handling is set up.
        if (pullToRefreshView == null) {
            return null;
        }

        ListView salonListView = (ListView)pullToRefreshView.findViewById(R.id.list_view);
        assert getActivity() != null;
        recommendationListItemAdapter = new RecommendationListItemAdapter();
        salonListView.setAdapter(recommendationListItemAdapter);

        // Wires the pull gesture on all children of the layout to updateList.
        ActionBarPullToRefresh.from(getActivity())
            // Mark All Children as pullable
            .allChildrenArePullable()
            // Set a OnRefreshListener
            .listener(new OnRefreshListener() {
                @Override
                public void onRefreshStarted(View view) {
                    // operation record
                    DLog.operationRecord(this, "Pull to refresh");

                    updateList();
                }
            })
            // Finally commit the setup to our PullToRefreshLayout
            .setup(pullToRefreshView);

        // Removes the default separators between list rows.
        salonListView.setDivider(null);
        salonListView.setDividerHeight(0);

        return pullToRefreshView;
    }

    private void updateList() {
        // Cancelling the earlier request first means only the newest request's reply is acted on
        // through this field.
        if (getRecommendationListTask != null) {
            getRecommendationListTask.cancel();
        }

        getRecommendationListTask = new GetRecommendationListTask();
        getRecommendationListTask.execute(new GetRecommendationListTask.ResponseHandler() {
            @Override
            public void onSuccess(List<GetRecommendationListTask.SalonInfo> salonInfos) {
                pullToRefreshView.setRefreshComplete();
                // Both callbacks stop the spinner and clear the field, so a later refresh does not
                // cancel a finished task.
                getRecommendationListTask = null;

                recommendationListItemAdapter.setSalonInfos(salonInfos);
            }

            @Override
            public void onFailure() {
                pullToRefreshView.setRefreshComplete();
                getRecommendationListTask = null;
            }
        });
    }

    public void onResume() {
        super.onResume();

        // Shows the refreshing state immediately because a reload starts on every resume, not only
        // on a pull.
        pullToRefreshView.setRefreshing(true);
        updateList();
    }

    private class RecommendationListItemAdapter extends BaseAdapter {
        /**
         * Starts empty so getCount returns 0 before the first reply.
         */
        private List<GetRecommendationListTask.SalonInfo> salonInfos = new LinkedList<GetRecommendationListTask.SalonInfo>();

        public void setSalonInfos(List<GetRecommendationListTask.SalonInfo> salonInfos) {
            // The list from the task replaces the current one by reference, and the list view is
            // refreshed.
            this.salonInfos = salonInfos;
            notifyDataSetChanged();
        }

        public RecommendationListItemAdapter() {
        }

        @Override
        public int getCount() {
            return salonInfos.size();
        }

        @Override
        public GetRecommendationListTask.SalonInfo getItem(int index) {
            return salonInfos.get(index);
        }

        @Override
        public long getItemId(int index) {
            // Rows have no stable ids; row views read their data by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Reuses recycled row views. Every field is set again below, including the click
            // listener, so nothing from a previous salon carries over.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().
                        inflate(R.layout.view_salon_list_item_unlogged, viewGroup, false);
            }

            assert convertView != null;

            final GetRecommendationListTask.SalonInfo salonInfo = salonInfos.get(position);

            TextView salonNameLabel = (TextView)convertView.findViewById(R.id.salon_title);
            TextView salonDescLabel = (TextView)convertView.findViewById(R.id.salon_description);
            salonNameLabel.setText(salonInfo.salonName);
            salonDescLabel.setText(salonInfo.salonDesc);
            // Counts of 1000 and above are shown in thousands with one decimal. Integer division
            // comes first: 12345 / 100 = 123, then 123 / 10.0 = 12.3, giving "12.3K". Counts below
            // 1000 are shown as is, for example "999".
            if (salonInfo.visitCount < 1000) {
                ((TextView)convertView.findViewById(R.id.visit_count_label)).
                        setText("" + salonInfo.visitCount);
            } else {
                ((TextView) convertView.findViewById(R.id.visit_count_label)).
                        setText(salonInfo.visitCount / 100 / 10.0 + "K");
            }

            RemoteImageView remoteImageView = (RemoteImageView)convertView.findViewById(R.id.salon_logo);
            // The logo is loaded by its remote file id and size.
            remoteImageView.setRemoteSource(salonInfo.salonLogo.fid, salonInfo.salonLogo.fileSize);

            View salonFrame = convertView.findViewById(R.id.salon_frame);
            salonFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // operation record
                    DLog.operationRecord(SystemRecommendationListFragment.this,
                                         "Click salon frame");

                    Intent intent = new Intent(getActivity(), SalonSessionsActivity.class);
                    intent.putExtra("salon_id", salonInfo.salonID);
                    intent.putExtra("salon_name", salonInfo.salonName);
                    // The salon counts as owned when the creator's number, as a string, equals the
                    // current user's number, ignoring case.
                    intent.putExtra("owned_salon", ("" + salonInfo.creatorDrNo).equalsIgnoreCase(
                            LoginInfoHelper.getCurrentDrNo()));
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }
}
