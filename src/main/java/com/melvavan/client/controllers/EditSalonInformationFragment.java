/*
 * Lets the user edit a salon's description and logo and sends the changes to the server. The host
 * activity supplies the salon ID and the loaded SalonInfo through ParamProvider when the view is
 * built. A new logo comes through a chain of activity results: the camera or the gallery, then
 * ImageCropActivity, whose output path becomes logoFilePath and sets isLogoChanged. askForChange
 * compares the edited text with the loaded description, and applyChanges starts one upload per
 * changed part. Whichever callback succeeds last returns the shared result intent and finishes the
 * activity.
 */
package com.melvavan.client.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.PathManager;
import com.melvavan.client.models.protocols.GetSalonInfomationTask;
import com.melvavan.client.models.protocols.ProtocolTask;
import com.melvavan.client.models.protocols.RemoteFileInfo;
import com.melvavan.client.models.protocols.UpdateSalonDescTask;
import com.melvavan.client.models.protocols.UpdateSalonLogoTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.utils.FileUtils;
import com.melvavan.client.views.ConfirmDialog;
import com.melvavan.client.views.DToast;
import com.melvavan.client.views.ItemListDialog;
import com.melvavan.client.views.RemoteImageView;

import java.io.File;

public class EditSalonInformationFragment extends Fragment {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView; isDescChanged has
     * no key because askForChange recomputes it from the text.
     */
    private static final String SAVED_PARAM_SALON_DESC = "salon_desc";
    private static final String SAVED_PARAM_LOGO_PATH = "logo_path";
    private static final String SAVED_PARAM_TAKEN_FILE = "taken_file";
    private static final String SAVED_PARAM_LOGO_CHANGED = "logo_changed";
    
    /**
     * Set in onAttach, and onCreateView reads from it, so the fragment must be attached before its
     * view is built.
     */
    private ParamProvider paramProvider;
    private String salonID;
    /**
     * The salon as loaded; its salonDesc is the baseline askForChange compares against, and its
     * salonLogo is shown while no local logo has been chosen.
     */
    private GetSalonInfomationTask.SalonInfo salonInfo;

    private TextView salonDescView;
    private RemoteImageView salonLogoView;

    /**
     * Path of the cropped logo file; null means the remote logo is still shown.
     */
    private String logoFilePath;
    /**
     * Each upload's success callback clears its flag, so the other callback can tell whether it is
     * the last one outstanding.
     */
    private boolean isDescChanged;
    private boolean isLogoChanged;

    /**
     * Camera output target; saved in the bundle so onActivityResult can still find it if the
     * fragment is recreated while the camera runs.
     */
    private File photoTaken;
    /**
     * Request codes that onActivityResult switches on.
     */
    private static final int TAKE_PIC_ACTION_CODE = 1;
    private static final int PICK_PIC_ACTION_CODE = 2;
    private static final int CROP_IMAGE_ACTION_CODE = 3;
    
