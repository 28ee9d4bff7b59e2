/*
 * Shows the salons the user has joined in a pull-to-refresh list. onCreateView builds the list and
 * its adapter, registers an update listener with JoinedSalonsManager, turns on the refreshing
 * indicator and requests an update. A pull refreshes both the joined-salon and profile managers.
 * Each update stops the indicator, gives the manager's list to the adapter and tells the optional
 * Listener whether it is empty. Tapping a row opens SalonSessionsActivity for a result, and coming
 * back requests another update; onDestroyView removes the listener.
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
import com.melvavan.client.models.JoinedSalonsManager;
import com.melvavan.client.models.ProfileManager;
import com.melvavan.client.models.protocols.GetJoinedSalonListTask.SalonInfo;
import com.melvavan.client.models.protocols.LoginInfoHelper;
import com.melvavan.client.utils.CountUtils;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.RemoteImageView;

import java.util.LinkedList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class SalonListFragment
        extends Fragment
{
    /**
     * Request code for SalonSessionsActivity; onActivityResult matches on it alone and ignores the
     * result code.
     */
    private static final int ACTION_OPEN_SALON = 1;

    /**
     * Set by the host through setListener; while it is null, onUpdate skips the notification.
     */
    public interface Listener
    {
        void onGotUpdate(boolean isEmpty);
    }

    private SalonListItemAdapter salonListItemAdapter;
    private PullToRefreshLayout pullToRefreshView;

    private Listener listener;
    /**
     * Kept so onDestroyView can remove the same instance that onCreateView registered.
     */
    private JoinedSalonsManager.UpdateListener updateListener;

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        pullToRefreshView = (PullToRefreshLayout) inflater.inflate(R.layout.fragment_pulltorefresh_list,
                container, false);

        // If inflation yields null, no list is built and no listener is registered.
        if (pullToRefreshView == null)
            return null;

        ListView actualListView = (ListView) pullToRefreshView.findViewById(R.id.list_view);

        assert getActivity() != null;

        salonListItemAdapter = new SalonListItemAdapter();
        actualListView.setAdapter(salonListItemAdapter);

        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(new OnRefreshListener()
                {
                    @Override
                    public void onRefreshStarted(View view)
                    {
                        JoinedSalonsManager.getInstance().update();
                        ProfileManager.getInstance().update();
                    }
                })
                .setup(pullToRefreshView);

        // The indicator stays on until the first onUpdate calls setRefreshComplete.
        pullToRefreshView.setRefreshing(true);

        // Each registration is paired with the removal in onDestroyView.
        JoinedSalonsManager.getInstance().addUpdateLisner(updateListener = new JoinedSalonsManager.UpdateListener()
        {
            @Override
            public void onUpdate()
            {
                pullToRefreshView.setRefreshComplete();

                List<SalonInfo> salonInfos = JoinedSalonsManager.getInstance().getSalonInfos();
                // A null list leaves the adapter's previous rows in place, but the listener below
                // is still told the list is empty.
                if (salonInfos != null)
                    salonListItemAdapter.setSalonInfos(salonInfos);

                if (listener != null)
                    listener.onGotUpdate(salonInfos == null || salonInfos.size() == 0);
            }
        });
        // The listener is registered before this call, so the update it triggers reaches onUpdate.
        JoinedSalonsManager.getInstance().update();

        // A zero height and a null drawable together remove the row separators.
        actualListView.setDividerHeight(0);
        actualListView.setDivider(null);

        return pullToRefreshView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        JoinedSalonsManager.getInstance().removeUpdateListner(updateListener);
    }

    private class SalonListItemAdapter
            extends BaseAdapter
    {
        /**
         * Starts as an empty list so getCount works before the first update; setSalonInfos then
         * stores the manager's list reference itself.
         */
        private List<SalonInfo> salonInfos;

        public void setSalonInfos(List<SalonInfo> salonInfos)
        {
            this.salonInfos = salonInfos;

            notifyDataSetChanged();
        }

        public SalonListItemAdapter()
        {
            this.salonInfos = new LinkedList<SalonInfo>();
        }

        @Override
        public int getCount()
        {
            return salonInfos.size();
        }

        @Override
        public SalonInfo getItem(int position)
        {
            return salonInfos.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled, so every field below and the click listener are set again on each
            // call, replacing the previous salon's values.
            if (convertView == null)
                convertView = getActivity().getLayoutInflater().inflate(R.layout.view_salon_list_item, parent, false);

            assert convertView != null;
            final SalonInfo salonInfo = salonInfos.get(position);

            final TextView salonNameLabel = (TextView) convertView.findViewById(R.id.salon_title);
            salonNameLabel.setText(salonInfo.salonName);
            // The title's selected state follows the salon's newFlag; the layout decides how it
            // looks.
            salonNameLabel.setSelected(salonInfo.newFlag);

            RemoteImageView salonLogo = (RemoteImageView) convertView.findViewById(R.id.salon_logo);
            salonLogo.setRemoteSource(salonInfo.salonLogo.fid, salonInfo.salonLogo.fileSize);

            TextView visitCountLabel = (TextView) convertView.findViewById(R.id.visit_count_label);
            visitCountLabel.setText(CountUtils.getShowString(salonInfo.visitCount));

            convertView.findViewById(R.id.salon_frame).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DLog.operationRecord(SalonListFragment.this, "Click salon frame");

                    Intent intent = new Intent(getActivity(), SalonSessionsActivity.class);
                    intent.putExtra(SalonSessionsActivity.PARAM_SALON_ID, salonInfo.salonID);
                    intent.putExtra(SalonSessionsActivity.PARAM_SALON_NAME, salonInfo.salonName);
                    // Ownership compares the creator number with the current login number ignoring
                    // case, so "AB12" matches "ab12".
                    intent.putExtra(SalonSessionsActivity.PARAM_OWNED_SALON,
                            salonInfo.creatorDrno.equalsIgnoreCase(LoginInfoHelper.getCurrentDrNo()));

                    // Clears the mark both on screen and in the SalonInfo held by the adapter, so
                    // a redraw before the next update keeps it cleared.
                    salonNameLabel.setSelected(false);
                    salonInfo.newFlag = false;

                    startActivityForResult(intent, ACTION_OPEN_SALON);
                }
            });

            return convertView;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from the salon screen, including a cancel, refreshes the list.
        if (ACTION_OPEN_SALON == requestCode)
            JoinedSalonsManager.getInstance().update();
    }
}
