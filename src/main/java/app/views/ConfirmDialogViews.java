/*
 * Looks up a confirmation dialog's yes and no buttons and its message text, so callers can set the
 * text and attach click handlers.
 */
package app.views;

import android.widget.Button;
import android.widget.TextView;

import com.lorrilio.autosmsussdcall.R;

public class ConfirmDialogViews {
	public Button noButton;
	public Button yesButton;
	public TextView messageText;

	public ConfirmDialogViews(ViewFinder finder) {
		noButton = (Button) finder.findView(R.id.dialog_btn_no);
		yesButton = (Button) finder.findView(R.id.dialog_btn_yes);
		messageText = (TextView) finder.findView(R.id.dialog_txt_message);
	}
}
