/*
 * Screen that shows one salon's bulletin board in a fragment. It reads the salon id and an owner
 * flag from the launching intent and hands them to the fragment through the ParamProvider methods.
 * The create-bulletin menu item is shown only to the owner, and a RESULT_FIRST_USER result from
 * the create screen makes the fragment reload its list.
 */
package com.melvavan.client.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.melvavan.client.R;
import com.melvavan.client.utils.DLog;

public class BulletinBoardActivity extends BaseActivity implements BulletinBoardFragment.ParamProvider {

   public static final String PARAM_SALON_ID = "salon_id";
   public static final String PARAM_IS_SALON_OWNER = "is_salon_owner";

   private BulletinBoardFragment bulletinBoardFragment;
   private boolean isSalonOwner;
   private String salonID;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Read before setContentView, because inflating the layout creates the fragment, which asks
      // this activity for these values when it builds its view.
      salonID = getIntent().getStringExtra(PARAM_SALON_ID);
      // Missing extra defaults to false, which hides the owner-only create item and edit buttons.
      isSalonOwner = getIntent().getBooleanExtra(PARAM_IS_SALON_OWNER, false);

      setContentView(R.layout.activity_bulletin_board);

      bulletinBoardFragment = (BulletinBoardFragment) getFragmentManager().findFragmentById(R.id.fragment);
   }

   @Override
   public String getSalonID() {
      return salonID;
   }

   @Override
   public boolean amITheOwner() {
      return isSalonOwner;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.bulletin_board, menu);

      menu.findItem(R.id.create_bulletin).setVisible(isSalonOwner);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.create_bulletin: {
            DLog.operationRecord(this, "Click create bulletin button");
            Intent intent = new Intent(this, CreateBulletinActivity.class);
            // The literal key has the same value as PARAM_SALON_ID.
            intent.putExtra("salon_id", salonID);

            startActivityForResult(intent, 0);
            break;
         }
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only RESULT_FIRST_USER triggers a reload, whatever the request code.
      if (resultCode == RESULT_FIRST_USER) {
         bulletinBoardFragment.updateBulletinBoard();
      }
   }
}
