/*
 * Fragment that lists a salon's bulletins with pull-to-refresh and, for the salon owner, a per-row
 * menu to edit or delete an entry. It takes the salon id and owner flag from its host activity
 * through ParamProvider, so the host must implement that interface before the fragment is
 * attached. Loading goes through GetBulletinListTask, whose result replaces the adapter's list;
 * deleting goes through DeleteBulletinTask, and on success the row is removed locally without a
 * reload. Each task is kept in a field, so a new request cancels the one running, and onDetach
 * cancels both.
 */
package com.melvavan.client.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.DeleteBulletinTask;
import com.melvavan.client.models.protocols.GetBulletinListTask;
import com.melvavan.client.models.protocols.ProtocolTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.ConfirmDialog;
import com.melvavan.client.views.DToast;
import com.melvavan.client.views.FinishOnBackListPopupWindow;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Both task fields are cleared in their callbacks, so a non-null field means a request is still
 * running.
 */
public class BulletinBoardFragment extends Fragment {

   private boolean isSalonOwner;
   private String salonID;
   private final BulletinBoardItemAdapter adapter = new BulletinBoardItemAdapter();
   private ParamProvider paramProvider;
   private ArrayAdapter<String> editButtonAdapter;
   private GetBulletinListTask getBulletinListTask;
   private DeleteBulletinTask deleteBulletinTask;
   private PullToRefreshLayout pullToRefreshLayout;

   /**
    * Must be implemented by the host activity; onAttach fails with a ClassCastException otherwise.
    */
   public interface ParamProvider {

      public String getSalonID();

      public boolean amITheOwner();
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);

