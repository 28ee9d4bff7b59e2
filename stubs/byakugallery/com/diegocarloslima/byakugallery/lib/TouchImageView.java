// Stand-in for the ByakuGallery library's TouchImageView: an ImageView that shows its drawable
// through a matrix the user changes by pinching (zoom), dragging (pan) and double tapping (zoom in
// at the tap, or back to the fitted size). The matrix maps the drawable's own pixels to the view.
package com.diegocarloslima.byakugallery.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    private static final float DEFAULT_MAX_SCALE = 3f;

    /**
     * Told of every change of the matrix, of its scale, and of single taps.
     */
    public interface Listener {
        void onMatrixChanged();

        void onScaleFactorChanged();

        void onClick(MotionEvent e);
    }

    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private Listener listener;
    // maxScale is a multiple of the smallest allowed scale; minSize is the least length, in view
    // pixels, that each side of the image keeps on screen.
    private float maxScale = DEFAULT_MAX_SCALE;
    private int minSize;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(getScaledFactor() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scaleDetector.isInProgress()) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix(false);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float minScale = getMinScale();
                if (getScaledFactor() > minScale * 1.01f) {
                    zoom(minScale, e.getX(), e.getY());
                } else {
                    zoom(minScale * maxScale, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onClick(e);
                }
                return true;
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A copy of the matrix from the drawable's pixels to the view.
     */
    public Matrix getCurrentMatrix() {
        return new Matrix(matrix);
    }

    /**
     * View pixels per drawable pixel.
     */
    public float getScaledFactor() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public int getOriginalWidth() {
        Drawable drawable = getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicWidth();
    }

    public int getOriginalHeight() {
        Drawable drawable = getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicHeight();
    }

    /**
     * Zooming out stops once the shorter side of the image would be shorter than minSize.
     */
    public void setMinSize(int minSize) {
        this.minSize = minSize;
        resetToInitialState();
    }

    /**
     * Zooming in stops at maxScale times the fitted size.
     */
    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    /**
     * Shows the whole image centred at its smallest allowed scale.
     */
    public void resetToInitialState() {
        if (matrix == null) {
            // called by ImageView's constructor, before this class is set up
            return;
        }
        float scale = getMinScale();
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - getOriginalWidth() * scale) / 2, (getHeight() - getOriginalHeight() * scale) / 2);
        applyMatrix(true);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetToInitialState();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetToInitialState();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // A pinch belongs to the image, so the parent (a pager) must not take it for a swipe.
        if (event.getPointerCount() > 1 && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * True while the zoomed image can still be panned in that direction, so a parent pager pages
     * only once the image shows its edge.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (getDrawable() == null) {
            return false;
        }
        matrix.getValues(values);
        float left = values[Matrix.MTRANS_X];
        float right = left + getOriginalWidth() * values[Matrix.MSCALE_X];
        return direction > 0 ? right > getWidth() + 1 : left < -1;
    }

    private float getMinScale() {
        int width = getOriginalWidth();
        int height = getOriginalHeight();
        if (width <= 0 || height <= 0 || getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        float fit = Math.min((float) getWidth() / width, (float) getHeight() / height);
        return Math.max(fit, (float) minSize / Math.min(width, height));
    }

    private void zoom(float scale, float focusX, float focusY) {
        float minScale = getMinScale();
        scale = Math.max(minScale, Math.min(scale, minScale * maxScale));
        float factor = scale / getScaledFactor();
        matrix.postScale(factor, factor, focusX, focusY);
        applyMatrix(factor != 1f);
    }

    /**
     * Keeps the image on screen (centred along a side shorter than the view, edges outside the
     * view along a longer one), shows the matrix and tells the listener.
     */
    private void applyMatrix(boolean scaleChanged) {
        matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        values[Matrix.MTRANS_X] = clampTranslation(values[Matrix.MTRANS_X], getOriginalWidth() * scale, getWidth());
        values[Matrix.MTRANS_Y] = clampTranslation(values[Matrix.MTRANS_Y], getOriginalHeight() * scale, getHeight());
        matrix.setValues(values);
        setImageMatrix(matrix);
        if (listener != null) {
            listener.onMatrixChanged();
            if (scaleChanged) {
                listener.onScaleFactorChanged();
            }
        }
    }

    private static float clampTranslation(float translation, float imageSize, float viewSize) {
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2;
        }
        return Math.max(viewSize - imageSize, Math.min(translation, 0));
    }
}