    /**
     * Kept as fields so the waiting dialog's cancel listener can reach whichever uploads were
     * started; each retry replaces them.
     */
    private UpdateSalonDescTask updateSalonDescTask;
    private UpdateSalonLogoTask updateSalonLogoTask;
    /**
     * Result for the caller, kept across retries so it names every part already sent.
     */
    private final Intent resultIntent = new Intent();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with a readable message when the host does not implement
        // ParamProvider.
        try {
            paramProvider = (ParamProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ParamProvider");
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        // Saves the view's current text, not salonInfo, so unsent typing survives recreation.
        savedInstanceState.putString(SAVED_PARAM_SALON_DESC, salonDescView.getText().toString());
        savedInstanceState.putString(SAVED_PARAM_LOGO_PATH, logoFilePath);
        savedInstanceState.putSerializable(SAVED_PARAM_TAKEN_FILE, photoTaken);
        savedInstanceState.putBoolean(SAVED_PARAM_LOGO_CHANGED, isLogoChanged);
        
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        this.salonID = paramProvider.getSalonID();
        this.salonInfo = paramProvider.getSalonInfo();
        
        View view = inflater.inflate(R.layout.fragment_edit_salon_information,
                container, false);
                
        TextView salonTitleView = (TextView) view.findViewById(R.id.salon_title);
        salonTitleView.setText(salonInfo.salonName);
        
        TextView salonCreatorView = (TextView) view.findViewById(R.id.salon_creator_name);
        salonCreatorView.setText(salonInfo.creatorName);
        
        salonLogoView = (RemoteImageView) view.findViewById(R.id.salon_logo);
        salonDescView = (EditText) view.findViewById(R.id.salon_description);
        
        // On recreation the saved state wins; on first creation the loaded description is shown
        // and the logo fields keep their defaults.
        if (savedInstanceState != null) {
            salonDescView.setText(savedInstanceState.getString(SAVED_PARAM_SALON_DESC));
            logoFilePath = savedInstanceState.getString(SAVED_PARAM_LOGO_PATH);
            photoTaken = (File) savedInstanceState.getSerializable(SAVED_PARAM_TAKEN_FILE);
            isLogoChanged = savedInstanceState.getBoolean(SAVED_PARAM_LOGO_CHANGED);
        } else {
            salonDescView.setText(salonInfo.salonDesc);
        }
        // A restored logoFilePath keeps showing the cropped image after recreation instead of
        // reloading the remote logo.
        if (logoFilePath != null) {
            // There's user's change on logo, use it instead
            salonLogoView.setImageFilePath(logoFilePath);
        } else {
            salonLogoView.setRemoteSource(salonInfo.salonLogo.fid, salonInfo.salonLogo.fileSize);
        }

        init();
        // Runs after init so the whole inflated tree, including the description field, is made
        // focusable.
        EditTextViewHelper.setupEditTextHandler(view);
        return view;
    }

    private void init() {
        // While the description has focus it gets darker text and a visible cursor; otherwise it
        // gets lighter grey text and a hidden cursor.
        salonDescView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (EditSalonInformationFragment.this.salonDescView.isFocused() == true) {
                    EditSalonInformationFragment.this.salonDescView.setTextColor(Color.rgb(104, 104, 104));
                    EditSalonInformationFragment.this.salonDescView.setCursorVisible(true);
                } else {
                    EditSalonInformationFragment.this.salonDescView.setTextColor(Color.rgb(153, 153, 153));
                    EditSalonInformationFragment.this.salonDescView.setCursorVisible(false);
                }
            }
        });

        salonLogoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(EditSalonInformationFragment.this, "Edit logo");
                // The order of this array fixes the positions ListItemClickListener switches on: 0
                // for the camera, 1 for the gallery.
                String[] strings = {
                        EditSalonInformationFragment.this.getResources().getString(R.string.action_take_picture),
                        EditSalonInformationFragment.this.getResources().getString(R.string.action_from_gallery)};

                ItemListDialog itemListDialog = new ItemListDialog(getActivity());
                itemListDialog.setTitle(R.string.select_picture);
                itemListDialog.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_on_list_dialog, strings), new ListItemClickListener());
                itemListDialog.show();
                DLog.operationRecord(EditSalonInformationFragment.this, "ItemList dialog showed");
            }
        });
    }
    
    /**
     * If neither part differs from what was loaded, the activity finishes with no result set;
     * otherwise the uploads begin.
     */
    public void askForChange() {
        EditText descView = (EditText) getView().findViewById(R.id.salon_description);
        // Plain string equality, so an edit that only adds a trailing space counts as a change.
        isDescChanged = !(descView.getText().toString().equals(salonInfo.salonDesc));
        
        if (isDescChanged == false && isLogoChanged == false) {
            getActivity().finish();
        } else {
            applyChanges();
        }
    }
    
    // Ask server to change description and logo concurrently
    private void applyChanges() {
        // Cancelling this dialog cancels both uploads that were started, whether it is cancelled
        // by the user or by a failure callback.
        final WaitingDialog waitingDialog = new WaitingDialog(getActivity());
        waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (updateSalonDescTask != null) {
                    updateSalonDescTask.cancel();
                }
                if (updateSalonLogoTask != null) {
                    updateSalonLogoTask.cancel();
                }            }
        });
        waitingDialog.show();
        
        // One intent is shared by both callbacks and by retries, so whichever upload finishes last
        // returns both extras.
        final Intent intent = resultIntent;
        // A part is sent only while its flag is set. Example: the description succeeds and the
        // logo fails; the description flag is now false, so Retry resends only the logo.
        if (isDescChanged == true) {
            EditText descView = (EditText) getView().findViewById(R.id.salon_description);
            // Captured so the success callback records exactly the text that was sent.
            final String desc = descView.getText().toString();
            
            updateSalonDescTask = new UpdateSalonDescTask();
            updateSalonDescTask.execute(salonID, desc, new ProtocolTask.ResponseHandler() {
                @Override
                public void onFailure() {
                    // The reply can arrive after the fragment is detached; then nothing is
                    // touched.
                    if (getActivity() == null) {
                        return;
                    }
                    // cancel rather than dismiss runs the cancel listener above, so this failure
                    // also cancels the logo upload if it is still running.
                    waitingDialog.cancel();

                    ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                    confirmDialog.setMessage(R.string.error_occurred);
                    confirmDialog.setPositiveButton(getString(R.string.retry), new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // Reruns applyChanges with a new waiting dialog; the flags decide
                            // which parts are sent again.
                            applyChanges();
                        }
                    });
                    confirmDialog.setNegativeButton(getString(R.string.quit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A part already sent is still reported to the caller.
                            if (intent.getExtras() != null) {
                                getActivity().setResult(Activity.RESULT_FIRST_USER, intent);
                            }
                            getActivity().finish();
                        }
                    });
                    confirmDialog.show();
                }

                @Override
                public void onSuccess() {
                    if (getActivity() == null) {
                        return;
                    }
                    intent.putExtra("salon_description", desc);
                    // Clearing the flag lets the logo callback see that the description is done.
                    isDescChanged = false;
                    
                    // Finishes only if the logo is not still pending. Example: both parts changed
                    // and the description returns first; it clears isDescChanged and waits, then
                    // the logo callback sees false and returns both extras.
                    if (isLogoChanged == false) {
                        waitingDialog.dismiss();
                        getActivity().setResult(Activity.RESULT_FIRST_USER, intent);
                        getActivity().finish();
                    }
                }
            });
        }
        // logoFilePath is set in the same step that sets isLogoChanged, in the crop result or in
        // the restored bundle.
        if (isLogoChanged == true) {
            updateSalonLogoTask = new UpdateSalonLogoTask();
            updateSalonLogoTask.execute(salonID, logoFilePath, new UpdateSalonLogoTask.ResponseHandler() {
                @Override
                public void onSuccess(RemoteFileInfo logoInfo) {
                    if (getActivity() == null) {
                        return;
                    }
                    // The server's description of the stored logo file is returned to the caller
                    // under this key.
                    intent.putExtra("salon_logo", logoInfo);
                    isLogoChanged = false;
                    
                    if (isDescChanged == false) {
                        waitingDialog.dismiss();
                        getActivity().setResult(Activity.RESULT_FIRST_USER, intent);
                        getActivity().finish();
                    }
                }
                
                @Override
                public void onFailure() {
                    if (getActivity() == null) {
                        return;
                    }
                    // As in the description handler, cancel triggers the cancel listener, which
                    // also cancels a description upload still in flight.
                    waitingDialog.cancel();

                    ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                    confirmDialog.setMessage(R.string.error_occurred);
                    confirmDialog.setPositiveButton(getString(R.string.retry), new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            applyChanges();
                        }
                    });
                    confirmDialog.setNegativeButton(getString(R.string.quit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A part already sent is still reported to the caller.
                            if (intent.getExtras() != null) {
                                getActivity().setResult(Activity.RESULT_FIRST_USER, intent);
                            }
                            getActivity().finish();
                        }
                    });
                    confirmDialog.show();
                }
            });
        }
    }

    /**
     * Positions match the order of the strings shown in the logo dialog.
     */
    private class ListItemClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int position) {
            switch (position) {
            case 0: // take picture
                DLog.operationRecord(EditSalonInformationFragment.this, "Take photo");
                try {
                    // A temporary file is created only to reserve a unique path, then deleted so
                    // the camera writes a new file there. If creation fails, a toast is shown and
                    // the camera is not started.
                    photoTaken = PathManager.getInstance().createTemporaryFileExternalStorage("picture", ".jpg");
                    photoTaken.delete();
                } catch (Exception e) {
                    DToast.showToast(getActivity(),
                            EditSalonInformationFragment.this.getResources().getString(R.string.error_sd_card), Toast.LENGTH_LONG);
                    break;
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full image to this file rather than returning it in the
                // result intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoTaken));
                startActivityForResult(intent, TAKE_PIC_ACTION_CODE);
                break;

            case 1: // get picture from gallery
                DLog.operationRecord(EditSalonInformationFragment.this, "Select picture");
                // Any image type may be picked; the returned content URI is turned into a file
                // path in onActivityResult.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, PICK_PIC_ACTION_CODE);
                break;

            default:
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera and gallery results only start cropping; only the crop result changes the
        // logo. A non-OK result at any step leaves the current logo as it is.
        switch (requestCode) {
            case TAKE_PIC_ACTION_CODE:
                if (Activity.RESULT_OK == resultCode) {
                    startCropingImage(photoTaken.getAbsolutePath());
                }
                break;
            case PICK_PIC_ACTION_CODE:
                if (Activity.RESULT_OK == resultCode) {
                    Uri selectedImage = data.getData();
                    // The DATA column holds the picked image's file path, which the crop activity
                    // needs.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };

                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    // If the query gives no cursor, no row or no DATA column, a toast is shown and
                    // cropping is skipped.
                    String filePath = FileUtils.firstString(cursor, filePathColumn[0]);
                    if (filePath == null) {
                        DToast.showToast(getActivity(), getString(R.string.select_file_failed_prompt), Toast.LENGTH_LONG);
                        return;
                    }

                    startCropingImage(filePath);
                }
                break;
            case CROP_IMAGE_ACTION_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The cropped file replaces any earlier choice, and the flag marks the logo
                    // for upload in applyChanges.
                    this.logoFilePath = data.getStringExtra(ImageCropActivity.RESULT_CROP_IMAGE_PATH);
                    isLogoChanged = true;
                    salonLogoView.setImageFilePath(logoFilePath);
                }
                break;
            default:
                break;
        }
    }

    private void startCropingImage(String fileName) {
        Intent intent = new Intent(getActivity(), ImageCropActivity.class);
        // ImageCropActivity reads the source path under this key and returns the cropped file's
        // path under RESULT_CROP_IMAGE_PATH.
        intent.putExtra(ImageCropActivity.PARAM_SRC_FILE_PATH, fileName);
        startActivityForResult(intent, CROP_IMAGE_ACTION_CODE);
    }

    /**
     * The host activity must implement this; both methods are read once each time the view is
     * built.
     */
    public interface ParamProvider {
        String getSalonID();
        GetSalonInfomationTask.SalonInfo getSalonInfo();
    }
}
