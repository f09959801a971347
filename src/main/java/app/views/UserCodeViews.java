/*
 * Binds the user-defined code form: a checkbox, a radio group with three radio buttons, and title
 * and value inputs.
 */
package app.views;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorrilio.autosmsussdcall.R;

public class UserCodeViews {
	public CheckBox secretCheck;
	public RadioGroup definedCodeGroup;
	public RadioButton contactNotesRadio;
	public RadioButton contactNumberRadio;
	public RadioButton valuesRadio;
	public EditText titleUserCodeText;
	public EditText valueUserCodeText;

	public UserCodeViews(ViewFinder finder) {
		secretCheck = (CheckBox) finder.findView(R.id.chkSecret);
		// The three radio buttons are looked up directly by id, not through this group, so a
		// caller can read either each button's state or the group's checked id.
		definedCodeGroup = (RadioGroup) finder.findView(R.id.grpDefinedCode);
		contactNotesRadio = (RadioButton) finder.findView(R.id.rdbContactNotes);
		contactNumberRadio = (RadioButton) finder.findView(R.id.rdbContactNumber);
		valuesRadio = (RadioButton) finder.findView(R.id.rdbValues);
		titleUserCodeText = (EditText) finder.findView(R.id.txtTitleUserCode);
		valueUserCodeText = (EditText) finder.findView(R.id.txtValueUserCode);
	}
}
