/*
 * Shows one salon's details and member list for the id that the host's ParamProvider supplies.
 * update() starts GetSalonInfomationTask and GetSalonMemberListTask independently, cancelling any
 * previous one still pending. It runs once when the view is built and again on each
 * pull-to-refresh. The layout stays invisible until the info request succeeds. Each loaded
 * SalonInfo is then handed to the host through OnRefreshSalonInfoListener. putIntoEditMode opens
 * EditSalonInformationActivity, and onActivityResult copies a changed description or logo back
 * into both salonInfo and the views. The host must implement both interfaces.
 */
package com.melvavan.client.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.GetSalonInfomationTask;
import com.melvavan.client.models.protocols.GetSalonMemberListTask;
import com.melvavan.client.models.protocols.RemoteFileInfo;
import com.melvavan.client.views.DToast;
import com.melvavan.client.views.RemoteImageView;

import java.util.LinkedList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * 沙龙信息界面
 */
public class SalonInformationFragment extends Fragment {

    /**
     * Read once in each onCreateView to get the salon to load.
     */
    public interface ParamProvider {
        String getSalonID();
    }

    /**
     * Receives the fragment's own salonInfo object, not a copy, after each successful info load.
     */
    public interface OnRefreshSalonInfoListener {
        void onRefreshSalonInfo(GetSalonInfomationTask.SalonInfo salonInfo);
    }

    private String salonID;

    /**
     * Null until the first info response arrives; putIntoEditMode and onActivityResult both read
     * it.
     */
    private GetSalonInfomationTask.SalonInfo salonInfo;

    private ParamProvider paramProvider;
    private OnRefreshSalonInfoListener onRefreshSalonInfoListener;

    /**
     * Each field is non-null only while its request is pending, because both callbacks reset it.
     * So onDetach and update() only cancel work still in flight.
     */
    private GetSalonInfomationTask getSalonInfomationTask;
    private GetSalonMemberListTask getSalonMemberListTask;

    /** 沙龙Logo */
    private RemoteImageView salonLogoView;

    /** 沙龙标题 */
    private TextView salonTitleView;

    /** 沙龙创建人姓名 */
    private TextView salonCreatorNameView;

    /** 沙龙简介 */
    private TextView salonDescriptionView;

    /** 沙龙成员数量 */
    private TextView memberCountView;

    /** 沙龙成员名单 */
    private ListView memberListView;

