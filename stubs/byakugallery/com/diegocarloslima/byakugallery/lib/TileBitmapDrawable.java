// Stand-in for the ByakuGallery library's TileBitmapDrawable: a drawable for a large image file.
// The file is decoded in the background, sampled down so that no side exceeds MAX_DECODED_SIZE,
// and drawn stretched to the image's full size, which stays its intrinsic size.
package com.diegocarloslima.byakugallery.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TileBitmapDrawable extends Drawable {
    private static final int MAX_DECODED_SIZE = 2048;
    private static final Executor DECODER = Executors.newSingleThreadExecutor();
    // The latest request for each view; an older one that finishes later is dropped.
    private static final Map<ImageView, Object> REQUESTS = new WeakHashMap<ImageView, Object>();

    /**
     * Told on the calling thread when decoding starts, and on the main thread when it has ended,
     * whether or not the file could be decoded.
     */
    public interface OnInitializeListener {
        void onStartInitialization();

        void onEndInitialization();
    }

    private final Bitmap bitmap;
    private final int width;
    private final int height;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private TileBitmapDrawable(Bitmap bitmap, int width, int height) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }

    /**
     * Shows placeHolder (if any) on imageView, then decodes the image at path and sets it on
     * imageView as a TileBitmapDrawable.
     */
    public static void attachTileBitmapDrawable(final ImageView imageView, final String path,
                                                Drawable placeHolder, final OnInitializeListener listener) {
        final Object request = new Object();
        REQUESTS.put(imageView, request);
        if (placeHolder != null) {
            imageView.setImageDrawable(placeHolder);
        }
        if (listener != null) {
            listener.onStartInitialization();
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        DECODER.execute(new Runnable() {
            @Override
            public void run() {
                final TileBitmapDrawable drawable = decode(path);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (REQUESTS.get(imageView) == request) {
                            REQUESTS.remove(imageView);
                            if (drawable != null) {
                                imageView.setImageDrawable(drawable);
                            }
                        }
                        if (listener != null) {
                            listener.onEndInitialization();
                        }
                    }
                });
            }
        });
    }

    private static TileBitmapDrawable decode(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (width / options.inSampleSize > MAX_DECODED_SIZE || height / options.inSampleSize > MAX_DECODED_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap == null ? null : new TileBitmapDrawable(bitmap, width, height);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return bitmap.hasAlpha() || paint.getAlpha() < 255 ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }
}
