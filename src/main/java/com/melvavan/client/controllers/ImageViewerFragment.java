/*
 * Abstract base for viewing a still image or a movie, with a cursor and text markers overlaid on
 * the displayed picture. getInstance is the factory: it picks VideoViewerFragment for MOVIE files
 * and StillImageViewerFragment otherwise, and it stores the file info. Subclasses supply the
 * scale, image position, frame and playback operations. The base class converts image coordinates
 * to view coordinates as image * getScaledFactor() + getImageRelativePosition(). setMarkers and
 * setShowMarkers store state and then call the subclass's updateMarkers, while drawMarkers places
 * each visible label at a corner that keeps it on screen and, where possible, off other markers'
 * anchor points.
 */
package com.melvavan.client.controllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvavan.client.R;
import com.melvavan.client.models.protocols.GetSessionContentTask;
import com.melvavan.client.utils.DLog;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class ImageViewerFragment extends Fragment {

    /**
     * Duration in milliseconds of the alpha fade applied to markers when needFadeOut() is true.
     */
    private static final int MARKER_FADE_OUT_TIME = 1000; // 1 second
    protected static final int MAX_SCALE = 3;
    protected ImageView cursorView;
    protected FrameLayout markerLayout;
    private GetSessionContentTask.ImageFileInfo imageFileInfo;
    protected Listener listener;
    /**
     * Marker lists keyed by an integer; how the keys are used is up to each subclass's
     * updateMarkers.
     */
    protected Map<Integer, List<MarkerInfo>> markers;
    /**
     * Gates drawMarkers: while false, it draws nothing and only clears old markers in non-fading
     * mode.
     */
    private boolean showedMarker;

    public GetSessionContentTask.ImageFileInfo getImageFileInfo() {
        return imageFileInfo;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * call this instead of constructor, the method will create different instances of viewer
     * according to the imageFileInfo
     *
     * @param imageFileInfo basic information of the image/movie file
     * @return ImageViewerFragment according to imageFileInfo
     */
    public static ImageViewerFragment getInstance(GetSessionContentTask.ImageFileInfo imageFileInfo) {
        ImageViewerFragment imageViewerFragment;
        // Any other file type gets the still-image viewer.
        if (imageFileInfo.fileType == GetSessionContentTask.FILE_TYPE.MOVIE) {
            imageViewerFragment = new VideoViewerFragment();
        } else {
            imageViewerFragment = new StillImageViewerFragment();
        }

        // Set here rather than through a constructor, so an instance made any other way keeps
        // imageFileInfo null.
        imageViewerFragment.imageFileInfo = imageFileInfo;

        return imageViewerFragment;
    }

    public abstract int getTotalFrames();

    public abstract int getCurrntFrame();

    public abstract float getScaledFactor();

    public abstract Point getImageRelativePosition();

    public abstract Point getImageAbsulotePositon();

    public abstract int getOriginalWidth();

    public abstract int getOriginalHeight();

    public void setCursorPosition(int x, int y) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cursorView.getLayoutParams();
        Point point = getImageRelativePosition();
        // center the cursor on the scaled image position
        layoutParams.leftMargin = (int) (x * getScaledFactor() + point.x - cursorView.getWidth() / 2);
        layoutParams.topMargin = (int) (y * getScaledFactor() + point.y - cursorView.getHeight() / 2);
        cursorView.setLayoutParams(layoutParams);
        cursorView.setVisibility(View.VISIBLE);
    }

    public void hideCursor() {
        cursorView.setVisibility(View.GONE);
    }

    public abstract void play();

    public abstract void pause();

    public abstract void stop();

    public abstract void start();

    public abstract void seekToTime(int milliseconds);

    public abstract void seekToFrame(int frame);

    public abstract void updateLayout();

    public void setMarkers(Map<Integer, List<MarkerInfo>> markers) {
        this.markers = markers;
        updateMarkers();
    }

    public void setShowMarkers(boolean showMarkers) {
        this.showedMarker = showMarkers;
        updateMarkers();
    }

    /**
     * Called after every change to the markers or to the show flag.
     */
    protected abstract void updateMarkers();

    /**
     * When true, drawn markers fade out and remove themselves, and drawMarkers does not clear
     * earlier ones.
     */
    protected abstract boolean needFadeOut();

    /**
     * The direction names the label corner that sits on the anchor point. TOP_LEFT puts the label
     * right of and below the point, and BOTTOM_RIGHT puts it left of and above it, hence the width
     * and height offsets.
     */
    private void drawMarker(DIRECTION direction, MarkerInfo markerInfo, int width, int height) {
        TextView marker;
        FrameLayout.LayoutParams layoutParams;
        switch (direction) {
            case TOP_LEFT:
                marker = (TextView) getActivity().getLayoutInflater().inflate(R.layout.marker_top_left, markerLayout, false);
                layoutParams = (FrameLayout.LayoutParams) marker.getLayoutParams();
                layoutParams.leftMargin = markerInfo.x;
                layoutParams.topMargin = markerInfo.y;
                break;
            case TOP_RIGHT:
                marker = (TextView) getActivity().getLayoutInflater().inflate(R.layout.marker_top_right, markerLayout, false);
                layoutParams = (FrameLayout.LayoutParams) marker.getLayoutParams();
                layoutParams.leftMargin = markerInfo.x - width;
                layoutParams.topMargin = markerInfo.y;
                break;
            case BOTTOM_LEFT:
                marker = (TextView) getActivity().getLayoutInflater().inflate(R.layout.marker_down_left, markerLayout, false);
                layoutParams = (FrameLayout.LayoutParams) marker.getLayoutParams();
                layoutParams.leftMargin = markerInfo.x;
                layoutParams.topMargin = markerInfo.y - height;
                break;
            case BOTTOM_RIGHT:
                marker = (TextView) getActivity().getLayoutInflater().inflate(R.layout.marker_down_right, markerLayout, false);
                layoutParams = (FrameLayout.LayoutParams) marker.getLayoutParams();
                layoutParams.leftMargin = markerInfo.x - width;
                layoutParams.topMargin = markerInfo.y - height;
                break;
            default:
                DLog.error(this, "This should never happen");
                return;
        }

        marker.setText(markerInfo.content);

        marker.setLayoutParams(layoutParams);

        markerLayout.addView(marker);
        if (needFadeOut()) {
            // Each fading marker removes its own view when the animation ends, so fading markers
            // need no clearing.
            final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(marker, "alpha", 1f, 0f);
            alphaAnimator.setDuration(MARKER_FADE_OUT_TIME);
            final TextView view = marker;
            alphaAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    markerLayout.removeView(view);
                }
            });
            alphaAnimator.start();
        }
    }

    protected void clearMarkers() {
        // Removes every child of markerLayout, going from the last index down so that each removal
        // leaves the remaining indices valid.
        for (int i = markerLayout.getChildCount() - 1; i >= 0; i--) {
            markerLayout.removeViewAt(i);
        }
    }

    private enum DIRECTION {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }
    /**
     * Preference order for each quadrant of the anchor point. drawMarkers walks this order and
     * draws with the first direction that is still a candidate; each table lists all four
     * directions.
     */
    private static final DIRECTION[] CHOOSE_ORDER_FOR_MARKER_IN_TOP_LEFT = new DIRECTION[]{
            DIRECTION.BOTTOM_RIGHT, DIRECTION.BOTTOM_LEFT, DIRECTION.TOP_RIGHT, DIRECTION.TOP_LEFT
    };
    private static final DIRECTION[] CHOOSE_ORDER_FOR_MARKER_IN_BOTTOM_LEFT = new DIRECTION[]{
            DIRECTION.TOP_RIGHT, DIRECTION.TOP_LEFT, DIRECTION.BOTTOM_RIGHT, DIRECTION.BOTTOM_LEFT
    };
    private static final DIRECTION[] CHOOSE_ORDER_FOR_MARKER_IN_TOP_RIGHT = new DIRECTION[]{
            DIRECTION.BOTTOM_LEFT, DIRECTION.BOTTOM_RIGHT, DIRECTION.TOP_LEFT, DIRECTION.TOP_RIGHT
    };
    private static final DIRECTION[] CHOOSE_ORDER_FOR_MARKER_IN_BOTTOM_RIGHT = new DIRECTION[]{
            DIRECTION.TOP_LEFT, DIRECTION.TOP_RIGHT, DIRECTION.BOTTOM_LEFT, DIRECTION.BOTTOM_RIGHT
    };
    protected void drawMarkers(List<MarkerInfo> markers) {
        // In fade-out mode old markers are left to fade on their own; otherwise the previous set
        // is removed before redrawing.
        if (!needFadeOut()) {
            clearMarkers();
        }

        if (!showedMarker || markers == null) {
            return;
        }

        // Copies are made in view coordinates, so the caller's MarkerInfo objects keep their image
        // coordinates; points outside the layout bounds are dropped.
        List<MarkerInfo> showedMarkers = new LinkedList<>();
        // Rect.contains includes the left and top edges but excludes the right and bottom, so a
        // point exactly at the layout's width or height counts as outside.
        Rect markerRect = new Rect(0, 0, markerLayout.getWidth(), markerLayout.getHeight());
        Point point = getImageRelativePosition();
        for (MarkerInfo oldMarker : markers) {
            MarkerInfo newMarker = new MarkerInfo();
            newMarker.x = (int) (oldMarker.x * getScaledFactor() + point.x);
            newMarker.y = (int) (oldMarker.y * getScaledFactor() + point.y);

            if (markerRect.contains(newMarker.x, newMarker.y)) {
                newMarker.content = oldMarker.content;
                newMarker.id = oldMarker.id;
                showedMarkers.add(newMarker);
            }
        }

        // Inflation below needs the activity, so a detached fragment stops here.
        if (getActivity() == null) {
            return;
        }
        // One reusable label, never added to the layout, is measured with each text to learn the
        // label size before a corner is chosen.
        TextView tempMarker = (TextView) getActivity().getLayoutInflater().inflate(R.layout.marker_down_left, markerLayout, false);
        for (MarkerInfo marker : showedMarkers) {
            tempMarker.setText(marker.content);
            tempMarker.measure(
                    View.MeasureSpec.makeMeasureSpec(markerLayout.getWidth(),
                            View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(markerLayout.getHeight(),
                            View.MeasureSpec.AT_MOST));

            // Each test checks only the label's far corner. Because the anchor is already inside
            // the bounds and the label is an axis-aligned rectangle, that corner being inside
            // means the whole label fits in that direction.
            List<DIRECTION> candidatesForBg = new LinkedList<>();
            if (markerRect.contains(marker.x - tempMarker.getMeasuredWidth(), marker.y - tempMarker.getMeasuredHeight())) {
                candidatesForBg.add(DIRECTION.BOTTOM_RIGHT);
            }
            if (markerRect.contains(marker.x - tempMarker.getMeasuredWidth(), marker.y + tempMarker.getMeasuredHeight())) {
                candidatesForBg.add(DIRECTION.TOP_RIGHT);
            }
            if (markerRect.contains(marker.x + tempMarker.getMeasuredWidth(), marker.y + tempMarker.getMeasuredHeight())) {
                candidatesForBg.add(DIRECTION.TOP_LEFT);
            }
            if (markerRect.contains(marker.x + tempMarker.getMeasuredWidth(), marker.y - tempMarker.getMeasuredHeight())) {
                candidatesForBg.add(DIRECTION.BOTTOM_LEFT);
            }

            // if only one is ok then we could skip collision detection
            if (candidatesForBg.size() == 1) {
                drawMarker(candidatesForBg.get(0), marker, tempMarker.getMeasuredWidth(), tempMarker.getMeasuredHeight());
                continue;
            } else if (candidatesForBg.size() == 0) {
                // When no direction fits, the label extends toward the larger halves: an anchor in
                // the left half goes right, and one in the top half goes down. Example: in a
                // 1000x800 layout, (900, 100) gets TOP_RIGHT, which extends left and down.
                if (marker.x < markerRect.width() / 2) {
                    if (marker.y < markerRect.height() / 2) {
                        drawMarker(DIRECTION.TOP_LEFT, marker, tempMarker.getMeasuredWidth(), tempMarker.getMeasuredHeight());
                    } else {
                        drawMarker(DIRECTION.BOTTOM_LEFT, marker, tempMarker.getMeasuredWidth(), tempMarker.getMeasuredHeight());
                    }
                } else {
                    if (marker.y < markerRect.height() / 2) {
                        drawMarker(DIRECTION.TOP_RIGHT, marker, tempMarker.getMeasuredWidth(), tempMarker.getMeasuredHeight());
                    } else {
                        drawMarker(DIRECTION.BOTTOM_RIGHT, marker, tempMarker.getMeasuredWidth(), tempMarker.getMeasuredHeight());
                    }
                }
                continue;
            }

            // do collision detection
            List<DIRECTION> candidatesForOtherMarker = new LinkedList<>();
            for (DIRECTION direction : candidatesForBg) {
                Rect rect;
                switch (direction) {
                    case TOP_LEFT:
                        rect = new Rect(marker.x, marker.y, marker.x + tempMarker.getMeasuredWidth(),
                                marker.y + tempMarker.getMeasuredHeight());
                        break;
                    case TOP_RIGHT:
                        rect = new Rect(marker.x - tempMarker.getMeasuredWidth(), marker.y,
                                marker.x , marker.y + tempMarker.getMeasuredHeight());
                        break;
                    case BOTTOM_LEFT:
                        rect = new Rect(marker.x, marker.y - tempMarker.getMeasuredHeight(),
                                marker.x + tempMarker.getMeasuredWidth(), marker.y);
                        break;
                    case BOTTOM_RIGHT:
                        rect = new Rect(marker.x - tempMarker.getMeasuredWidth(), marker.y - tempMarker.getMeasuredHeight(),
                                marker.x, marker.y);
                        break;
                    default:
                        DLog.error(this, "Error type, should never happen");
                        continue;
                }

                boolean collision = false;
                for (MarkerInfo otherMarker : showedMarkers) {
                    if (otherMarker != marker && rect.contains(otherMarker.x, otherMarker.y)) {
                        collision = true;
                        break;
                    }
                }

                if (!collision) {
                    candidatesForOtherMarker.add(direction);
                }
            }

            if (candidatesForOtherMarker.size() == 1) {
                drawMarker(candidatesForOtherMarker.get(0), marker, tempMarker.getMeasuredWidth(), tempMarker.getMeasuredHeight());
                continue;
            } else if (candidatesForOtherMarker.size() == 0) {
                // If every fitting direction covers another anchor, the marker falls back to all
                // fitting directions rather than being dropped.
                candidatesForOtherMarker = candidatesForBg;
            }

            // At this point at least two candidates remain and each order table holds all four
            // directions, so the loop below draws exactly once.
            DIRECTION[] chooseOrder;
            if (marker.x < markerRect.width() / 2) {
                if (marker.y < markerRect.height() / 2) {
                    chooseOrder = CHOOSE_ORDER_FOR_MARKER_IN_TOP_LEFT;
                } else {
                    chooseOrder = CHOOSE_ORDER_FOR_MARKER_IN_BOTTOM_LEFT;
                }
            } else {
                if (marker.y < markerRect.height() / 2) {
                    chooseOrder = CHOOSE_ORDER_FOR_MARKER_IN_TOP_RIGHT;
                } else {
                    chooseOrder = CHOOSE_ORDER_FOR_MARKER_IN_BOTTOM_RIGHT;
                }
            }

            for (DIRECTION direction : chooseOrder) {
                if (candidatesForOtherMarker.contains(direction)) {
                    drawMarker(direction, marker, tempMarker.getMeasuredWidth(), tempMarker.getMeasuredHeight());
                    break;
                }
            }
        }
    }

    /**
     * Input markers carry image coordinates. drawMarkers builds copies with view coordinates and
     * copies id and content only for points inside the layout.
     */
    public static class MarkerInfo {
        public int x;
        public int y;
        public int id;
        public String content;
    }

    public interface Listener {
        void onClick(MotionEvent motionEvent);

        void onScaleFactorChanged();

        void onCurrentFrameUpdate();

        public void onTotalFrameUpdate();
    }
}
