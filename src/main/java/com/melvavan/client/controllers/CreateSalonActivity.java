/*
 * Builds a salon-creation form with a name, a description and an optional logo, and sends them
 * with CreateSalonTask when the action bar's done button is pressed. Tapping the logo offers a
 * camera shot or a gallery pick; either result goes to ImageCropActivity, and the cropped file's
 * path becomes the logo. The form text, the logo path and the pending camera file are kept in the
 * instance state so they survive recreation while the camera or gallery is in front. After
 * creation the new salon opens in SalonSessionsActivity, and when that returns this activity
 * finishes with RESULT_SALON_CREATED.
 */
package com.melvavan.client.controllers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.PathManager;
import com.melvavan.client.models.protocols.CreateSalonTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.utils.FileUtils;
import com.melvavan.client.views.DToast;
import com.melvavan.client.views.ItemListDialog;

import java.io.File;

public class CreateSalonActivity extends BaseActivity {

	private EditText salonNameEditText;
	private EditText salonDescEditText;
	private ImageButton salonLogoView;

	/**
	 * Request codes that onActivityResult tells apart; each step of the logo flow and the opened
	 * salon uses its own.
	 */
	private static final int TAKE_PIC_ACTION_CODE = 1;
	private static final int PICK_PIC_ACTION_CODE = 2;
	private static final int CROP_IMAGE_ACTION_CODE = 3;
	private static final int OPEN_NEW_SALON_ACTION_CODE = 4;
	/**
	 * This has the value 1, the same as Activity.RESULT_FIRST_USER.
	 */
	public static final int RESULT_SALON_CREATED = 1;

	// Used when the activity needs to recreate
	private static final String SAVED_PARAM_SALON_NAME = "salon_name";
	private static final String SAVED_PARAM_SALON_DESC = "salon_desc";
	private static final String SAVED_PARAM_LOGO_PATH = "logo_path";
	private static final String SAVED_PARAM_TAKEN_FILE = "taken_file";

