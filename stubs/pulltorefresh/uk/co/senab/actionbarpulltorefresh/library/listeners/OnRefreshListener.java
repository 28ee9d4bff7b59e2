// Stand-in for the ActionBar-PullToRefresh library's OnRefreshListener: told when the user's pull
// on a PullToRefreshLayout starts a refresh.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    /**
     * @param view the pulled child of the PullToRefreshLayout
     */
    void onRefreshStarted(View view);
}
