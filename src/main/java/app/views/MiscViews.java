/*
 * Gathers the misc screen's controls: five action buttons, two option checkboxes, a donation
 * amount spinner, four text fields and the scroll view around them. All lookups run in the
 * constructor, so the finder must wrap an activity whose content view is already set, or an
 * inflated view.
 */
package app.views;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.lorrilio.autosmsussdcall.R;

public class MiscViews {
	public Button contactUsButton;
	public Button donateButton;
	public Button exportCsvButton;
	public Button importCsvButton;
	public Button rateButton;

	public CheckBox confirmRepeatCheck;
	public CheckBox keepLogCheck;

	public ScrollView miscScrollView;

	public Spinner donationAmountSpinner;

	public EditText delaySmsText;
	public EditText logDaysText;
	public EditText maxSmsDayText;
	public EditText maxSmsHourText;

	/**
	 * Fields stay public and non-final, so callers may reassign them; each holds whatever findView
	 * returned, which is null when the id is not in the searched hierarchy.
	 */
	public MiscViews(ViewFinder finder) {
		contactUsButton = (Button) finder.findView(R.id.btnContactUs);
		donateButton = (Button) finder.findView(R.id.btnDonateViaInApp);
		exportCsvButton = (Button) finder.findView(R.id.btnExportCSV);
		importCsvButton = (Button) finder.findView(R.id.btnImportCSV);
		rateButton = (Button) finder.findView(R.id.btnRate);

		confirmRepeatCheck = (CheckBox) finder.findView(R.id.chkConfirmRepeat);
		keepLogCheck = (CheckBox) finder.findView(R.id.chkKeepLog);

		miscScrollView = (ScrollView) finder.findView(R.id.scr_fragment_misc);

		donationAmountSpinner = (Spinner) finder.findView(R.id.spnDonationAmount);

		delaySmsText = (EditText) finder.findView(R.id.txtDelaySMS);
		logDaysText = (EditText) finder.findView(R.id.txtLogDays);
		maxSmsDayText = (EditText) finder.findView(R.id.txtMaxSMSDay);
		maxSmsHourText = (EditText) finder.findView(R.id.txtMaxSMSHour);
	}
}
