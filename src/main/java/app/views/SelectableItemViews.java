/*
 * Binds an item row's checkbox plus the same txtKode and txtNotes text views that KodeNotesViews
 * binds, adding selection to that pair.
 */
package app.views;

import android.widget.CheckBox;
import android.widget.TextView;

import com.lorrilio.autosmsussdcall.R;

public class SelectableItemViews {
	public CheckBox selectedCheck;
	public TextView kodeText;
	public TextView notesText;

	public SelectableItemViews(ViewFinder finder) {
		selectedCheck = (CheckBox) finder.findView(R.id.chkSelected);
		kodeText = (TextView) finder.findView(R.id.txtKode);
		notesText = (TextView) finder.findView(R.id.txtNotes);
	}
}
