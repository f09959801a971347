/*
 * Binds the log screen's expandable list and its swipe-to-refresh container, which shares its id
 * with the one in BrowseViews.
 */
package app.views;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ExpandableListView;

import com.lorrilio.autosmsussdcall.R;

public class LogViews {
	public ExpandableListView expandableLog;
	public SwipeRefreshLayout swipeRefresh;

	public LogViews(ViewFinder finder) {
		expandableLog = (ExpandableListView) finder.findView(R.id.expandableLog);
		swipeRefresh = (SwipeRefreshLayout) finder.findView(R.id.swipeRefreshLayout);
	}
}
