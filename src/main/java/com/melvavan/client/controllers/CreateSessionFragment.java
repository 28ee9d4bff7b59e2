/*
 * Lets the user build a new still-image session for a salon from photos taken with the camera or
 * picked from the gallery, then uploads them and creates the session. Each chosen image is rotated
 * by AddRotatedImageTask, and its decoded file is stored beside its source path; updatePreview
 * then draws them as a three-column grid. attempCreate checks the input, joins the salon, uploads
 * a small preview image and then each decoded file one after another through uploadNext. It
 * finally calls CreateStillImageSessionTask with the collected file IDs and the chosen tag. The
 * title, tag choice, pending camera file and both image lists are saved in the instance state so
 * they survive recreation.
 */
package com.melvavan.client.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.FileCacheManager;
import com.melvavan.client.models.GetRotatedImageTask;
import com.melvavan.client.models.PathManager;
import com.melvavan.client.models.protocols.CancelableTask;
import com.melvavan.client.models.protocols.CreateStillImageSessionTask;
import com.melvavan.client.models.protocols.GetTagListTask;
import com.melvavan.client.models.protocols.UploadTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.utils.ImageUtils;
import com.melvavan.client.utils.FileUtils;
import com.melvavan.client.views.ConfirmDialog;
import com.melvavan.client.views.DToast;
import com.melvavan.client.views.ItemListDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CreateSessionFragment extends Fragment {
    /**
     * Share of the progress bar given to the preview upload. Together with FINAL_CONFIRM_PERCENT
     * it leaves 90 percent for the image uploads in uploadNext.
     */
    private static final int PREVIEW_UPLOAD_PERCENT = 5;
    /**
     * Path the camera app writes to. It is kept in the saved state because the activity may be
     * recreated while the camera is open, and onActivityResult reads it afterwards.
     */
    private File currentHandlingFile;
    private static final int TAKE_PIC_ACTION_CODE = 1;
    private static final int PICK_PIC_ACTION_CODE = 2;
    private EditText titleEditText;
    private String salonID;
    /**
     * Paired by index with decodedImageFiles: entry i is the original file the user chose for
     * decoded file i. The tap handler in updatePreview opens the source path, while uploads use
     * the decoded file.
     */
    private ArrayList<String> sourceImagePaths = new ArrayList<String>();
    private ArrayList<File> decodedImageFiles = new ArrayList<File>();
    private View addButtonContainer;
    private ViewGroup previewContainer;
    private ImageButton addMoreImageButton;
    /**
     * Holds whichever upload or create request runs now, so cancelling the waiting dialog stops
     * the current step of the chain.
     */
    private CancelableTask currentTask;
    /**
     * Server file IDs of the uploaded images, in upload order, with repeats dropped. It is sent to
     * CreateStillImageSessionTask.
     */
    private List<Integer> fids = new LinkedList<Integer>();
    private int previewFid;
    private static final int FINAL_CONFIRM_PERCENT = 5;
    /**
     * Index into decodedImageFiles of the file uploadNext is sending. It is reset to 0 after the
     * preview upload succeeds.
     */
    private int currentUploadingIndex;
    private WaitingDialog waitingDailog;
    private View tagsLayout;
    private ListView tagListView;
    private List<GetTagListTask.TagInfo> tagInfos = new LinkedList<GetTagListTask.TagInfo>();
    private boolean ownedSalon;
    /**
     * Tag row restored from the saved state. It is applied only once the tag list arrives, and -1
     * means none.
     */
    private int savedTagIndex = -1;
    private static final String SAVED_PARAM_TITLE = "title";
    private static final String SAVED_PARAM_SELECTED_TAG = "selected_tag";
    private static final String SAVED_PARAM_CURRENT_FILE = "current_file";
    private static final String SAVED_PARAM_SOURCE_PATHS = "source_paths";
    private static final String SAVED_PARAM_DECODED_FILES = "decoded_files";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_create_session, container, false);
        view.findViewById(R.id.add_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(CreateSessionFragment.this, "Click add image button");
                addImage ();
            }
        });
        tagsLayout = view.findViewById(R.id.tags_layout);
        tagsLayout.setVisibility(View.GONE);
        titleEditText = (EditText) view.findViewById(R.id.title_edit_text);

        addButtonContainer = view.findViewById(R.id.add_button_container);
        previewContainer = (ViewGroup) view.findViewById(R.id.preview_container);
        addMoreImageButton = (ImageButton) view.findViewById(R.id.add_more_image_button);
        addMoreImageButton.setVisibility(View.GONE);
        addMoreImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(CreateSessionFragment.this, "Click add more image button");
                addImage();
            }
        });
        // On recreation, the restored images are not drawn right away, because previewContainer
        // has zero width until the first layout pass and the previews are scaled to that width.
        if (savedInstanceState != null) {
            // preview layout should wait setLayoutParams() change
            isGlobalLayoutDone = false;
            // reload data if set
            titleEditText.setText(savedInstanceState.getString(SAVED_PARAM_TITLE));
            savedTagIndex = savedInstanceState.getInt(SAVED_PARAM_SELECTED_TAG);
            currentHandlingFile = (File) savedInstanceState.getSerializable(SAVED_PARAM_CURRENT_FILE);
            sourceImagePaths = savedInstanceState.getStringArrayList(SAVED_PARAM_SOURCE_PATHS);
            decodedImageFiles = (ArrayList<File>) savedInstanceState.getSerializable(SAVED_PARAM_DECODED_FILES);
            // handle changed preview grid layout
            ViewTreeObserver vto = view.getViewTreeObserver();
            // Runs once. It removes itself, then draws all restored previews now that the
            // container has a real size.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists only from Jelly Bean; older releases use
                    // the deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    isGlobalLayoutDone = true;
                    updatePreview();
                }
            });
        }
        // set other parts
        salonID = getActivity().getIntent().getStringExtra("salon_id");
        // owned_salon decides whether locked tags are listed here and is passed on to the session
        // screen after creation.
        ownedSalon = getActivity().getIntent().getBooleanExtra("owned_salon", false);
        tagListView = (ListView) view.findViewById(R.id.tag_list);
        updateTags();

        SoftKeyboardHelper.setupKeyboardHandler(view);
        return view;
    }

    /**
     * Fetches the salon's tags and fills the single-choice list. The tag area stays hidden until
     * at least one usable tag arrives.
     */
    private void updateTags() {
        new GetTagListTask().execute(salonID, new GetTagListTask.ResponseHandler() {
            @Override
            public void onSuccess(List<GetTagListTask.TagInfo> tagInfos) {
                if (getActivity() != null) {
                    CreateSessionFragment.this.tagInfos = new LinkedList<GetTagListTask.TagInfo>();
                    for (GetTagListTask.TagInfo tagInfo : tagInfos) {
                        // Locked tags are offered only to the salon owner.
                        if (ownedSalon || !tagInfo.isLocked) {
                            CreateSessionFragment.this.tagInfos.add(tagInfo);
                        }
                    }
                    // No tag
                    if (CreateSessionFragment.this.tagInfos.size() == 0) {
                        tagsLayout.setVisibility(View.GONE);
                        tagListView.setAdapter(null);
                    }
                    // Has tag
                    else {
                        // One extra row is added for the unclassified entry at the end. Choosing
                        // it gives index tagInfos.size(), which uploadNext maps to tag ID -1. For
                        // example, with two tags the rows are tag0, tag1, unclassified, and index
                        // 2 sends -1.
                        String[] tags = new String[CreateSessionFragment.this.tagInfos.size() + 1];
                        int i = 0;
                        for (GetTagListTask.TagInfo tagInfo : CreateSessionFragment.this.tagInfos) {
                            tags[i++] = tagInfo.tagTitle;
                        }
                        tags[i] = getString(R.string.unclassified);
                        tagsLayout.setVisibility(View.VISIBLE);
                        tagListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                                R.layout.item_text_with_checkbox, tags));
                        // The restored index is applied only if it still fits the new list, since
                        // the tag list may have changed.
                        if (savedTagIndex >= 0 && savedTagIndex < tags.length) {
                            tagListView.setItemChecked(savedTagIndex, true);
                        }
                    }
                }
            }

            @Override
            public void onFailure() {
                // A failed fetch is requested again by calling this method anew.
                updateTags();
            }
        });
    }

    /**
     * Offers a choice between the camera and the gallery. Both start an activity whose result is
     * handled in onActivityResult.
     */
    private void addImage() {
        String[] strings = {getResources().getString(R.string.action_take_picture), getResources().getString(R.string.action_from_gallery)};
        ItemListDialog myAlertDialog = new ItemListDialog(getActivity());
        myAlertDialog.setTitle(R.string.select_picture);
        myAlertDialog.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_on_list_dialog,
                strings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Index 1 is the gallery entry and index 0 the camera entry, matching the order of
                // strings above.
                if (which == 1) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, PICK_PIC_ACTION_CODE);
                } else if (which == 0) {
                    try {
                        // The file is deleted right after creation, so only its path is handed to
                        // the camera app as EXTRA_OUTPUT. If external storage fails, a toast is
                        // shown and no camera is started.
                        currentHandlingFile = PathManager.getInstance().createTemporaryFileExternalStorage("session", ".jpg");
                        currentHandlingFile.delete();
                    } catch (Exception e) {
                        DToast.showToast(getActivity(), getResources().getString(R.string.error_sd_card), Toast.LENGTH_LONG);
                        return;
                    }
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(currentHandlingFile));
                    startActivityForResult(intent, TAKE_PIC_ACTION_CODE);
                }

            }
        });
        myAlertDialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(SAVED_PARAM_TITLE, titleEditText.getText().toString());
        // getCheckedItemPosition returns -1 when no row is checked, which the restore bounds check
        // then ignores.
        outState.putInt(SAVED_PARAM_SELECTED_TAG, tagListView.getCheckedItemPosition());
        outState.putSerializable(SAVED_PARAM_CURRENT_FILE, currentHandlingFile);
        outState.putStringArrayList(SAVED_PARAM_SOURCE_PATHS, sourceImagePaths);
        outState.putSerializable(SAVED_PARAM_DECODED_FILES, decodedImageFiles);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (TAKE_PIC_ACTION_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // The camera wrote its picture to currentHandlingFile, so the same path is both
                // the source path and the input to rotate.
                new AddRotatedImageTask(currentHandlingFile.getPath()).execute(currentHandlingFile.getPath());
            }
        } else if (PICK_PIC_ACTION_CODE == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                // Only the first row of the query result is read. No cursor, no row or no DATA column
                // names no file.
                String filePath = FileUtils.firstString(cursor, filePathColumn[0]);
                if (filePath == null) {
                    DToast.showToast(getActivity(), getString(R.string.select_file_failed_prompt), Toast.LENGTH_LONG);
                } else {
                    new AddRotatedImageTask(filePath).execute(filePath);
                }
            }
        }
    }

    /**
     * Decodes and rotates one chosen image in the background with a waiting dialog shown
     * meanwhile. On success it appends the source path and the decoded file together, keeping both
     * lists the same length.
     */
    private class AddRotatedImageTask extends GetRotatedImageTask {
        private WaitingDialog waitImageDialog = new WaitingDialog(getActivity());
        /**
         * Kept in sourceImagePaths only beside a decoded file, so both lists stay paired.
         */
        private final String sourcePath;

        public AddRotatedImageTask(String sourcePath) {
            this.sourcePath = sourcePath;
            waitImageDialog.show();
        }

        @Override
        protected void onPostExecute(String imagePath) {
            // Skips everything if the fragment has been detached while the task ran.
            if (getActivity() != null) {
                waitImageDialog.cancel();
                // A null result means the image could not be decoded, so nothing is added.
                if (imagePath == null) {
                    DToast.showToast(getActivity(), R.string.illegal_format_prompt, Toast.LENGTH_LONG);
                } else {
                    sourceImagePaths.add(sourcePath);
                    decodedImageFiles.add(new File(imagePath));
                    // Until the first layout pass after recreation, drawing is left to the global
                    // layout listener, which draws the whole list.
                    if (isGlobalLayoutDone) {
                        updatePreview();
                    }
                }
            }
        }
    }

    /**
     * True except between a state restore and the first global layout. While false, new images are
     * stored but not drawn.
     */
    private boolean isGlobalLayoutDone = true;

    /**
     * Rebuilds the whole preview grid from decodedImageFiles. It shows the large add button only
     * when the list is empty and the small one otherwise.
     */
    private void updatePreview() {
        addButtonContainer.setVisibility(decodedImageFiles.isEmpty() ? View.VISIBLE : View.GONE);
        addMoreImageButton.setVisibility(decodedImageFiles.isEmpty() ? View.GONE : View.VISIBLE);
        // All rows are rebuilt each time, so deletions and additions only need to change the lists
        // and call this method.
        previewContainer.removeAllViews();
        if (!decodedImageFiles.isEmpty()) {
            LinearLayout linearLayout = null;
            int i = 0;
            for (final File oneFile : decodedImageFiles) {
                // A new row starts every three images; the finished row above is fixed at the
                // three-image height.
                if (i % 3 == 0) {
                    if (linearLayout != null) {
                        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                (int) getResources().getDimension(R.dimen.three_preview_height)));
                    }
                    linearLayout = new LinearLayout(getActivity());
                    previewContainer.addView(linearLayout);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                }
                View view = getActivity().getLayoutInflater().inflate(R.layout.view_create_session_image_preview, linearLayout, false);
                ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
                // Each bitmap is decoded at a reduced sample size and scaled to the container
                // width and the one-image height, so a large photo is not loaded at full size.
                imageView.setImageBitmap(ImageUtils.scaleBitmapToFit(ImageUtils.decodeSampledBitmapFromFile(
                        oneFile.getPath(), previewContainer.getWidth(), (int) getResources().getDimension(R.dimen.one_preview_height)),
                        previewContainer.getWidth(), (int) getResources().getDimension(R.dimen.one_preview_height)));
                // Uses the same index i as decodedImageFiles, which relies on the two lists being
                // paired.
                final String sourcePath = sourceImagePaths.get(i);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(sourcePath)), "image/*");
                        startActivity(intent);
                    }
                });
                view.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the pair by value and redraws, so the grid and both lists shrink
                        // together.
                        decodedImageFiles.remove(oneFile);
                        sourceImagePaths.remove(sourcePath);
                        updatePreview();
                    }
                });
                // Zero width with weight 1 splits each row evenly among its images.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                view.setLayoutParams(layoutParams);
                linearLayout.addView(view);
                i++;
            }
            int height = 0;
            // The last row's height depends on how many images it holds. For example, with 4
            // images i ends at 4, 4 % 3 is 1, so the last row gets the one-image height while the
            // first row got the three-image height.
            switch (i % 3) {
                case 0:
                    height = (int) getResources().getDimension(R.dimen.three_preview_height);
                    break;
                case 1:
                    height = (int) getResources().getDimension(R.dimen.one_preview_height);
                    break;
                case 2:
                default:
                    height = (int) getResources().getDimension(R.dimen.two_preview_height);
                    break;
            }
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    height));
        }
    }

    /**
     * Checks the input and starts the upload chain. A second call is ignored while the waiting
     * dialog is showing.
     */
    public void attempCreate() {
        if (waitingDailog == null || !waitingDailog.isShowing()) {
            // With no images, the user is asked to add one and the add dialog opens on OK.
            if (decodedImageFiles.isEmpty()) {
                ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                confirmDialog.setMessage(R.string.create_session_select_image_prompt);
                confirmDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addImage();
                    }
                });
                confirmDialog.show();
            } else if (titleEditText.getText().toString().replaceAll("\\s*", "").isEmpty()) {
                titleEditText.setError(getString(R.string.error_field_required));
                titleEditText.requestFocus();
            } else {
                waitingDailog = new WaitingDialog(getActivity());
                waitingDailog.setProgress(0);
                waitingDailog.setMessage(R.string.uploading_prompt);
                waitingDailog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog stops whichever step currentTask holds at that
                        // moment.
                        if (currentTask != null) {
                            currentTask.cancel();
                        }
                    }
                });
                waitingDailog.show();
                // The session is created only after the user has joined the salon. On failure, the
                // dialog is dismissed, a toast is shown and the activity closes.
                JoinSalonHelper.joinSalonAndDo(salonID, new JoinSalonHelper.JoinedSalonListener() {
                    @Override
                    public void onJoined() {
                        if (getActivity() != null) {
                            // The preview is made from the first decoded image with the size value
                            // 300 and uploaded first; its file ID becomes previewFid.
                            String previewFileName = ImageUtils.createPreviewFile(decodedImageFiles.get(0).getAbsolutePath(), 300);
                            currentTask = new UploadTask();
                            ((UploadTask) currentTask).execute(previewFileName, FileCacheManager.FILE_TYPE.STILL_IMAGE, new UploadTask.Listener() {
                                @Override
                                public void onSuccess(int fid) {
                                    previewFid = fid;
                                    waitingDailog.setProgress(PREVIEW_UPLOAD_PERCENT);
                                    currentUploadingIndex = 0;
                                    // The image uploads start only after the preview ID is known,
                                    // because the final create call needs it.
                                    uploadNext();
                                }

                                @Override
                                public void onProgressUpdate(int percent) {
                                }

                                @Override
                                public void onFail() {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    waitingDailog.dismiss();
                                    DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                                    getActivity().finish();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed() {
                        if (getActivity() != null) {
                            waitingDailog.dismiss();
                            DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                            getActivity().finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts the upload of the file at currentUploadingIndex and returns true. It returns false
     * when every file has been sent. Each success increments the index and calls this method
     * again, so the files go up one at a time in list order.
     */
    private boolean uploadNext() {
        if (currentUploadingIndex < decodedImageFiles.size()) {
            currentTask = new UploadTask();
            ((UploadTask) currentTask).execute(decodedImageFiles.get(currentUploadingIndex).getAbsolutePath(), FileCacheManager.FILE_TYPE.STILL_IMAGE, new UploadTask.Listener() {
                @Override
                public void onSuccess(int fid) {
                    // A repeated ID is not added twice, so fids can end up shorter than
                    // decodedImageFiles.
                    if (!fids.contains(fid)) {
                        fids.add(fid);
                    }
                    // Progress counts completed images across 90 percent. For example, with 3
                    // images it reads 30, 60 and then 90; with 7 images the first step is 90 / 7 =
                    // 12 by integer division.
                    waitingDailog.setProgress((currentUploadingIndex + 1) * (100 - PREVIEW_UPLOAD_PERCENT - FINAL_CONFIRM_PERCENT) / decodedImageFiles.size());
                    currentUploadingIndex++;
                    // False here means the last file was just uploaded, so the create request
                    // follows.
                    if (!uploadNext()) {
                        currentTask = new CreateStillImageSessionTask();
                        int tagID = -1;
                        int currentSelectedIndex = tagListView.getCheckedItemPosition();
                        // Only a real tag row maps to a tag ID. The unclassified row or no choice
                        // leaves -1.
                        if (currentSelectedIndex >= 0 && currentSelectedIndex < tagInfos.size()) {
                            tagID = tagInfos.get(currentSelectedIndex).tagID;
                        }
                        ((CreateStillImageSessionTask) currentTask).execute(salonID, titleEditText.getText().toString(), tagID, previewFid, fids, new CreateStillImageSessionTask.ResponseHandler() {
                            @Override
                            public void onSuccess(String sid) {
                                if (getActivity() == null) {
                                    return;
                                }
                                // Fewer IDs than images means some uploads returned an ID already
                                // collected, and the user is told repeated images were dropped.
                                if (fids.size() < decodedImageFiles.size()) {
                                    DToast.showToast(getActivity(), R.string.already_remove_repeat_images, Toast.LENGTH_LONG);
                                }
                                waitingDailog.setProgress(100);
                                waitingDailog.dismiss();
                                Intent intent = new Intent(getActivity(), SessionChatActivity.class);
                                intent.putExtra("session_id", sid);
                                intent.putExtra("owned_salon", ownedSalon);
                                String title = titleEditText.getText().toString();
                                intent.putExtra("session_title", title);
                                intent.putExtra("salon_id", salonID);
                                startActivity(intent);
                                getActivity().finish();
                            }

                            @Override
                            public void onFailure() {
                                if (getActivity() == null) {
                                    return;
                                }
                                waitingDailog.dismiss();
                                DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                                getActivity().finish();
                            }

                            @Override
                            public void onTagLockedFails() {
                                if (getActivity() == null) {
                                    return;
                                }
                                waitingDailog.dismiss();
                                DToast.showToast(getActivity(), R.string.error_tag_is_locked, Toast.LENGTH_LONG);
                                // The collected IDs are cleared and the tags reloaded. The next
                                // attempCreate then uploads everything again from the preview
                                // onward and builds a fresh fids list.
                                fids.clear();
                                updateTags();
                            }
                        });
                    }
                }

                @Override
                public void onProgressUpdate(int percent) {
                }

                @Override
                public void onFail() {
                    if (getActivity() == null) {
                        return;
                    }
                    waitingDailog.dismiss();
                    DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                    getActivity().finish();
                }
            });
            return true;
        } else {
            return false;
        }
    }
}