      // This makes sure that the container activity has implemented
      // the callback interface. If not, it throws an exception.
      try {
         paramProvider = (ParamProvider) activity;
      } catch (ClassCastException e) {
         throw new ClassCastException(activity.toString()
                 + " must implement ParentActivity");
      }
   }

   /**
    * Cancelling here keeps late responses from reaching views and dialogs of a fragment that has
    * been detached.
    */
   @Override
   public void onDetach() {
      super.onDetach();
      if (getBulletinListTask != null) {
         getBulletinListTask.cancel();
      }
      if (deleteBulletinTask != null) {
         deleteBulletinTask.cancel();
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Read here rather than in onAttach; the host activity has read its intent extras by the
      // time the fragment's view is created.
      salonID = paramProvider.getSalonID();
      isSalonOwner = paramProvider.amITheOwner();
      // Entry order matters: the popup click handler treats index 0 as edit and index 1 as delete.
      editButtonAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_bulletin_drop_down,
              new String[]{getString(R.string.title_activity_edit_bulletin),
                      getString(R.string.delete_logo)});

      pullToRefreshLayout = (PullToRefreshLayout) inflater.inflate(R.layout.fragment_pulltorefresh_list, container, false);
      // Now setup the PullToRefreshLayout
      ActionBarPullToRefresh.from(getActivity())
              // Mark All Children as pullable
              .allChildrenArePullable()
                      // Set a OnRefreshListener
              .listener(new OnRefreshListener() {
                 @Override
                 public void onRefreshStarted(View view) {
                    updateBulletinBoard();
                 }
              })
                      // Finally commit the setup to our PullToRefreshLayout
              .setup(pullToRefreshLayout);

      // The refresh indicator is turned on before the first load, and both load callbacks turn it
      // off again.
      pullToRefreshLayout.setRefreshing(true);
      ListView actualListView = (ListView) pullToRefreshLayout.findViewById(R.id.list_view);
      actualListView.setAdapter(adapter);
      updateBulletinBoard();
      return pullToRefreshLayout;
   }

   /**
    * Cancels any list request still running before starting a new one, so only the latest response
    * updates the adapter.
    */
   public void updateBulletinBoard() {
      if (getBulletinListTask != null) {
         getBulletinListTask.cancel();
      }
      getBulletinListTask = new GetBulletinListTask();
      getBulletinListTask.execute(salonID, new GetBulletinListTask.ResponseHandler() {
         @Override
         public void onSuccess(List<GetBulletinListTask.BulletinInfo> bulletinInfos) {
            getBulletinListTask = null;
            // The returned list becomes the adapter's backing list; later edits and deletions
            // change it directly.
            adapter.setBulletinInfoList(bulletinInfos);
            pullToRefreshLayout.setRefreshComplete();
         }

         @Override
         public void onFailure() {
            getBulletinListTask = null;
            DToast.showToast(getActivity(), getString(R.string.get_bulletins_fail), Toast.LENGTH_LONG);
            pullToRefreshLayout.setRefreshComplete();
         }
      });
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Any RESULT_FIRST_USER result, such as from the edit screen started with the row position
      // as request code, reloads the whole list.
      if (resultCode == Activity.RESULT_FIRST_USER) {
         updateBulletinBoard();
      }
   }

   private class BulletinBoardItemAdapter extends BaseAdapter {
      /**
       * Starts empty, so the list shows no rows until the first load succeeds.
       */
      private List<GetBulletinListTask.BulletinInfo> bulletinInfoList = new LinkedList<GetBulletinListTask.BulletinInfo>();

      public void setBulletinInfoList(List<GetBulletinListTask.BulletinInfo> bulletinInfoList) {
         this.bulletinInfoList = bulletinInfoList;
         notifyDataSetChanged();
      }

      /**
       * A null title or content keeps the stored value; the list is redrawn only if at least one
       * of them was given.
       */
      public void setBulletinInfoAt(int position, String title, String content) {
         GetBulletinListTask.BulletinInfo bulletinInfo = bulletinInfoList.get(position);

         if (title != null) {
            bulletinInfo.bulletinBoardTitle = title;
         }
         if (content != null) {
            bulletinInfo.bulletinBoardContent = content;
         }

         if (title != null || content != null) {
            notifyDataSetInvalidated();
         }
      }

      @Override
      public int getCount() {
         return bulletinInfoList.size();
      }


      @Override
      public GetBulletinListTask.BulletinInfo getItem(int position) {
         return bulletinInfoList.get(position);
      }

      @Override
      public long getItemId(int position) {
         return 0;
      }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
         // Rows are reused by the ListView; a new row view is inflated only when none is offered
         // for reuse.
         if (convertView == null) {
            convertView = getActivity().getLayoutInflater()
                    .inflate(R.layout.view_bulletin_board_item, parent, false);
         }

         assert convertView != null;

         final GetBulletinListTask.BulletinInfo bulletinInfo = bulletinInfoList.get(position);
         ((TextView) convertView.findViewById(R.id.bulletin_title_text_view)).setText(bulletinInfo.bulletinBoardTitle);

         // updateTime is in seconds; multiplying by 1000L gives milliseconds as a long, so
         // 1,400,000,000 becomes 1,400,000,000,000 without int overflow.
         Date date = new Date(bulletinInfo.updateTime * 1000L);
         SimpleDateFormat formater = new SimpleDateFormat(getString(R.string.date_format));
         String formatDate = formater.format(date);

         String dateAndContent = formatDate + " " + bulletinInfo.bulletinBoardContent;
         SpannableString spannableString = new SpannableString(dateAndContent);
         // Only the date prefix is colored: if the formatted date is 10 characters, characters 0
         // to 9 get the color and the space and content keep the default.
         spannableString.setSpan(new ForegroundColorSpan(Color.rgb(87, 104, 174)), 0, formatDate.length(), 0);
         ((TextView) convertView.findViewById(R.id.bulletin_content_text_view)).setText(spannableString);
         final View moreButton = convertView.findViewById(R.id.show_bulletin_edit_button);
         // Non-owners never see the row menu; owners get a click listener that captures this row's
         // position and bulletin.
         if (!isSalonOwner) {
            moreButton.setVisibility(View.GONE);
         } else {
            moreButton.setOnClickListener(new View.OnClickListener() {

               @Override
               public void onClick(View v) {
                  DLog.operationRecord(BulletinBoardFragment.this, "Click more button");
                  // The popup is passed no content of its own; the two entries come from the
                  // shared editButtonAdapter.
                  final FinishOnBackListPopupWindow listPopupWindow = new FinishOnBackListPopupWindow(getActivity());
                  listPopupWindow.setAdapter(editButtonAdapter);
                  listPopupWindow.setAnchorView(v.findViewById(R.id.show_bulletin_edit_button));
                  listPopupWindow.setContentWidth((int) getResources().getDimension(R.dimen.button_item_width));
                  listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                     @Override
                     public void onItemClick(AdapterView<?> parent, View view,
                                             int itemPosition, long id) {
                        // The popup is closed before either action starts, so it does not stay
                        // open behind the next screen or dialog.
                        listPopupWindow.dismiss();
                        switch (itemPosition) {
                           case 0: {
                              DLog.operationRecord(BulletinBoardFragment.this, "Click edit button at [" + position + "]");

                              Intent intent = new Intent(getActivity(), EditBulletinActivity.class);
                              intent.putExtra("salon_id", salonID);
                              intent.putExtra("board_id", bulletinInfo.bid);
                              intent.putExtra("bulletin_title", bulletinInfo.bulletinBoardTitle);
                              intent.putExtra("bulletin_content", bulletinInfo.bulletinBoardContent);
                              // The row position is used as the request code; onActivityResult
                              // reloads the list whatever its value.
                              startActivityForResult(intent, position);
                           }
                           break;

                           case 1: {
                              DLog.operationRecord(BulletinBoardFragment.this, "Click delete button at [" + position + "]");

                              // The waiting dialog is shown before the confirmation, and its
                              // cancel listener stops any delete still running.
                              final WaitingDialog waitingDialog = new WaitingDialog(getActivity());
                              waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {
                                    if (deleteBulletinTask != null) {
                                       deleteBulletinTask.cancel();
                                       deleteBulletinTask = null;
                                    }
                                 }
                              });
                              waitingDialog.show();

                              final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                              confirmDialog.setMessage(getString(R.string.ask_delete_bulletin));
                              confirmDialog.setPositiveButton(new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                    // A delete that is still running is cancelled before a new one
                                    // starts, so only the latest request can change the list.
                                    if (deleteBulletinTask != null) {
                                       deleteBulletinTask.cancel();
                                    }

                                    deleteBulletinTask = new DeleteBulletinTask();
                                    deleteBulletinTask.execute(bulletinInfo.bid, salonID, new ProtocolTask.ResponseHandler() {
                                       @Override
                                       public void onSuccess() {
                                          deleteBulletinTask = null;
                                          // Removes by the position captured when the row was
                                          // bound, then redraws the list without a server reload.
                                          bulletinInfoList.remove(position);
                                          BulletinBoardItemAdapter.this.notifyDataSetChanged();
                                          waitingDialog.dismiss();
                                       }

                                       @Override
                                       public void onFailure() {
                                          deleteBulletinTask = null;
                                          DToast.showToast(getActivity(), getString(R.string.error_other_reason), Toast.LENGTH_LONG);
                                          waitingDialog.dismiss();
                                       }
                                    });
                                 }
                              });
                              confirmDialog.setNegativeButton(new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                    // Declining cancels, rather than dismisses, the waiting dialog
                                    // so its cancel listener runs and clears any running delete.
                                    waitingDialog.cancel();
                                 }
                              });
                              confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {
                                    // Closing the confirmation without a button is handled the
                                    // same way as declining.
                                    waitingDialog.cancel();
                                 }
                              });
                              confirmDialog.show();
                           }
                           break;
                        }

                     }
                  });
                  listPopupWindow.show();
               }
            });
         }
         return convertView;
      }
   }
}
