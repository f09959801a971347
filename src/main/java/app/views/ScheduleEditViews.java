/*
 * Binds the controls of the schedule editor form into public fields that other code reads
 * directly. The constructor performs all lookups once, in an order unrelated to the field
 * declaration order; each lookup is independent, so reordering them changes nothing. Fields fall
 * into image buttons, plain buttons, checkboxes, a SIM card radio group with three radio buttons,
 * section containers, labels, two spinners, a scroll view and text inputs.
 */
package app.views;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrilio.autosmsussdcall.R;

public class ScheduleEditViews {
	/**
	 * Seven image buttons; the layout must declare each as ImageButton or a subclass, or its cast
	 * in the constructor fails.
	 */
	public ImageButton exampleButton;
	public ImageButton importNumberButton;
	public ImageButton listAppsButton;
	public ImageButton periodButton;
	public ImageButton pickContactButton;
	public ImageButton simInfoButton;
	public ImageButton timeButton;

	public Button tryButton;
	public Button userCodeButton;

	/**
	 * Nine checkboxes, each bound by its own id and not linked to any other field in this class.
	 */
	public CheckBox activeCheck;
	public CheckBox autoRunSkippedCheck;
	public CheckBox confirmationCheck;
	public CheckBox notificationCheck;
	public CheckBox randomRangeTimeCheck;
	public CheckBox reduceScheduleTimeCheck;
	public CheckBox repetitionCheck;
	public CheckBox saveMessageCheck;
	public CheckBox showNotifOnRunCheck;

	/**
	 * The three SIM radio buttons below are bound separately by their own ids rather than fetched
	 * from this group.
	 */
	public RadioGroup simCardGroup;

	/**
	 * Containers for form sections, declared as LinearLayout; changing one to another layout type
	 * in XML requires changing its field type and its cast here too.
	 */
	public LinearLayout afterCallLayout;
	public LinearLayout appsLayout;
	public LinearLayout notifLayout;
	public LinearLayout numberLayout;
	public LinearLayout numberOfDaysLayout;
	public LinearLayout rangeTimeLayout;
	public LinearLayout reduceScheduleTimeLayout;
	public LinearLayout repetitionLayout;

	/**
	 * These three are RelativeLayout, unlike the linear containers above; periodLayout and
	 * timeLayout are assigned among the LinearLayout lookups in the constructor, so check the type
	 * on each cast when editing that block.
	 */
	public RelativeLayout messagePanel;
	public RelativeLayout periodLayout;
	public RelativeLayout timeLayout;

	public ScrollView scrollView;

	public Spinner typeSpinner;
	public Spinner scheduleSpinner;

	/**
	 * A plain text view kept apart from the labels; its id is txtMoreHide, not an lbl id, and it
	 * is cast to TextView rather than EditText.
	 */
	public TextView moreHideText;

	/**
	 * Nine labels, each bound from an lbl id; they are separate views from the inputs they sit
	 * near, so text on one does not change the other.
	 */
	public TextView appsLabel;
	public TextView afterCallLabel;
	public TextView counterLabel;
	public TextView everyLabel;
	public TextView messageLabel;
	public TextView numberLabel;
	public TextView periodLabel;
	public TextView timeLabel;
	public TextView simCardLabel;

	/**
	 * Twelve editable inputs; scheduleNameText maps to the txtNameSchedule id, whose word order
	 * differs from the field name.
	 */
	public EditText afterCallSecondsText;
	public EditText notificationText;
	public EditText messageText;
	public EditText numberText;
	public EditText numberOfDaysText;
	public EditText packageNameText;
	public EditText periodText;
	public EditText rangeTimeText;
	public EditText reduceScheduleMinutesText;
	public EditText repetitionTimesText;
	public EditText scheduleNameText;
	public EditText timeText;

	/**
	 * Like the other fields, these must be reachable from the finder's root, or findView returns
	 * null for them.
	 */
	public RadioButton sim1Radio;
	public RadioButton sim2Radio;
	public RadioButton simDefaultRadio;

