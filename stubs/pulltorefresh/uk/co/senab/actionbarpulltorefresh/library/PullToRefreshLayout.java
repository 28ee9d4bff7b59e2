// Stand-in for the ActionBar-PullToRefresh library's PullToRefreshLayout: a FrameLayout whose
// pullable children, pulled down from their top far enough, start a refresh and tell the
// listener. A progress bar along the top edge follows the pull, and runs while refreshing.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
    // How far, in dp, a pull goes before it starts a refresh.
    private static final int REFRESH_DISTANCE_DP = 96;

    private final int touchSlop;
    private final float refreshDistance;
    private boolean allChildrenPullable;
    private OnRefreshListener listener;
    private boolean refreshing;
    private ProgressBar indicator;
    // The pull in progress: the child it began on, where it began, and whether it passed the slop.
    private View pulledView;
    private float startY;
    private boolean pulling;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshDistance = REFRESH_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
    }

    void setup(boolean allChildrenPullable, OnRefreshListener listener) {
        this.allChildrenPullable = allChildrenPullable;
        this.listener = listener;
    }

    /**
     * Shows or hides the running indicator. The listener is told only of refreshes the user pulls.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        ProgressBar bar = getIndicator();
        bar.setIndeterminate(refreshing);
        bar.setVisibility(refreshing ? VISIBLE : GONE);
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return trackPull(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached when a pull was intercepted, or when no child took the touch.
        return trackPull(event) || (event.getActionMasked() == MotionEvent.ACTION_DOWN && pulledView != null);
    }

    /**
     * Follows a pull through its events; true once it moved down past the slop on a pullable
     * child that shows its top.
     */
    private boolean trackPull(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pulledView = allChildrenPullable && !refreshing ? findChildAt(event.getX(), event.getY()) : null;
                startY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pulledView == null) {
                    break;
                }
                float distance = event.getY() - startY;
                if (!pulling && distance > touchSlop && !pulledView.canScrollVertically(-1)) {
                    pulling = true;
                }
                if (pulling) {
                    ProgressBar bar = getIndicator();
                    bar.setIndeterminate(false);
                    bar.setMax(100);
                    bar.setProgress((int) (100 * Math.min(Math.max(distance, 0) / refreshDistance, 1)));
                    bar.setVisibility(VISIBLE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasPulling = pulling;
                View view = pulledView;
                pulledView = null;
                pulling = false;
                if (!wasPulling) {
                    break;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getY() - startY >= refreshDistance) {
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefreshStarted(view);
                    }
                } else {
                    setRefreshing(false);
                }
                return true;
        }
        return pulling;
    }

    private View findChildAt(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != indicator && child.getVisibility() == VISIBLE
                    && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    /**
     * The bar is added on first use, after the layout's own children, so it is drawn over them.
     */
    private ProgressBar getIndicator() {
        if (indicator == null) {
            indicator = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            indicator.setVisibility(GONE);
            addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        return indicator;
    }
}
