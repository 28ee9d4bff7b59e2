/*
 * Shows a pull-to-refresh list of recommended salons, fed by the instance returned from
 * RecommendationManager.getInstance(). onCreateView builds the list and adapter, registers
 * updateListener and starts a load. Each manager update puts the salon list into the adapter, ends
 * the refresh spinner and closes the host activity when the list is empty. Each row opens that
 * salon's sessions screen when tapped, or joins the salon through JoinSalonTask, which then
 * reloads the list. The listener is added in onCreateView and removed in onDestroyView, so its
 * callbacks follow the view's lifetime.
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
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.RecommendationManager;
import com.melvavan.client.models.protocols.GetRecommendationListTask;
import com.melvavan.client.models.protocols.JoinSalonTask;
import com.melvavan.client.models.protocols.LoginInfoHelper;
import com.melvavan.client.models.protocols.ProtocolTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.DToast;
import com.melvavan.client.views.RemoteImageView;

import java.util.LinkedList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class RecommendationListFragment extends Fragment {

    private RecommendationListItemAdapter recommendationListItemAdapter;
    private PullToRefreshLayout pullToRefreshView;
    private RecommendationManager recommendationManager;
    /**
     * Kept in a field so that the same instance given to addUpdateLisner can be passed to
     * removeUpdateListner in onDestroyView.
     */
    private RecommendationManager.UpdateListener updateListener = new RecommendationManager.UpdateListener() {
        @Override
        public void onUpdate() {
            // The adapter stores the manager's list reference without copying it, then redraws.
            recommendationListItemAdapter.setSalonInfos(recommendationManager.getSalonInfos());
            // Ends the spinner for both the first load started in onCreateView and any
            // pull-to-refresh.
            pullToRefreshView.setRefreshComplete();
            // An empty result closes the whole hosting activity, not just this fragment, and this
            // applies to the first load as well.
            if (recommendationManager.getSalonInfos().size() == 0) {
                getActivity().finish();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        pullToRefreshView = (PullToRefreshLayout) inflater.inflate(R.layout.fragment_pulltorefresh_list, container, false);
        // If inflation gives no layout, the fragment shows no view and nothing is registered with
        // the manager.
        if (pullToRefreshView == null) {
            return null;
        }

        final ListView actualListView = (ListView) pullToRefreshView.findViewById(R.id.list_view);

        // Java assertions only run when they are enabled, so this line does not stop execution
        // otherwise.
        assert getActivity() != null;

        recommendationListItemAdapter = new RecommendationListItemAdapter();
        actualListView.setAdapter(recommendationListItemAdapter);
        actualListView.setBackgroundColor(getResources().getColor(R.color.default_background_color));

        recommendationManager = RecommendationManager.getInstance();
        // Registered before the first update() below so that its result reaches this fragment.
        recommendationManager.addUpdateLisner(updateListener);

        // Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(getActivity())
                // Mark All Children as pullable
                .allChildrenArePullable()
                        // Set the OnRefreshListener
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        // A pull gesture asks for the same reload, and the result comes back
                        // through updateListener.
                        recommendationManager.update();
                    }
                })
                        // Finally commit the setup to our PullToRefreshLayout
                .setup(pullToRefreshView);
        // Shows the spinner right away for the initial load; updateListener calls
        // setRefreshComplete to hide it.
        pullToRefreshView.setRefreshing(true);
        recommendationManager.update();

        actualListView.setDivider(null);
        actualListView.setDividerHeight(0);

        return pullToRefreshView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops later manager updates from touching this fragment's adapter and
        // layout after its view is gone.
        recommendationManager.removeUpdateListner(updateListener);
    }

    /**
     * Binds each SalonInfo to a row layout and wires that row's tap and join actions.
     */
    private class RecommendationListItemAdapter extends BaseAdapter {

        /**
         * Starts as an empty list so getCount is 0 before the first update arrives.
         */
        private List<GetRecommendationListTask.SalonInfo> salonInfos = new LinkedList<>();

        public void setSalonInfos(List<GetRecommendationListTask.SalonInfo> salonInfos) {
            this.salonInfos = salonInfos;
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView never calls getItem or getView on it.
            return salonInfos == null ? 0 : salonInfos.size();
        }

        @Override
        public GetRecommendationListTask.SalonInfo getItem(int i) {
            return salonInfos.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Reuses a recycled row when one is given and inflates a new one only otherwise.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.view_recommendation_list_item, viewGroup, false);
            }
            assert convertView != null;

            final GetRecommendationListTask.SalonInfo salonInfo = salonInfos.get(i);
            TextView salonCreatorNameView = (TextView) convertView.findViewById(R.id.salon_creator_name);
            salonCreatorNameView.setText(salonInfo.creatorName);

            TextView salonNameLabel = (TextView) convertView.findViewById(R.id.salon_title);
            TextView salonDescLabel = (TextView) convertView.findViewById(R.id.salon_description);
            RemoteImageView remoteImageView = (RemoteImageView) convertView.findViewById(R.id.salon_logo);
            remoteImageView.setRemoteSource(salonInfo.salonLogo.fid, salonInfo.salonLogo.fileSize);
            RemoteImageView recommenderAvata = (RemoteImageView) convertView.findViewById(R.id.recommender_avata);
            recommenderAvata.setRemoteSource(salonInfo.recommenderAvata.fid, salonInfo.recommenderAvata.fileSize);
            salonNameLabel.setText(salonInfo.salonName);
            salonDescLabel.setText(salonInfo.salonDesc);
            TextView recommenderLabel = (TextView) convertView.findViewById(R.id.recommender_label);
            recommenderLabel.setText(salonInfo.recommenderName);

            // Listeners are set again on every bind because a recycled row may have shown a
            // different salon before.
            convertView.findViewById(R.id.salon_frame).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DLog.operationRecord(RecommendationListFragment.this, "Click salon frame");
                    Intent intent = new Intent(getActivity(), SalonSessionsActivity.class);
                    intent.putExtra("salon_name", salonInfo.salonName);
                    intent.putExtra("salon_id", salonInfo.salonID);
                    // The numeric creatorDrNo becomes a string through concatenation (for example
                    // 1024 becomes "1024") and is compared case-insensitively with the logged-in
                    // DrNo, marking the salon as owned.
                    intent.putExtra("owned_salon", ("" + salonInfo.creatorDrNo).equalsIgnoreCase(LoginInfoHelper.getCurrentDrNo()));
                    startActivity(intent);
                }
            });

            convertView.findViewById(R.id.join_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DLog.operationRecord(RecommendationListFragment.this, "Click join button");
                    JoinSalonTask joinSalonTask = new JoinSalonTask();
                    // Both outcomes reload the recommendations, so the list reflects the server
                    // state after the attempt.
                    joinSalonTask.execute(salonInfo.salonID, new ProtocolTask.ResponseHandler() {
                        @Override
                        public void onFailure() {
                            recommendationManager.update();
                            DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                        }

                        @Override
                        public void onSuccess() {
                            recommendationManager.update();
                            // The instanceof check lets activities that do not implement the
                            // callback host this fragment; a null activity also fails the check.
                            if (getActivity() instanceof OnJoindSalonInterface) {
                                ((OnJoindSalonInterface) getActivity()).onJoindSalon();
                            }
                        }
                    });
                }
            });

            return convertView;
        }
    }

    /**
     * Host activities implement this to be told after a salon join succeeds.
     */
    public interface OnJoindSalonInterface {
        void onJoindSalon();
    }
}
