/*
 * Holds the browse screen's button, expandable list and swipe-to-refresh container, looked up once
 * by id when constructed.
 */
package app.views;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.lorrilio.autosmsussdcall.R;

public class BrowseViews {
	public Button showInputButton;

	public ExpandableListView expandableBrowse;
	public SwipeRefreshLayout swipeRefresh;

	public BrowseViews(ViewFinder finder) {
		showInputButton = (Button) finder.findView(R.id.btnShowInput);
		expandableBrowse = (ExpandableListView) finder.findView(R.id.expandableBrowse);
		// LogViews uses the same swipeRefreshLayout id, and each holder resolves it within its own
		// finder's root.
		swipeRefresh = (SwipeRefreshLayout) finder.findView(R.id.swipeRefreshLayout);
	}
}
