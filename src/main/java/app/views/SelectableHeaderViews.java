/*
 * Binds a list header's checkbox and label; the label uses the same lblListHeader id as
 * ListHeaderViews.
 */
package app.views;

import android.widget.CheckBox;
import android.widget.TextView;

import com.lorrilio.autosmsussdcall.R;

public class SelectableHeaderViews {
	public CheckBox selectedCheck;
	public TextView listHeaderText;

	public SelectableHeaderViews(ViewFinder finder) {
		selectedCheck = (CheckBox) finder.findView(R.id.chkSelected);
		listHeaderText = (TextView) finder.findView(R.id.lblListHeader);
    }
}
