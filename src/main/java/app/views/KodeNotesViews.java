/*
 * Binds two text views by id; SelectableItemViews and SendNowViews look up the same two ids.
 */
package app.views;

import android.widget.TextView;

import com.lorrilio.autosmsussdcall.R;

public class KodeNotesViews {
    public TextView kodeText;
    public TextView notesText;

	public KodeNotesViews(ViewFinder finder) {
        kodeText = (TextView) finder.findView(R.id.txtKode);
        notesText = (TextView) finder.findView(R.id.txtNotes);
	}
}
