/*
 * Decodes a downsampled bitmap from the path given as the first execute argument, on the
 * background thread. It rotates the bitmap upright by its EXIF orientation tag and writes it as
 * JPEG at quality 50 to a fresh temp file. The result is that file's path, or null if decoding or
 * any I/O fails. Being abstract, it is used through subclasses, which get that result in the usual
 * AsyncTask callbacks.
 */
package com.melvavan.client.models;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;

import com.melvavan.client.utils.ImageUtils;

import java.io.FileOutputStream;
import java.io.IOException;

public abstract class GetRotatedImageTask extends AsyncTask<String, Void, String> {
    /**
     * Limit handed to ImageUtils for choosing the sampling of the decoded bitmap.
     */
    private static final long MAX_IMAGE_SIZE = 1000000;
    private static final int COMPRESS_QUALITY = 50;

    @Override
    protected String doInBackground(String... params) {
        String filePath = params[0];
        Bitmap bitmap = ImageUtils.decodeMaxSampledBitmapFromFile(filePath, MAX_IMAGE_SIZE);
        if (bitmap == null) {
            return null;
        }
        try {
            ExifInterface exif = new ExifInterface(filePath);

            // Any orientation other than the three rotations, including mirrored ones, leaves the
            // matrix as identity, so the bitmap is re-created unrotated.
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.preRotate(90);
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.preRotate(180);
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.preRotate(270);
            }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // Each call gets a new numbered name in the tmp directory, which PathManager empties
            // when it starts.
            String tempFilePath = PathManager.getInstance().getTempFileName("jpg");
            FileOutputStream fos = new FileOutputStream(tempFilePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, fos);
            fos.close();
            bitmap.recycle();
            return tempFilePath;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
