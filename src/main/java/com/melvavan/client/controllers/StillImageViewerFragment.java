/*
 * Shows one still image from the local file cache in a zoomable TouchImageView, as the
 * single-frame form of ImageViewerFragment. The image is attached as a tiled drawable read from
 * the cached path of the remote file id, with a progress bar shown while it initializes. Matrix
 * changes redraw the markers, and scale and click events are passed to the inherited listener.
 * Position and size queries read the view's current transform matrix. Playback and seek calls are
 * no-ops because there is only one frame.
 */
package com.melvavan.client.controllers;

import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.diegocarloslima.byakugallery.lib.TileBitmapDrawable;
import com.diegocarloslima.byakugallery.lib.TouchImageView;
import com.melvavan.client.R;
import com.melvavan.client.models.FileCacheManager;

public class StillImageViewerFragment extends ImageViewerFragment {
    private TouchImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_still_image_viewer,
                                     container, false);
        final View progressBar = view.findViewById(R.id.progress_bar);

        imageView = (TouchImageView)view.findViewById(R.id.image_view);
        // MAX_SCALE is the inherited zoom limit shared with the other viewer fragments.
        imageView.setMaxScale(MAX_SCALE);

        // Without image file info, neither the drawable, the listener nor the marker views are set
        // up. markerLayout and cursorView stay unset in that case.
        if (getImageFileInfo() != null) {
            // The file is read from the cache path for the remote file id, so it must already be
            // present in FileCacheManager's cache. The progress bar covers the initialization of
            // the tiles.
            TileBitmapDrawable.attachTileBitmapDrawable(imageView,
                    FileCacheManager.getInstance().getCachedFilePath(getImageFileInfo().remoteFileInfo.fid),
                    null,
                    new TileBitmapDrawable.OnInitializeListener() {
                        @Override
                        public void onStartInitialization() {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onEndInitialization() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
            imageView.setListener(new TouchImageView.Listener() {
                @Override
                public void onMatrixChanged() {
                    // Any pan or zoom changes the matrix, so markers are redrawn to stay aligned
                    // with the image content.
                    updateMarkers();
                }

                @Override
                public void onScaleFactorChanged() {
                    if (listener != null) {
                        listener.onScaleFactorChanged();
                    }
                }

                @Override
                public void onClick(MotionEvent motionEvent) {
                    if (listener != null) {
                        listener.onClick(motionEvent);
                    }
                }
            });

            // Marker and cursor views are inherited fields that drawMarkers uses for positioning.
            markerLayout = (FrameLayout)view.findViewById(R.id.marker_layout);
            cursorView = (ImageView)view.findViewById(R.id.record_cursor);
        }

        return view;
    }

    @Override
    protected void updateMarkers() {
        if (markers != null) {
            // A still image has a single frame, so only the first marker set is drawn.
            drawMarkers(markers.get(0));
        }
    }

    @Override
    public Point getImageAbsulotePositon() {
        Point point = new Point();
        float[] values = new float[9];
        int[] location = new int[2];
        // The absolute position is the view's screen position plus the matrix translation. For
        // example, a view at screen (0, 100) with translation (20, -30) gives (20, 70).
        imageView.getLocationOnScreen(location);
        imageView.getCurrentMatrix().getValues(values);
        point.x = (int)(location[0] + values[Matrix.MTRANS_X]);
        point.y = (int)(location[1] + values[Matrix.MTRANS_Y]);

        return point;
    }

    @Override
    public float getScaledFactor() {
        return imageView.getScaledFactor();
    }

    @Override
    public int getOriginalWidth() {
        return imageView.getOriginalWidth();
    }

    @Override
    public int getOriginalHeight() {
        return imageView.getOriginalHeight();
    }

    /**
     * Seek, start, stop, play and pause have nothing to act on for a single still image, so they
     * are empty.
     */
    @Override
    public void seekToFrame(int frame) {
        // do nothing
    }

    @Override
    public void seekToTime(int msec) {
        // do nothing
    }

    @Override
    public void start() {
        // do nothing
    }

    @Override
    public void stop() {
        // do nothing
    }

    @Override
    public void play() {
        // do nothing
    }

    @Override
    public void pause() {
        // do nothing
    }

    @Override
    protected boolean needFadeOut() {
        return false;
    }

    @Override
    public void updateLayout() {
        // Returns the image to its initial scale and translation, which drops any user zoom or
        // pan.
        imageView.resetToInitialState();
    }

    @Override
    public int getTotalFrames() {
        // a still image has a single frame
        return 1;
    }

    @Override
    public int getCurrntFrame() {
        return 1;
    }

    @Override
    public Point getImageRelativePosition() {
        float[] values = new float[9];
        imageView.getCurrentMatrix().getValues(values);

        // Unlike getImageAbsulotePositon, this is relative to the image view itself: only the
        // matrix translation, truncated to int.
        return new Point((int)values[Matrix.MTRANS_X], (int)values[Matrix.MTRANS_Y]);
    }
}
