/*
 * Hosts a SalonInformationFragment taken from its layout, gives it the salon id from the
 * PARAM_SALON_ID extra, and rebuilds the action bar each time the fragment reports a loaded
 * SalonInfo. The menu depends on memberFlag. There are no items while the info is missing or the
 * user is NOT_MEMBER. A CREATOR gets an edit button that calls the fragment's putIntoEditMode.
 * Other flags get a "more" button that opens a popup whose rows come from ActionBarPopupAdapter.
 * Choosing log out asks for confirmation, shows a cancelable waiting dialog and calls
 * LogOutSalonHelper. On success the flag becomes NOT_MEMBER, which clears the menu.
 */
package com.melvavan.client.controllers;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.GetSalonInfomationTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.ConfirmDialog;
import com.melvavan.client.views.DToast;
import com.melvavan.client.views.FinishOnBackListPopupWindow;

/**
 * 沙龙信息界面
 *
 * @see com.melvavan.client.controllers.SalonInformationFragment
 */
public class SalonInformationActivity extends BaseActivity implements
        SalonInformationFragment.ParamProvider,
        SalonInformationFragment.OnRefreshSalonInfoListener {

    /**
     * The intent extra key that onCreate reads the salon id from.
     */
    public static final String PARAM_SALON_ID = "salon_id";

    private String salonID;

    /**
     * Null until the fragment's first successful load. It is the same object the fragment holds,
     * so changing memberFlag here also changes it there.
     */
    private GetSalonInfomationTask.SalonInfo salonInfo;

    private SalonInformationFragment salonInformationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before setContentView, so getSalonID already returns it when the fragment from
        // the layout asks for it.
        salonID = getIntent().getStringExtra(PARAM_SALON_ID);

        setContentView(R.layout.activity_salon_information);
        // The fragment is declared in the layout, so it can only be found after setContentView.
        salonInformationFragment = (SalonInformationFragment)
                getFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    public String getSalonID() {
        return salonID;
    }

    @Override
    public void onRefreshSalonInfo(GetSalonInfomationTask.SalonInfo salonInfo) {
        this.salonInfo = salonInfo;
        // Makes the system run onCreateOptionsMenu again, this time with the new memberFlag.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before the first load, or for a non-member, no menu is inflated at all.
        if (salonInfo == null || salonInfo.memberFlag == GetSalonInfomationTask.NOT_MEMBER) return super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.salon_information_menu, menu);

        // Both buttons are inside the action view of the single content item, not separate menu
        // items.
        View contentView = menu.findItem(R.id.content).getActionView();
        ImageView editButton = (ImageView) contentView.findViewById(R.id.edit_salon_button);
        final ImageView showMoreButton = (ImageView) contentView.findViewById(R.id.show_more_button);

        if (salonInfo.memberFlag == GetSalonInfomationTask.CREATOR) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DLog.operationRecord(SalonInformationActivity.this, "Click edit button");
                    salonInformationFragment.putIntoEditMode();
                }
            });

            // A creator sees only the edit button; the "more" popup is never offered.
            showMoreButton.setVisibility(View.GONE);

            return super.onCreateOptionsMenu(menu);
        } else {
            // Every flag other than CREATOR and NOT_MEMBER ends up here. The edit button keeps
            // whatever visibility the layout gives it.
            showMoreButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View anchorView) {
                    DLog.operationRecord(SalonInformationActivity.this, "Click more button");

                    FinishOnBackListPopupWindow listPopupWindow
                            = new FinishOnBackListPopupWindow(SalonInformationActivity.this);
                    // memberFlag is read when the button is clicked, so the popup reflects the
                    // flag at that moment.
                    listPopupWindow.setAdapter(new ActionBarPopupAdapter(
                            salonInfo.memberFlag));
                    listPopupWindow.setAnchorView(showMoreButton);
                    listPopupWindow.setContentWidth((int) getResources().getDimension(
                            R.dimen.main_popup_width));
                    // The listener keeps the popup so it can dismiss it when a row is chosen.
                    listPopupWindow.setOnItemClickListener(new ListPopupWindowClickListener(listPopupWindow));

                    listPopupWindow.show();

                    DLog.operationRecord(SalonInformationActivity.this, "List popup Window showed");
                }
            });
            return super.onCreateOptionsMenu(menu);
        }
    }

    private enum POPUP_ITEM_TYPE {
        RECOMMAND_TO_OTHERS,
        LOG_OUT,
    }

    private class ActionBarPopupAdapter extends BaseAdapter {

        /**
         * The three arrays are parallel, and row i uses element i of each one. Their order and
         * lengths must stay in step.
         */
        private POPUP_ITEM_TYPE[] POPUP_ITEM_TYPES = {
                POPUP_ITEM_TYPE.LOG_OUT
        };

        private int[] POPUP_ICON_RESOURCE = {
                R.drawable.ic_log_out
        };

        private int[] POPUP_DESC_RESOURCE = {
                R.string.log_out
        };

        private int memberFlag;

        public ActionBarPopupAdapter(int memberFlag) {
            this.memberFlag = memberFlag;
        }

        @Override
        public int getCount() {
            // With one entry, MEMBER gives 1 - 0 = 1 row (log out) and any other flag gives 1 - 1
            // = 0 rows, an empty popup.
            return POPUP_DESC_RESOURCE.length - (memberFlag == GetSalonInfomationTask.MEMBER ? 0: 1);
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = getLayoutInflater().
                        inflate(R.layout.view_action_bar_popup_item, viewGroup, false);
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.icon_view);
            imageView.setImageResource(POPUP_ICON_RESOURCE[i]);

            TextView textView = (TextView) view.findViewById(R.id.desc_view);
            textView.setText(POPUP_DESC_RESOURCE[i]);

            // The row's type is stored as its tag, so the click handler reads it from the view and
            // not from the position.
            view.setTag(POPUP_ITEM_TYPES[i]);

            return view;
        }
    }

    private class ListPopupWindowClickListener implements AdapterView.OnItemClickListener {

        private ListPopupWindow listPopupWindow;

        public ListPopupWindowClickListener(ListPopupWindow listPopupWindow) {
            this.listPopupWindow = listPopupWindow;
        }

        @Override
        public void onItemClick(AdapterView <?> adapterView, View view, int i, long l) {
            // The popup closes before the chosen action runs.
            listPopupWindow.dismiss();

            POPUP_ITEM_TYPE popupMenuItemType = (POPUP_ITEM_TYPE) view.getTag();
            switch (popupMenuItemType) {
                // Choosing this only logs the click; nothing else happens.
                case RECOMMAND_TO_OTHERS:
                    DLog.operationRecord(SalonInformationActivity.this,
                            "Click recommand to others button");
                    break;
                case LOG_OUT:
                    DLog.operationRecord(SalonInformationActivity.this,
                            "Click log out button");
                    logOutCase();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows a confirm dialog, and only the positive button starts the log out.
     */
    private void logOutCase() {
		ConfirmDialog logOutDialog = new ConfirmDialog(this);
		logOutDialog.setMessage(getString(R.string.ask_log_out_salon));

		logOutDialog.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				final WaitingDialog waitingDialog = new WaitingDialog(SalonInformationActivity.this);
				// Cancelling the waiting dialog calls LogOutSalonHelper.cancel(); it has no local
				// task to stop.
				waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						LogOutSalonHelper.cancel();
					}
				});
				waitingDialog.show();

				LogOutSalonHelper.LogOutSalonAndDo(salonID,
						new LogOutSalonHelper.LogOutSalonListener() {
							@Override
							public void onLogOut() {
								waitingDialog.dismiss();
								// Setting NOT_MEMBER and rebuilding the menu removes every action
								// bar button. The fragment sees the same flag because the object
								// is shared.
								salonInfo.memberFlag = GetSalonInfomationTask.NOT_MEMBER;
								invalidateOptionsMenu();
								DToast.showToast(SalonInformationActivity.this,
										getString(R.string.log_out_salon_success), Toast.LENGTH_LONG);
							}

							@Override
							public void onFailed() {
								// On failure, memberFlag is left as it was, so the menu stays the
								// same and the user can try again.
								waitingDialog.dismiss();
								DToast.showToast(SalonInformationActivity.this,
										getString(R.string.log_out_salon_failure), Toast.LENGTH_LONG);
							}
						});
			}
		});
		logOutDialog.setNegativeButton(null);

		logOutDialog.show();
	}
}
