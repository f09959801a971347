/*
 * Robolectric tests of the schedule input page, page 1 of the Schedule activity's pager. Helpers
 * type into fields, pick spinner positions and press the save menu item. Each case then checks
 * TSchedule and TScheduleTarget rows, toasts, dialogs or started services. The cases cover saving,
 * editing from the browse list, deleting and input validation. They also cover weekly periods, the
 * Try button, the time and weekday pickers, importing numbers from contacts and CSV files, and the
 * dialog that inserts a user-defined code.
 */
package com.lorrilio.autosmsussdcall;

import static com.lorrilio.autosmsussdcall.TestSupport.app;
import static com.lorrilio.autosmsussdcall.TestSupport.column;
import static com.lorrilio.autosmsussdcall.TestSupport.latestAlert;
import static com.lorrilio.autosmsussdcall.TestSupport.startedServices;
import static com.lorrilio.autosmsussdcall.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrilio.autosmsussdcall.service.AlarmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InputPageTest {
	/**
	 * Built fresh for every test and already moved to the input page.
	 */
	private Schedule activity;

	@Before
	public void setUp() {
		TestSupport.reset();
		activity = AppTest.startApp();
		((ViewPager) activity.findViewById(R.id.pagerSchedule)).setCurrentItem(1);
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * A spinner selection reaches its listener through the main looper, so the looper is idled
	 * before the next field is filled.
	 */
	private void choose(int spinnerId, int position) {
		((Spinner) activity.findViewById(spinnerId)).setSelection(position);
		ShadowLooper.idleMainLooper();
	}

	private void save() {
		shadowOf(activity).clickMenuItem(R.id.action_save);
	}

	/**
	 * Spinner position 1 is stored as schedule 1, the daily schedule that needs only a time.
	 */
	private void fillDailySms() {
		type(R.id.txtNameSchedule, "Morning");
		type(R.id.txtNumber, "0811");
		type(R.id.txtMessage, "Good morning");
		choose(R.id.spnSchedule, 1);
		type(R.id.txtTime, "07:30");
	}

	@Test
	public void saveWritesTheScheduleAndArmsAlarmsAndWidgets() {
		fillDailySms();
		// Clearing first leaves only the services that save itself starts.
		shadowOf(app()).clearStartedServices();
		save();
		// Type 0 is SMS; active 1, hidden 0 and counter 0 are the values a new schedule is saved
		// with.
		assertEquals("Morning|0|0811|Good morning|1|07:30|1|0|0", value("SELECT kode_schedule || '|' || type || '|'"
				+ " || number || '|' || message || '|' || schedule || '|' || schedule_time || '|' || active"
				+ " || '|' || hidden || '|' || counter FROM TSchedule"));
		assertTrue(startedServices().contains(AlarmService.class.getName()));
		// The first broadcast after save asks widgets to refresh and carries the schedule name.
		Intent widget = shadowOf(app()).getBroadcastIntents().get(0);
		assertEquals("ACTION.WIDGET.UPDATE.FROM.ACTIVITY", widget.getAction());
		assertEquals("Morning", widget.getStringExtra("INTENT_EXTRA_WIDGET NAME"));
	}

	@Test
	public void editChosenInBrowseUpdatesTheSameRow() {
		fillDailySms();
		save();
		ExpandableListView browse = activity.findViewById(R.id.expandableBrowse);
		// Flat position 1 is the first schedule under the first browse header; clicking it loads
		// that schedule into the input page, so the next save updates that row instead of adding
		// one.
		browse.performItemClick(null, 1, 0);
		assertEquals("Morning", text(R.id.txtNameSchedule));
		assertEquals("Runs so far: 0", text(R.id.lblCounter));
		type(R.id.txtNameSchedule, "Evening");
		type(R.id.txtTime, "19:00");
		save();
		assertEquals(Arrays.asList("Evening 19:00"), column("SELECT kode_schedule || ' ' || schedule_time FROM TSchedule"));
	}

	@Test
	public void deleteAfterYesRemovesTheScheduleAndItsTargets() {
		fillDailySms();
		save();
		String id = value("SELECT id_schedule FROM TSchedule");
		// sendNow queues one target for the single number, so the delete below has a target to
		// remove.
		Schedule.sendNow(Long.parseLong(id));
		assertEquals("1", value("SELECT COUNT(*) FROM TScheduleTarget"));
		shadowOf(activity).clickMenuItem(R.id.action_delete);
		TestSupport.clickPositive(latestAlert());
		assertEquals("0", value("SELECT COUNT(*) FROM TSchedule"));
		assertEquals("0", value("SELECT COUNT(*) FROM TScheduleTarget"));
	}

	@Test
	public void missingInputIsToldAndNothingSaved() {
		fillDailySms();
		// Validation checks the name, then the time, then the period; each failure shows a toast
		// and saves nothing.
		type(R.id.txtNameSchedule, "");
		save();
		assertEquals("Fill in the schedule name.", ShadowToast.getTextOfLatestToast());
		type(R.id.txtNameSchedule, "Morning");
		type(R.id.txtTime, "");
		save();
		assertEquals("Fill in the time as HH:mm.", ShadowToast.getTextOfLatestToast());
		// Position 2 is the weekly schedule, which also needs the days.
		choose(R.id.spnSchedule, 2);
		type(R.id.txtTime, "08:00");
		save();
		assertEquals("Fill in the days or the date.", ShadowToast.getTextOfLatestToast());
		assertEquals("0", value("SELECT COUNT(*) FROM TSchedule"));
	}

	@Test
	public void weeklyPeriodIsStoredAsDayNumbersAndShownAsNames() {
		fillDailySms();
		choose(R.id.spnSchedule, 2);
		type(R.id.txtPeriod, "Mon, Wed");
		save();
		// Day names are stored as numbers, Mon as 2 and Wed as 4, and loadSchedule turns them back
		// into names.
		assertEquals("2, 4", value("SELECT schedule_date FROM TSchedule"));
		activity.loadSchedule(Long.parseLong(value("SELECT id_schedule FROM TSchedule")));
		assertEquals("Mon, Wed", text(R.id.txtPeriod));
	}

	@Test
	public void tryQueuesTheSmsWithoutSaving() {
		type(R.id.txtNumber, "0811;0822");
		type(R.id.txtMessage, "Test");
		activity.findViewById(R.id.btnTry).performClick();
		// Try queues each semicolon-separated number under schedule id -1 and writes no TSchedule
		// row.
		assertEquals(Arrays.asList("-1 0811 Test", "-1 0822 Test"),
				column("SELECT id_schedule || ' ' || number || ' ' || message FROM TScheduleTarget"));
		assertEquals("0", value("SELECT COUNT(*) FROM TSchedule"));
	}

	@Test
	public void timeAndWeeklyPickersFillTheirFields() {
		activity.findViewById(R.id.btnTime).performClick();
		TimePickerDialog timeDialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Hour 7 and minute 5 are written zero-padded as "07:05".
		timeDialog.updateTime(7, 5);
		TestSupport.clickPositive(timeDialog);
		assertEquals("07:05", text(R.id.txtTime));

		choose(R.id.spnSchedule, 2);
		activity.findViewById(R.id.btnPeriod).performClick();
		// Items 0 and 2 of the weekday list are Mon and Wed.
		shadowOf(latestAlert()).clickOnItem(0);
		shadowOf(latestAlert()).clickOnItem(2);
		TestSupport.clickPositive(latestAlert());
		assertEquals("Mon, Wed", text(R.id.txtPeriod));
	}

	@Test
	public void pickedContactIsAddedWithoutFormatting() {
		TestSupport.PhoneProvider.serve("com.android.contacts", new String[]{"data1"}, new Object[]{"0812-345 67"});
		shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
		type(R.id.txtNumber, "0811");
		activity.findViewById(R.id.btnPickContact).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, Schedule.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
		// The picked number loses its dash and space and is appended after the typed one with ";
		// ".
		assertEquals("0811; 081234567", text(R.id.txtNumber));
	}

	@Test
	public void numbersFromAFileAreAdded() throws Exception {
		File file = new File(Schedule.csvFolder(), "numbers.csv");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Numbers split by semicolons and commas across two lines all end up in the field,
			// joined with "; ".
			out.write("0811;0822\n0833,0844\n".getBytes("UTF-8"));
		}
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		activity.findViewById(R.id.btnImportCSVNumber).performClick();
		TestSupport.chooseFile("numbers.csv");
		TestSupport.clickPositive(latestAlert());
		assertEquals("0811; 0822; 0833; 0844", text(R.id.txtNumber));

		// A long press on the file, then lifting the finger, asks only whether to delete it.
		activity.findViewById(R.id.btnImportCSVNumber).performClick();
		ShadowLooper.idleMainLooper();
		ListView files = TestSupport.fileList();
		View item = null;
		for (int i = 0; i < files.getChildCount(); i++) {
			if ("numbers.csv".equals(files.getItemAtPosition(i))) item = files.getChildAt(i);
		}
		// The touch point is the centre of the file's row.
		float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
		files.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding the press for a second turns the touch into a long press before the finger is
		// lifted.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		files.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.msg_delete_csv), shadowOf(latestAlert()).getMessage().toString());
	}

	@Test
	public void userCodeDialogInsertsTheCodeAtTheCursor() {
		type(R.id.txtNumber, "*123*#");
		((EditText) activity.findViewById(R.id.txtNumber)).setSelection(5);
		activity.findViewById(R.id.btnUserDefinedCode).performClick();
		AlertDialog dialog = latestAlert();
		// With no label, the positive button only shows a toast; the same dialog is then filled in
		// and confirmed again.
		TestSupport.clickPositive(dialog);
		assertEquals("Fill in the label of the code.", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.txtTitleUserCode)).setText("pin");
		dialog.findViewById(R.id.chkSecret).performClick();
		dialog.findViewById(R.id.rdbValues).performClick();
		((EditText) dialog.findViewById(R.id.txtValueUserCode)).setText("1, 2");
		TestSupport.clickPositive(dialog);
		// The secret box adds "!" after the label, and the values option adds ":" followed by the
		// listed values.
		assertEquals("*123*$(pin!:1, 2)#", text(R.id.txtNumber));
	}
}
