/*
 * Wraps the lstView list found by id through the given finder.
 */
package app.views;

import android.widget.ListView;

import com.lorrilio.autosmsussdcall.R;

public class ListViews {
	public ListView listView;

	public ListViews(ViewFinder finder) {
		listView = (ListView) finder.findView(R.id.lstView);
    }
}