    private PullToRefreshLayout pullToRefreshLayout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            paramProvider = (ParamProvider) activity;
            // Both casts are in one try block, so a host missing either interface fails at attach
            // time.
            onRefreshSalonInfoListener = (OnRefreshSalonInfoListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ParentActivity OnRefreshSalonInfoListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cancels any request still pending when the fragment leaves its activity.
        if (getSalonInfomationTask != null) getSalonInfomationTask.cancel();
        if (getSalonMemberListTask != null) getSalonMemberListTask.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        salonID = paramProvider.getSalonID();

        pullToRefreshLayout = (PullToRefreshLayout) inflater.inflate(
                R.layout.fragment_salon_information, container, false);
        // Kept invisible and shown with the refresh indicator until the first info response, so
        // empty fields are never shown.
        pullToRefreshLayout.setVisibility(View.INVISIBLE);

        // allChildrenArePullable lets a pull on any child start update().
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        update();
                    }
                })
                .setup(pullToRefreshLayout);

        // Turns the indicator on for the first load. Only the info onSuccess turns it off; on
        // failure the activity finishes instead.
        pullToRefreshLayout.setRefreshing(true);

        salonLogoView = (RemoteImageView) pullToRefreshLayout.findViewById(R.id.salon_logo);

        salonTitleView = (TextView) pullToRefreshLayout.findViewById(R.id.salon_title);
        salonCreatorNameView = (TextView) pullToRefreshLayout.findViewById(R.id.salon_creator_name);

        salonDescriptionView = (TextView) pullToRefreshLayout.findViewById(R.id.salon_description);
        // Lets a description longer than the view scroll inside the TextView.
        salonDescriptionView.setMovementMethod(ScrollingMovementMethod.getInstance());

        memberCountView = (TextView) pullToRefreshLayout.findViewById(R.id.member_count);
        memberListView = (ListView) pullToRefreshLayout.findViewById(R.id.member_list);

        update();

        return pullToRefreshLayout;
    }

    private void update() {
        // 请求沙龙信息
        if (getSalonInfomationTask != null) getSalonInfomationTask.cancel();
        // A new task is made for each call, and the field points to it until one of its callbacks
        // clears it.
        getSalonInfomationTask = new GetSalonInfomationTask();
        getSalonInfomationTask.execute(salonID,
                new GetSalonInfomationTask.ResponseHandler()
                {
                    @Override
                    public void onSuccess(GetSalonInfomationTask.SalonInfo info) {
                        getSalonInfomationTask = null;

                        salonInfo = info;

                        getActivity().setTitle(salonInfo.salonName);

                        // Salon Logo
                        salonLogoView.setRemoteSource(salonInfo.salonLogo.fid, salonInfo.salonLogo.fileSize);

                        // 沙龙标题
                        salonTitleView.setText(salonInfo.salonName);

                        // 创建人姓名
                        salonCreatorNameView.setText(salonInfo.creatorName);

                        // 沙龙简介
                        salonDescriptionView.setText(salonInfo.salonDesc);

                        // The count is shown in parentheses; for example, 12 members gives "(12)".
                        memberCountView.setText("(" + salonInfo.memberCount + ")");

                        pullToRefreshLayout.setRefreshComplete();

                        // The view becomes visible only on success, so a first load that fails
                        // never shows the layout.
                        pullToRefreshLayout.setVisibility(View.VISIBLE);

                        // The host keeps this object and may later change its memberFlag, for
                        // example after a log out.
                        onRefreshSalonInfoListener.onRefreshSalonInfo(salonInfo);
                    }

                    @Override
                    public void onFailure() {
                        getSalonInfomationTask = null;
                        DToast.showToast(getActivity(),
                                getResources().getString(R.string.error_other_reason),
                                Toast.LENGTH_LONG);
                        // A failed info request ends the activity, while a failed member list
                        // request only shows a toast.
                        getActivity().finish();
                    }
                }
        );

        // 请求沙龙成员名单
        if (getSalonMemberListTask != null) getSalonMemberListTask.cancel();
        getSalonMemberListTask = new GetSalonMemberListTask();
        getSalonMemberListTask.execute(salonID,
                new GetSalonMemberListTask.ResponseHandler()
                {
                    @Override
                    public void onSuccess(List<GetSalonMemberListTask.MemberInfo> salonMemberList) {
                        getSalonMemberListTask = null;

                        // Each success builds a new adapter, which replaces the whole previous
                        // list instead of merging into it.
                        SalonMemberListAdapter adapter = new SalonMemberListAdapter();
                        adapter.setSalonMemberList(salonMemberList);
                        memberListView.setAdapter(adapter);
                    }

                    @Override
                    public void onFailure() {
                        getSalonMemberListTask = null;

                        DToast.showToast(getActivity(),
                                getResources().getString(R.string.error_get_salon_member_list_fail),
                                Toast.LENGTH_LONG);
                    }
                }
        );
    }

    public void putIntoEditMode() {
        Intent intent = new Intent(getActivity(), EditSalonInformationActivity.class);
        // The edit button only appears after a load reports CREATOR, so salonInfo is already set
        // when this is called from that button.
        intent.putExtra("salon_id", salonID);
        intent.putExtra("salon_information", salonInfo);
        // Request code 0. onActivityResult does not check the request code or the result code,
        // only whether data is null.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without result data, nothing changes and no toast is shown.
        if (data == null) return;

        // Each extra is optional and applied on its own. A result with only a logo leaves the
        // description unchanged.
        String newSalonDesc = data.getStringExtra("salon_description");
        if (newSalonDesc != null) {
            salonInfo.salonDesc = newSalonDesc;
            salonDescriptionView.setText(newSalonDesc);
        }

        RemoteFileInfo newSalonLogo = (RemoteFileInfo) data.getSerializableExtra(
                "salon_logo");
        if (newSalonLogo != null) {
            salonInfo.salonLogo = newSalonLogo;
            salonLogoView.setRemoteSource(newSalonLogo.fid, newSalonLogo.fileSize);
        }

        // The success toast appears whenever data is non-null, even if neither extra was present.
        DToast.showToast(getActivity(), getString(R.string.salon_info_update_success),
                Toast.LENGTH_LONG);
    }

    private class SalonMemberListAdapter extends BaseAdapter {

        /**
         * Starts as an empty list, so getCount returns 0 before any load. The setter replaces the
         * reference instead of copying the list.
         */
        List<GetSalonMemberListTask.MemberInfo> memberList;

        {
            memberList = new LinkedList <>();
        }

        public void setSalonMemberList(
                List<GetSalonMemberListTask.MemberInfo> memberList) {
            this.memberList = memberList;
        }

        @Override
        public int getCount() {
            return memberList.size();
        }

        @Override
        public GetSalonMemberListTask.MemberInfo getItem(int pos) {
            return memberList.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(
                        R.layout.view_salon_member_list_item, parent, false);
            }

            // This is a Java assert, so it only runs when assertions are enabled.
            assert view != null;

            GetSalonMemberListTask.MemberInfo item = memberList.get(pos);

            RemoteImageView avata = (RemoteImageView) view.findViewById(R.id.member_avata);
            TextView name = (TextView) view.findViewById(R.id.member_name);
            TextView department = (TextView) view.findViewById(R.id.member_department);
            TextView hospital = (TextView) view.findViewById(R.id.member_hospital);

            avata.setRemoteSource(item.avataFid, item.avataSize);

            name.setText(item.name);

            // departmentId counts from 1, so id 3 reads index 2. Math.max keeps an id of 0 or
            // below at index 0.
            department.setText(getResources().
                    getStringArray(R.array.specialalities)[Math.max(0, item.departmentId - 1)]);

            hospital.setText(item.hospital);

            return view;
        }
    }
}
