/*
 * An ImageView that draws either the file at imageFilePath or a default resource, scaled to the
 * view's size and given rounded corners when radius is above zero. resetCorneredImage is the
 * single drawing path. It does nothing until the view has a size, so onLayout calls it again
 * whenever the bounds change. File images are decoded on an AsyncTask, and any earlier task is
 * cancelled first. Subclasses set imageFilePath and then call resetCorneredImage.
 */
package com.melvavan.client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melvavan.client.R;
import com.melvavan.client.utils.ImageUtils;

public class RoundCornerImageView extends ImageView {
    /**
     * The corner radius in pixels; 0 leaves the corners square.
     */
    protected int radius;
    protected String imageFilePath;
    private int defaultResourceId;
    /**
     * The most recent decode task, kept so that a newer request can cancel it.
     */
    private GetRoundedCornerBitmapTask getRoundedCornerBitmapTask = null;

    private class GetRoundedCornerBitmapTask extends AsyncTask<String, Void, Bitmap> {
        private int width;
        private int height;
        /**
         * The size and radius are copied when the task is built, so later changes to the view do
         * not affect a decode already running.
         */
        private int radius;

        private GetRoundedCornerBitmapTask(int width, int height, int radius) {
            this.width = width;
            this.height = height;
            this.radius = radius;
        }

        @Override
        protected Bitmap doInBackground(String... img) {
            // The file is decoded sampled toward the target size and then centre-cropped to
            // exactly width by height.
            Bitmap origBitmap = decodeFile(img[0], width, height);
            if (radius > 0) {
                origBitmap = ImageUtils.getRoundedCornerBitmap(origBitmap, radius);
            }
            return origBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // This runs on the UI thread. AsyncTask skips onPostExecute for a cancelled task, so
            // an older path cannot replace a newer image.
            setImageBitmap(bitmap);
        }
    }

    /**
     * This constructor reads no attributes and does not draw; the first draw comes from onLayout.
     */
    public RoundCornerImageView(Context context) {
        super(context);
        radius = 0;
        defaultResourceId = android.R.color.transparent;
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 0;
        defaultResourceId = android.R.color.transparent;
        readStyleParameters(context, attrs);
        // At construction the width is still 0, so this call returns at once and the first real
        // draw happens in onLayout.
        resetCorneredImage();
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        radius = 0;
        defaultResourceId = android.R.color.transparent;
        readStyleParameters(context, attrs);
        resetCorneredImage();
    }

    private void readStyleParameters(Context context, AttributeSet attributeSet) {
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.RoundCornerImageView);
        assert a != null;
        try {
            // The corner radius in pixels and the default image; both fall back
            // when unset.
            radius = a.getDimensionPixelSize(R.styleable.RoundCornerImageView_cornerRadius, 0);
            defaultResourceId = a.getResourceId(R.styleable.RoundCornerImageView_defaultDrawable, android.R.color.transparent);
        } finally {
            a.recycle();
        }
    }

    protected  void resetCorneredImage() {
        // Before layout the sizes are 0 and no bitmap can be scaled to them.
        if(getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        if(imageFilePath == null) {
            // Transparent is set directly, with no bitmap decoding or rounding.
            if(defaultResourceId == android.R.color.transparent) {
                setImageResource(defaultResourceId);
            } else {
                // decodeResource returns null for drawables that are not bitmaps, such as XML
                // shapes; these are instead drawn into a bitmap at the view's size.
                Bitmap defaultImg = BitmapFactory.decodeResource(getResources(), defaultResourceId);
                if(defaultImg == null) {
                    defaultImg = ImageUtils.drawableToBitmap(getResources().getDrawable(defaultResourceId), getWidth(), getHeight());
                } else {
                    defaultImg = Bitmap.createScaledBitmap(defaultImg, getWidth(), getHeight(), true);
                }
                if (radius > 0) {
                    defaultImg = ImageUtils.getRoundedCornerBitmap(defaultImg, radius);
                }
                setImageBitmap(defaultImg);
            }
        } else {
            if(getRoundedCornerBitmapTask != null) {
                // cancel(true) may interrupt the running decode.
                getRoundedCornerBitmapTask.cancel(true);
            }
            getRoundedCornerBitmapTask = new GetRoundedCornerBitmapTask(getWidth(), getHeight(), radius);
            getRoundedCornerBitmapTask.execute(imageFilePath);
        }
    }

    protected Bitmap decodeFile(String filePath, int reqWidth, int reqHeight) {
        return ImageUtils.drawOnCenterCrop(ImageUtils.decodeSampledBitmapFromFile(filePath, reqWidth, reqHeight), reqWidth, reqHeight);
    }

    @Override
    protected void onLayout (boolean changed,
                             int left,
                             int top,
                             int right,
                             int bottom) {
        // changed is true when the view's size or position changed, which is when the drawn bitmap
        // must be rebuilt.
        if(changed) {
           resetCorneredImage();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setImageFilePath(String filePath) {
        // An unchanged path is ignored, so repeated calls do not restart the decode.
        if(!filePath.equals(imageFilePath)) {
            imageFilePath = filePath;
            resetCorneredImage();
        }
    }
}
