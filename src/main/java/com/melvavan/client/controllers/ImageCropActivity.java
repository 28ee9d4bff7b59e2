/*
 * Hosts ImageCropFragment and returns the cropped image as a JPEG file. The caller passes the
 * source path in PARAM_SRC_FILE_PATH, and the fragment reads it through getSrcImagePath. The done
 * button stays inert until the fragment calls enableDoneButton. Pressing done writes the
 * fragment's scaled bitmap to a new temporary file and returns its path under
 * RESULT_CROP_IMAGE_PATH with RESULT_OK, or returns RESULT_CANCELED if the write fails.
 */
package com.melvavan.client.controllers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.PathManager;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.DToast;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCropActivity extends BaseActivity implements ImageCropFragment.ParamsProvider{
    
    /**
     * Package-private extra keys shared with callers such as EditSalonInformationFragment.
     */
    static final String PARAM_SRC_FILE_PATH = "src_file_path";
    static final String RESULT_CROP_IMAGE_PATH = "dst_file_path"; 
    private ImageCropFragment imageCropFragment;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);
        imageCropFragment = (ImageCropFragment) getFragmentManager().findFragmentById(R.id.fragment);
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done_activity_menu, menu);
        
        MenuItem doneItem = menu.findItem(R.id.done_layout);
        // The done button lives in the menu item's action view, so it exists only after the menu
        // is created.
        doneButton = (Button) doneItem.getActionView().findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener(){
            
            @Override
            public void onClick(View v) {
                DLog.operationRecord(ImageCropActivity.this, "Click done button");
                try {
                    // If this or the file-name step throws IllegalArgumentException, a toast is
                    // shown and the activity stays open so the user can try again.
                    Bitmap zoomedBitmap = imageCropFragment.getScaledBitmap();
                    String fileName = PathManager.getInstance().getTempFileName("jpg");

                    Intent intent = new Intent();
                    intent.putExtra(RESULT_CROP_IMAGE_PATH, fileName);

                    try {
                        FileOutputStream out = new FileOutputStream(fileName);
                        // JPEG quality 50 on the 0–100 scale.
                        // A failed encode takes the IOException branch like a failed write.
                        if (!zoomedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, out)) {
                            throw new IOException("Cannot compress " + fileName);
                        }
                        // RESULT_OK is set before close, so an IOException from close falls into
                        // the catch, which replaces it with RESULT_CANCELED.
                        setResult(RESULT_OK, intent);
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        DToast.showToast(ImageCropActivity.this, R.string.error_other_reason, Toast.LENGTH_LONG);
                        setResult(RESULT_CANCELED);
                    } finally {
                        // The activity finishes after both a successful write and a failed one.
                        ImageCropActivity.this.finish();
                    }
                } catch (IllegalArgumentException e) {
                    DToast.showToast(ImageCropActivity.this, getString(R.string.get_image_error), Toast.LENGTH_LONG);
                }
            }
        });
        // This must come after setOnClickListener, which itself makes the view clickable; in the
        // reverse order the button would act at once.
        doneButton.setClickable(false);
        return true;
    }

    @Override
    public String getSrcImagePath() {
        return getIntent().getStringExtra(ImageCropActivity.PARAM_SRC_FILE_PATH);
    }

    @Override
    public void enableDoneButton() {
        doneButton.setClickable(true);
    }
}
