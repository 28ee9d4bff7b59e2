/*
 * Lets the user position an image behind a fixed crop frame and produces a 300x300 bitmap of the
 * framed region. On creation a waiting dialog is shown and a GetRotatedImageTask subclass runs on
 * the source path given by the host activity. Its result path is stored and tiled into the
 * TouchImageView, and the host's Done button is enabled only after tiling ends. getScaledBitmap
 * then inverts the view's current matrix to map the crop frame back to source pixel coordinates,
 * and it decodes just that region from the stored path.
 */
package com.melvavan.client.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.diegocarloslima.byakugallery.lib.TileBitmapDrawable;
import com.diegocarloslima.byakugallery.lib.TouchImageView;
import com.melvavan.client.R;
import com.melvavan.client.models.GetRotatedImageTask;
import com.melvavan.client.views.DToast;

import java.io.IOException;

/**
 * Provide the UI for user to crop an image
 */
public class ImageCropFragment extends Fragment {

    private TouchImageView touchImageView;
    private View cropView;
    private ParamsProvider paramsProvider;
    private WaitingDialog waitingDialog;
    /**
     * Set only by a successful task result. getScaledBitmap decodes from this path, so it is null
     * until then.
     */
    private String rotatedImagePath;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_image_crop, container, false);
        touchImageView = (TouchImageView) rootView.findViewById(R.id.image_view);
        cropView = rootView.findViewById(R.id.crop_frame);
        touchImageView.setMinSize(cropView.getLayoutParams().width);
        waitingDialog = new WaitingDialog(getActivity());
        waitingDialog.show();
        new GetRotatedImageCropTask().execute(paramsProvider.getSrcImagePath());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ParamsProvider, or this cast throws ClassCastException;
        // onCreateView relies on it being set here first.
        this.paramsProvider = (ParamsProvider) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.paramsProvider = null;
        // A task still running finds no activity and leaves the dialog, so it closes here.
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }

    /**
     * Get cropped bitmap
     * @return cropped bitmap or null if fail to crop
     */
    public Bitmap getScaledBitmap() {
        Bitmap scaledBitmap = null;
        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(rotatedImagePath, true);
            BitmapFactory.Options options = new BitmapFactory.Options();
            Rect rect = new Rect();
            float[] matrixValues = new float[9];
            touchImageView.getCurrentMatrix().getValues(matrixValues);
            // Inverts the matrix: a view x maps to image x = (view x - translateX) / scaleX, with
            // the crop frame's left taken relative to the image view. Example: translateX -200,
            // scale 2, frame left 100 and image view left 0 give left (200 + 100) / 2 = 150, and a
            // 600-wide frame gives right 150 + 300 = 450.
            rect.left = (int) ((-matrixValues[Matrix.MTRANS_X] + cropView.getLeft()
                    - touchImageView.getLeft()) / matrixValues[Matrix.MSCALE_X]);
            rect.right = (int) (rect.left + cropView.getWidth() / matrixValues[Matrix.MSCALE_X]);
            rect.top = (int) ((-matrixValues[Matrix.MTRANS_Y] + cropView.getTop()
                    - touchImageView.getTop()) / matrixValues[Matrix.MSCALE_Y]);
            rect.bottom = (int) (rect.top + cropView.getHeight() / matrixValues[Matrix.MSCALE_Y]);

            options.inPreferQualityOverSpeed = true;
            options.inSampleSize = 1;

            int width = rect.width();
            int height = rect.height();
            // Doubles the sample size while both halved sides still exceed 300, so sampling never
            // shrinks a side to 300 or below. Example: a 1300x1300 region goes to 650, then 325,
            // and stops at inSampleSize 4, decoding about 325x325.
            while (height / 2 > 300 && width / 2 > 300) {
                options.inSampleSize *= 2;
                height /= 2;
                width /= 2;
            }
            
            Bitmap sampledBitmap = decoder.decodeRegion(rect, options);
            // The result is always 300x300 whatever the region's aspect, so a non-square region is
            // stretched to a square.
            scaledBitmap = Bitmap.createScaledBitmap(sampledBitmap, 300, 300, true);
            decoder.recycle();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return scaledBitmap;
    }

    public interface ParamsProvider {
        String getSrcImagePath();

        void enableDoneButton();
    }

    private class GetRotatedImageCropTask extends GetRotatedImageTask {
        @Override
        protected void onPostExecute(String path) {
            if (ImageCropFragment.this.getActivity() == null) {
                return;
            }
            // A null path ends the whole crop activity as cancelled, after an error toast.
            if (path == null) {
                waitingDialog.cancel();
                DToast.showToast(getActivity(), R.string.error_other_reason, Toast.LENGTH_LONG);
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            } else {
                rotatedImagePath = path;
                // The tiled drawable signals through the listener when it finishes initializing,
                // so the dialog stays up and the host's Done button stays off until the image is
                // in place.
                TileBitmapDrawable.attachTileBitmapDrawable(
                        touchImageView, path, null, new TileBitmapDrawable.OnInitializeListener() {
                            @Override
                            public void onStartInitialization() {

                            }

                            @Override
                            public void onEndInitialization() {
                                // Both checks cover initialization that ends after onDetach, which
                                // clears paramsProvider.
                                if (waitingDialog != null) {
                                    waitingDialog.cancel();
                                }
                                if (paramsProvider != null) {
                                    paramsProvider.enableDoneButton();
                                }
                            }
                        });
            }
        }
    }
}
