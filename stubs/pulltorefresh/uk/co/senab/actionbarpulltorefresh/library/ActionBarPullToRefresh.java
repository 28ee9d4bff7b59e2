// Stand-in for the ActionBar-PullToRefresh library's ActionBarPullToRefresh: the builder that
// chooses which children of a PullToRefreshLayout can be pulled and who is told of a refresh.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {
    private boolean allChildrenPullable;
    private OnRefreshListener listener;

    private ActionBarPullToRefresh() {
    }

    /**
     * The indicator is drawn inside the layout, so the activity is not needed.
     */
    public static ActionBarPullToRefresh from(Activity activity) {
        return new ActionBarPullToRefresh();
    }

    /**
     * Every child of the layout starts a refresh when pulled down from its top. Without this no
     * child can be pulled, and only setRefreshing shows the indicator.
     */
    public ActionBarPullToRefresh allChildrenArePullable() {
        allChildrenPullable = true;
        return this;
    }

    public ActionBarPullToRefresh listener(OnRefreshListener listener) {
        this.listener = listener;
        return this;
    }

    public void setup(PullToRefreshLayout layout) {
        layout.setup(allChildrenPullable, listener);
    }
}
