/*
 * Binds the single header label of a list group; SelectableHeaderViews reuses this id.
 */
package app.views;

import android.widget.TextView;

import com.lorrilio.autosmsussdcall.R;

public class ListHeaderViews {
	public TextView listHeaderText;

	public ListHeaderViews(ViewFinder finder) {
		listHeaderText = (TextView) finder.findView(R.id.lblListHeader);
    }
}
