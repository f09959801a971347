/*
 * Binds a row's send button with the txtKode and txtNotes text views also used by KodeNotesViews
 * and SelectableItemViews.
 */
package app.views;

import android.widget.Button;
import android.widget.TextView;

import com.lorrilio.autosmsussdcall.R;

public class SendNowViews {
    public Button sendNowButton;
    public TextView kodeText;
    public TextView notesText;

	public SendNowViews(ViewFinder finder) {
        sendNowButton = (Button) finder.findView(R.id.btnSendNow);
        kodeText = (TextView) finder.findView(R.id.txtKode);
        notesText = (TextView) finder.findView(R.id.txtNotes);
	}
}