	/**
	 * A missing id leaves its field null, while a type mismatch throws ClassCastException here and
	 * aborts construction, so no half-bound object is returned.
	 */
	public ScheduleEditViews(ViewFinder finder) {
		exampleButton = (ImageButton) finder.findView(R.id.btnExample);
		importNumberButton = (ImageButton) finder.findView(R.id.btnImportCSVNumber);
		simInfoButton = (ImageButton) finder.findView(R.id.btnInfoSimCard);
		listAppsButton = (ImageButton) finder.findView(R.id.btnListApps);
		periodButton = (ImageButton) finder.findView(R.id.btnPeriod);
		pickContactButton = (ImageButton) finder.findView(R.id.btnPickContact);
		timeButton = (ImageButton) finder.findView(R.id.btnTime);

		tryButton = (Button) finder.findView(R.id.btnTry);
		userCodeButton = (Button) finder.findView(R.id.btnUserDefinedCode);

		activeCheck = (CheckBox) finder.findView(R.id.chkActive);
		autoRunSkippedCheck = (CheckBox) finder.findView(R.id.chkAutoRunSkipped);
		confirmationCheck = (CheckBox) finder.findView(R.id.chkConfirmation);
		notificationCheck = (CheckBox) finder.findView(R.id.chkNotification);
		randomRangeTimeCheck = (CheckBox) finder.findView(R.id.chkRandomRangeTime);
		reduceScheduleTimeCheck = (CheckBox) finder.findView(R.id.chkReduceScheduleTime);
		repetitionCheck = (CheckBox) finder.findView(R.id.chkRepetition);
		saveMessageCheck = (CheckBox) finder.findView(R.id.chkSaveMessage);
		showNotifOnRunCheck = (CheckBox) finder.findView(R.id.chkShowNotifOnRun);

		simCardGroup = (RadioGroup) finder.findView(R.id.grpSimCard);

		afterCallLayout = (LinearLayout) finder.findView(R.id.layoutAfterCall);
		appsLayout = (LinearLayout) finder.findView(R.id.layout_apps);
		notifLayout = (LinearLayout) finder.findView(R.id.layoutNotif);
		numberLayout = (LinearLayout) finder.findView(R.id.layout_number);
		numberOfDaysLayout = (LinearLayout) finder.findView(R.id.layoutNumberOfDays);
		periodLayout = (RelativeLayout) finder.findView(R.id.layoutPeriod);
		rangeTimeLayout = (LinearLayout) finder.findView(R.id.layoutRangeTime);
		reduceScheduleTimeLayout = (LinearLayout) finder.findView(R.id.layoutReduceScheduleTime);
		repetitionLayout = (LinearLayout) finder.findView(R.id.layoutRepetition);
		timeLayout = (RelativeLayout) finder.findView(R.id.layoutTime);

		appsLabel = (TextView) finder.findView(R.id.lblApps);
		afterCallLabel = (TextView) finder.findView(R.id.lblAfterCall);
		counterLabel = (TextView) finder.findView(R.id.lblCounter);
		everyLabel = (TextView) finder.findView(R.id.lblEvery);
		messageLabel = (TextView) finder.findView(R.id.lblMessage);
		numberLabel = (TextView) finder.findView(R.id.lblNumber);
		periodLabel = (TextView) finder.findView(R.id.lblPeriod);
		simCardLabel = (TextView) finder.findView(R.id.lblSimCard);
		timeLabel = (TextView) finder.findView(R.id.lblTime);

		messagePanel = (RelativeLayout) finder.findView(R.id.pnlMessage);

		sim1Radio = (RadioButton) finder.findView(R.id.rdbSim1);
		sim2Radio = (RadioButton) finder.findView(R.id.rdbSim2);
		simDefaultRadio = (RadioButton) finder.findView(R.id.rdbSimDefault);

		scheduleSpinner = (Spinner) finder.findView(R.id.spnSchedule);
		typeSpinner = (Spinner) finder.findView(R.id.spnType);

		scrollView = (ScrollView) finder.findView(R.id.scrView);

		moreHideText = (TextView) finder.findView(R.id.txtMoreHide);

		// Inputs are bound last; the order of these calls is free, as each findView call only
		// reads the hierarchy.
		afterCallSecondsText = (EditText) finder.findView(R.id.txtAfterCallSeconds);
		messageText = (EditText) finder.findView(R.id.txtMessage);
		scheduleNameText = (EditText) finder.findView(R.id.txtNameSchedule);
		notificationText = (EditText) finder.findView(R.id.txtNotification);
		numberText = (EditText) finder.findView(R.id.txtNumber);
		numberOfDaysText = (EditText) finder.findView(R.id.txtNumberOfDays);
		packageNameText = (EditText) finder.findView(R.id.txtPackageName);
		periodText = (EditText) finder.findView(R.id.txtPeriod);
		rangeTimeText = (EditText) finder.findView(R.id.txtRangeTime);
		reduceScheduleMinutesText = (EditText) finder.findView(R.id.txtReduceScheduleMinutes);
		repetitionTimesText = (EditText) finder.findView(R.id.txtRepetitionTimes);
		timeText = (EditText) finder.findView(R.id.txtTime);
	}
}
