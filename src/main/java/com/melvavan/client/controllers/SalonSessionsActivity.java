/*
 * Shows one salon's sessions by hosting SalonSessionsFragment and runs its custom action bar. The
 * salon id, name and ownership come from the launching intent; the activity hands id and ownership
 * to the fragment, and the fragment reports the latest bulletin version and the salon's tags back.
 * onCreateOptionsMenu builds a bulletin reminder, a create-session button, a tag filter spinner
 * and a menu of salon actions. The reminder appears only when the stored local version is behind
 * the latest reported one. Version changes and resumes call invalidateOptionsMenu, so the whole
 * action view is rebuilt from the current fields.
 */
package com.melvavan.client.controllers;

import android.content.Intent;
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
import com.melvavan.client.models.protocols.GetTagListTask.TagInfo;
import com.melvavan.client.models.protocols.LoginInfoHelper;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.DToast;
import com.melvavan.client.views.FinishOnBackListPopupWindow;

import java.util.List;

public class SalonSessionsActivity
        extends BaseActivity
        implements SalonSessionsFragment.ParamProvider,
        SalonSessionsFragment.OnGetBulletinVersionListener,
        SalonSessionsFragment.OnTagUpdateListener
{
    /**
     * Extra keys shared with SalonListFragment and passed on to the screens opened here;
     * RecommendSalonActivity receives the salon id under PARAM_SALON_ID as an int, not as a
     * String.
     */
    public static final String PARAM_SALON_ID = "salon_id";
    public static final String PARAM_SALON_NAME = "salon_name";
    public static final String PARAM_OWNED_SALON = "owned_salon";

    /**
     * Declared in the same order as POPUP_ITEM_TYPES and the popup adapter's icon and text arrays,
     * so one index selects matching entries.
     */
    private enum POPUP_ITEM_TYPE
    {
        SALON_INFORMATION,
        RECOMMEND_SALON,
        BULLETIN_BOARD,
        TAG_MANAGEMENT
    };

    private String salonID;
    private boolean ownedSalon;
    private SalonSessionsFragment salonSessionsFragment;
    private TagFilterAdapter tagFilterAdapter = new TagFilterAdapter();
    /**
     * Position in tagFilterAdapter, where 0 is all tags; it outlives menu rebuilds, so the spinner
     * label can be restored.
     */
    private int currentTagIndex = 0;
    /**
     * Highest bulletin version the fragment has reported; onGetBulletinVersion only ever raises
     * it.
     */
    private int lastBulletinVersion;
    /**
     * Reread from LocalBulletinVersionHelper on every resume and compared with lastBulletinVersion
     * when the menu is built.
     */
    private int localBulletinVersion;

    /**
     * Maps popup positions to actions; getView tags each row with its entry, and
     * ListPopupWindowClickListener switches on that tag.
     */
    private POPUP_ITEM_TYPE[] POPUP_ITEM_TYPES = { POPUP_ITEM_TYPE.SALON_INFORMATION,
            POPUP_ITEM_TYPE.RECOMMEND_SALON,
            POPUP_ITEM_TYPE.BULLETIN_BOARD,
            POPUP_ITEM_TYPE.TAG_MANAGEMENT
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.salonID = getIntent().getStringExtra(PARAM_SALON_ID);
        // If the extra is absent, the user is treated as not the owner.
        this.ownedSalon = getIntent().getBooleanExtra(PARAM_OWNED_SALON, false);

        setContentView(R.layout.activity_salon_sessions);
        // The fragment is declared in the layout, so it exists once setContentView returns; the
        // tag filter pushes its choices into it.
        salonSessionsFragment = (SalonSessionsFragment) getFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        localBulletinVersion = LocalBulletinVersionHelper.getLocalVersion(salonID);

        // Rebuilds the action view so the reminder's visibility uses the freshly read local
        // version.
        invalidateOptionsMenu();
    }

    @Override
    public String getSalonID()
    {
        return salonID;
    }

    @Override
    public boolean amITheOwner()
    {
        return ownedSalon;
    }

    @Override
    public void onGetBulletinVersion(int latestBulletinVersion)
    {
        // Keeps the maximum: reports of 3 then 2 leave 3. The menu is invalidated either way.
        if (lastBulletinVersion < latestBulletinVersion)
            lastBulletinVersion = latestBulletinVersion;

        invalidateOptionsMenu();
    }

    @Override
    public void onTagUpdate(List<TagInfo> tagInfos)
    {
        // Stored before the bounds check, so getCount below already counts the new list plus the
        // two fixed rows.
        tagFilterAdapter.setTagInfos(tagInfos);
        // A kept index past the shorter list falls back to all tags, label and filter alike.
        if (currentTagIndex >= tagFilterAdapter.getCount())
        {
            currentTagIndex = 0;
            salonSessionsFragment.setFilterTagID(SalonSessionsFragment.FILTER_TAG_ALL);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.salon_session_list_menu, menu);

        final View container = menu.findItem(R.id.content).getActionView();
        ImageView bulletinRemindButton = (ImageView) container.findViewById(R.id.bulletin_remind_button);
        // For example, a local version of 4 and a latest of 5 show the reminder; 5 and 5 hide it.
        bulletinRemindButton.setVisibility(localBulletinVersion < lastBulletinVersion ? View.VISIBLE : View.GONE);
        bulletinRemindButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DLog.operationRecord(SalonSessionsActivity.this, "Click bulletin remind button");

                Intent intent = new Intent(SalonSessionsActivity.this, BulletinBoardActivity.class);
                intent.putExtra(PARAM_SALON_ID, salonID);
                // The bulletin board receives ownership under the literal key "is_salon_owner",
                // not PARAM_OWNED_SALON.
                intent.putExtra("is_salon_owner", ownedSalon);
                startActivity(intent);
            }
        });

        container.findViewById(R.id.create_session_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DLog.operationRecord(SalonSessionsActivity.this, "Click create session button");

                // A user who is not logged in is asked to log in instead of opening the session
                // editor.
                if (LoginInfoHelper.isLogined())
                {
                    Intent intent = new Intent(SalonSessionsActivity.this, CreateSessionActivity.class);
                    intent.putExtra(PARAM_SALON_ID, salonID);
                    intent.putExtra(PARAM_OWNED_SALON, ownedSalon);
                    startActivity(intent);
                }
                else
                    LoginHelper.confirmToLogin(SalonSessionsActivity.this);
            }
        });

        final View spinner = container.findViewById(R.id.tag_filter_spinner);
        TextView titleLabel = (TextView) spinner.findViewById(R.id.salon_title);
        titleLabel.setText(getIntent().getStringExtra(PARAM_SALON_NAME));
        final TextView tagLabel = (TextView) spinner.findViewById(R.id.tag_label);
        // The label is rebuilt with the action view, so it is restored from currentTagIndex.
        tagLabel.setText((String) tagFilterAdapter.getItem(currentTagIndex));
        spinner.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DLog.operationRecord(SalonSessionsActivity.this, "Click tag spinner");

                // A new popup on each tap, but it shares tagFilterAdapter, so tag updates that
                // arrived earlier show in it.
                final FinishOnBackListPopupWindow listPopupWindow = new FinishOnBackListPopupWindow(
                        SalonSessionsActivity.this);
                listPopupWindow.setAdapter(tagFilterAdapter);
                listPopupWindow.setAnchorView(spinner);
                // Half the width of the activity's content view; for example, 1080 pixels gives a
                // 540-pixel popup.
                listPopupWindow.setContentWidth(findViewById(android.R.id.content).getWidth() / 2);
                listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        DLog.operationRecord(SalonSessionsActivity.this, "Click tag [" + position + "]");

                        listPopupWindow.dismiss();
                        currentTagIndex = position;
                        tagLabel.setText((String) tagFilterAdapter.getItem(position));
                        // Positions 0 and 1 give the fixed filter constants and later positions
                        // give the tag's own id, narrowed from long to int.
                        salonSessionsFragment.setFilterTagID((int) tagFilterAdapter.getItemId(position));
                    }
                });
                listPopupWindow.show();
            }
        });

        final ImageView moreButton = (ImageView) container.findViewById(R.id.show_more_button);
        moreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DLog.operationRecord(SalonSessionsActivity.this, "Click more button");

                final FinishOnBackListPopupWindow listPopupWindow = new FinishOnBackListPopupWindow(
                        SalonSessionsActivity.this);
                listPopupWindow.setAdapter(new ActionBarPopupAdapter());
                listPopupWindow.setAnchorView(moreButton);
                listPopupWindow.setContentWidth((int) getResources().getDimension(R.dimen.main_popup_width));
                listPopupWindow.setOnItemClickListener(new ListPopupWindowClickListener(listPopupWindow));
                listPopupWindow.show();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private class ActionBarPopupAdapter
            extends BaseAdapter
    {
        private int[] POPUP_ICON_RESOURCE = { R.drawable.ic_salon_information,
                R.drawable.ic_recommend,
                R.drawable.ic_open_bulletin_board,
                R.drawable.ic_tag_management
        };
        private int[] POPUP_DESC_RESOURCE = { R.string.salon_info,
                R.string.recommend_salon,
                R.string.bulletin_board,
                R.string.tag_management
        };

        // The last item (tag management) is only shown to the salon owner
        @Override
        public int getCount()
        {
            // With four entries, an owner sees 4 rows and anyone else sees 4 - 1 = 3, so index 3
            // is never built for non-owners.
            return POPUP_DESC_RESOURCE.length - (ownedSalon ? 0 : 1);
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.view_action_bar_popup_item, parent, false);

            ImageView imageView = (ImageView) convertView.findViewById(R.id.icon_view);
            imageView.setImageResource(POPUP_ICON_RESOURCE[position]);
            ((TextView) convertView.findViewById(R.id.desc_view)).setText(POPUP_DESC_RESOURCE[position]);

            // The tag carries the action to ListPopupWindowClickListener, which reads it from the
            // clicked view rather than from the position.
            convertView.setTag(POPUP_ITEM_TYPES[position]);

            return convertView;
        }
    }

    private class ListPopupWindowClickListener
            implements AdapterView.OnItemClickListener
    {
        private ListPopupWindow listPopupWindow;

        public ListPopupWindowClickListener(ListPopupWindow listPopupWindow)
        {
            this.listPopupWindow = listPopupWindow;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The popup is dismissed before any branch runs, including the recommend branch, which
            // may start another screen only later.
            listPopupWindow.dismiss();

            switch ((POPUP_ITEM_TYPE) view.getTag())
            {
            case BULLETIN_BOARD:
                DLog.operationRecord(SalonSessionsActivity.this, "Click bulletin board");
                Intent intent = new Intent(SalonSessionsActivity.this, BulletinBoardActivity.class);
                intent.putExtra(PARAM_SALON_ID, salonID);
                intent.putExtra("is_salon_owner", ownedSalon);
                startActivity(intent);
                break;

            case TAG_MANAGEMENT:
                DLog.operationRecord(SalonSessionsActivity.this, "Click tag management");
                Intent tagsManagementIntent = new Intent(SalonSessionsActivity.this, TagsManagementActivity.class);
                tagsManagementIntent.putExtra(PARAM_SALON_ID, salonID);
                startActivity(tagsManagementIntent);
                break;

            case RECOMMEND_SALON:
                DLog.operationRecord(SalonSessionsActivity.this, "Click recommend salon");
                attempToRecommendSalon();
                break;

            case SALON_INFORMATION:
                DLog.operationRecord(SalonSessionsActivity.this, "Click salon information");
                Intent salonInformationIntent = new Intent(SalonSessionsActivity.this, SalonInformationActivity.class);
                salonInformationIntent.putExtra(PARAM_SALON_ID, salonID);
                startActivity(salonInformationIntent);
                break;

            default:
                break;
            }
        }
    }

    private void attempToRecommendSalon()
    {
        if (LoginInfoHelper.isLogined())
        {
            // Recommending needs membership: joinSalonAndDo reports back through onJoined, which
            // opens the recommend screen, or onFailed, which shows a toast.
            JoinSalonHelper.joinSalonAndDo(String.valueOf(salonID),
                    new JoinSalonHelper.JoinedSalonListener()
                    {
                        @Override
                        public void onJoined()
                        {
                            Intent intent = new Intent(SalonSessionsActivity.this,
                                    RecommendSalonActivity.class);
                            // salonID is kept as a String, so it is parsed here because this
                            // screen receives the id as an int.
                            intent.putExtra(PARAM_SALON_ID, Integer.parseInt(salonID));
                            intent.putExtra(PARAM_SALON_NAME,
                                    getIntent().getStringExtra(PARAM_SALON_NAME));
                            startActivity(intent);
                        }

                        @Override
                        public void onFailed()
                        {
                            DToast.showToast(SalonSessionsActivity.this,
                                    R.string.error_other_reason, Toast.LENGTH_LONG);
                        }
                    });
        }
        else
        {
            // A user who is not logged in gets the login prompt and nothing is joined.
            LoginHelper.confirmToLogin(SalonSessionsActivity.this);
        }
    }

    // Positions 0 and 1 are the fixed "all tags" and "unclassified" entries
    private class TagFilterAdapter
            extends BaseAdapter
    {
        /**
         * Null until the first onTagUpdate; until then getCount reports only the two fixed rows,
         * so the tag branches are never reached.
         */
        private List<TagInfo> tagInfos;

        public void setTagInfos(List<TagInfo> tagInfos)
        {
            this.tagInfos = tagInfos;

            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            // For example, 3 tags give 5 rows: all, unclassified, then the tags at positions 2 to
            // 4.
            return tagInfos == null ? 2 : tagInfos.size() + 2;
        }

        @Override
        public Object getItem(int position)
        {
            String title;

            switch (position)
            {
            case 0:
                title = getString(R.string.all_tags);
                break;

            case 1:
                title = getString(R.string.unclassified);
                break;

            default:
                // Tag positions are shifted by the two fixed rows, so position 2 reads tagInfos
                // index 0.
                title = tagInfos.get(position - 2).tagTitle;
                break;
            }

            return title;
        }

        @Override
        public long getItemId(int position)
        {
            long itemId;

            switch (position)
            {
            case 0:
                itemId = SalonSessionsFragment.FILTER_TAG_ALL;
                break;

            case 1:
                itemId = SalonSessionsFragment.FILTER_TAG_UNCLASIFIED;
                break;

            default:
                // Uses the same shift by two as getItem, so a row's title and id come from the
                // same TagInfo.
                itemId = tagInfos.get(position - 2).tagID;
                break;
            }

            return itemId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.view_tag_filter_list_item, parent, false);

            TextView titleLabel = (TextView) convertView.findViewById(R.id.tag_title_label);
            TextView sessionCountLabel = (TextView) convertView.findViewById(R.id.session_count_label);
            View lockView = convertView.findViewById(R.id.lock_view);

            switch (position)
            {
            case 0:
                titleLabel.setText(R.string.all_tags);

                // INVISIBLE rather than GONE keeps the space these views take, so fixed rows keep
                // the same layout as tag rows.
                sessionCountLabel.setVisibility(View.INVISIBLE);
                lockView.setVisibility(View.INVISIBLE);
                break;

            case 1:
                titleLabel.setText(R.string.unclassified);

                sessionCountLabel.setVisibility(View.INVISIBLE);
                lockView.setVisibility(View.INVISIBLE);
                break;

            default:
                TagInfo tagInfo = tagInfos.get(position - 2);

                titleLabel.setText(tagInfo.tagTitle);

                // Concatenating with an empty string turns the int count into text.
                sessionCountLabel.setText("" + tagInfo.sessionCount);
                sessionCountLabel.setVisibility(View.VISIBLE);
                // The lock icon appears only for tags marked as locked; unlocked tags keep its
                // space blank.
                lockView.setVisibility(tagInfo.isLocked ? View.VISIBLE : View.INVISIBLE);
                break;
            }

            return convertView;
        }
    }
}