	/**
	 * photoTaken is the file the camera writes into, kept so onActivityResult can crop it;
	 * logoFilePath stays null until a crop succeeds and is sent as it is with the create request.
	 */
	private File photoTaken;
	private String logoFilePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_salon);
		salonLogoView = (ImageButton) findViewById(R.id.salon_logo);
		salonNameEditText = (EditText) findViewById(R.id.salon_name_edit_text);
		salonDescEditText = (EditText) findViewById(R.id.salon_description_edit_text);

		if (savedInstanceState != null) {
			salonNameEditText.setText(savedInstanceState.getString(SAVED_PARAM_SALON_NAME));
			salonDescEditText.setText(savedInstanceState.getString(SAVED_PARAM_SALON_DESC));
			logoFilePath = savedInstanceState.getString(SAVED_PARAM_LOGO_PATH);
			photoTaken = (File) savedInstanceState.getSerializable(SAVED_PARAM_TAKEN_FILE);
			
			// Only a crop that finished before recreation leaves a path to show again.
			if (logoFilePath != null) {
				salonLogoView.setImageURI(Uri.fromFile(new File(logoFilePath)));
			}
		}

		salonLogoView
				.setOnClickListener(new ImageButton.OnClickListener() {
					@Override
					public void onClick(View view) {
						DLog.operationRecord(CreateSalonActivity.this, "Click salon logo");
						final String[] items = new String[] {
								getResources().getString(R.string.action_take_picture),
								getResources().getString(R.string.action_from_gallery) };
						final ItemListDialog dlg = new ItemListDialog(
								CreateSalonActivity.this);
						dlg.setTitle(R.string.select_picture);
						dlg.setAdapter(
								new ArrayAdapter<String>(
										CreateSalonActivity.this,
										R.layout.item_on_list_dialog, items),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int item) {
										// The index follows the items array: 0 is take picture and
										// 1 is from gallery.
										switch (item) {
										case 0:
											DLog.operationRecord(CreateSalonActivity.this, "Take photo");
											try {
												// The file is created only to obtain a path and is
												// then deleted, so the camera app writes a new file
												// there; any exception stops the flow with the
												// SD-card toast.
												photoTaken = PathManager.getInstance().createTemporaryFileExternalStorage("picture", ".jpg");
												photoTaken.delete();
											} catch(Exception e) {
												DToast.showToast(CreateSalonActivity.this, getResources().getString(R.string.error_sd_card), Toast.LENGTH_LONG);
												return;
											}
											Intent intent = new Intent(
													MediaStore.ACTION_IMAGE_CAPTURE);
											intent.putExtra(
													MediaStore.EXTRA_OUTPUT,
													Uri.fromFile(photoTaken));
											startActivityForResult(intent,
													TAKE_PIC_ACTION_CODE);
											break;
										case 1:
											DLog.operationRecord(CreateSalonActivity.this, "Select picture from gallery");
											Intent photoPickerIntent = new Intent(
													Intent.ACTION_PICK);
											photoPickerIntent.setType("image/*");
											startActivityForResult(
													photoPickerIntent,
													PICK_PIC_ACTION_CODE);
											break;
										}
									}
								});
						dlg.show();
					}
				});
		
		SoftKeyboardHelper.setupKeyboardHandler(findViewById(android.R.id.content));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(outState == null) {
			outState = new Bundle();
		}
		
		outState.putString(SAVED_PARAM_SALON_NAME, salonNameEditText.getText().toString());
		outState.putString(SAVED_PARAM_SALON_DESC, salonDescEditText.getText()
				.toString());
		outState.putString(SAVED_PARAM_LOGO_PATH, logoFilePath);
		// File is Serializable, so the pending camera target survives recreation and the
		// TAKE_PIC_ACTION_CODE branch can still read it.
		outState.putSerializable(SAVED_PARAM_TAKEN_FILE, photoTaken);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case TAKE_PIC_ACTION_CODE:
			if (Activity.RESULT_OK == resultCode) {
				// Only RESULT_OK goes on to cropping; a cancelled capture leaves the form
				// unchanged.
				startCropingImage(photoTaken.getAbsolutePath());
			}
			break;
		case PICK_PIC_ACTION_CODE:
			if (Activity.RESULT_OK == resultCode) {
				// The gallery returns a content URI, so its DATA column is queried to get the file
				// path that the crop activity takes.
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				// No cursor, no row or no DATA column names no file, as when the pick fails.
				String picturePath = FileUtils.firstString(cursor, filePathColumn[0]);
				if (picturePath == null) {
					DToast.showToast(this,
							getString(R.string.select_file_failed_prompt),
							Toast.LENGTH_LONG);
					break;
				}
				startCropingImage(picturePath);
			}
			break;
		case CROP_IMAGE_ACTION_CODE:
			if (resultCode == Activity.RESULT_OK) {
				// The crop activity reports its output path in dst_file_path, the counterpart of
				// the src_file_path extra sent by startCropingImage.
				logoFilePath = data
						.getStringExtra("dst_file_path");
				salonLogoView.setImageURI(Uri.fromFile(new File(logoFilePath)));
			}
			break;
		// Any result from the opened salon, including a cancel, finishes this activity with
		// RESULT_SALON_CREATED, because the salon exists by then.
		case OPEN_NEW_SALON_ACTION_CODE:
			setResult(CreateSalonActivity.RESULT_SALON_CREATED);
			finish();
			break;
		}
	}

	private void startCropingImage(String fileName) {
		Intent intent = new Intent(this, ImageCropActivity.class);
		intent.putExtra("src_file_path", fileName);
		startActivityForResult(intent, CROP_IMAGE_ACTION_CODE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.done_activity_menu, menu);

		// The done button lives in the menu item's action view, so its click listener is attached
		// here and not through onOptionsItemSelected.
		MenuItem item = menu.findItem(R.id.done_layout);
		View view = item.getActionView();
		View doneBtn = view.findViewById(R.id.done_button);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DLog.operationRecord(CreateSalonActivity.this, "Click create salon button");
				final String salonName = salonNameEditText.getText().toString();
				// Only the name is required, and a name of whitespace alone counts as empty; the
				// description may be empty and the logo path null.
				if (salonName.replaceAll("\\s*", "").isEmpty()) {
					salonNameEditText
							.setError(getString(R.string.error_field_required));
					salonNameEditText.requestFocus();
					return;
				}

				final WaitingDialog waitingDialog = new WaitingDialog(
						CreateSalonActivity.this);
				// A new task and dialog are made on each press, and the dialog's cancel listener
				// cancels only this task.
				final CreateSalonTask createSalonTask = new CreateSalonTask();
				createSalonTask.execute(salonName, salonDescEditText.getText()
						.toString(), logoFilePath, new CreateSalonTask.ResponseHandler() {
					@Override
					public void onFailure() {
						// Failure leaves the form filled in, so pressing done again resends the
						// same values.
						waitingDialog.dismiss();
						DToast.showToast(CreateSalonActivity.this,
								R.string.error_other_reason, Toast.LENGTH_LONG);
					}

					@Override
					public void onSuccess(int groupID) {
						waitingDialog.dismiss();
						DLog.operationRecord(CreateSalonActivity.this, "Enter the newly created salon");
						Intent intent = new Intent(CreateSalonActivity.this,
								SalonSessionsActivity.class);
						// The numeric ID is passed as a string, e.g. 42 becomes "42", together
						// with owned_salon set to true.
						intent.putExtra("salon_id",
								"" + groupID);
						intent.putExtra(
								"salon_name",
								salonName);
						intent.putExtra(
								"owned_salon", true);
						startActivityForResult(intent,
								OPEN_NEW_SALON_ACTION_CODE);
					}
				});
				// The cancel listener is set before show, so it is in place before the user can
				// cancel the dialog.
				waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						createSalonTask.cancel();
					}
				});
				waitingDialog.show();
			}
		});

		return super.onCreateOptionsMenu(menu);
	}
}
