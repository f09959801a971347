/*
 * Robolectric tests of the Schedule activity's settings page, CSV export and import, pro and
 * donate purchases and news notification. Each test first runs TestSupport.reset, which closes the
 * database and clears the app's static state, then opens the app through AppTest.startApp. Pages
 * are switched through the ViewPager, and leaving the settings page is what stores its fields.
 * Results are checked by SQL over TSchedule and TGeneralSettings and by reading the latest toast
 * or dialog.
 */
package com.lorrilio.autosmsussdcall;

import static com.lorrilio.autosmsussdcall.TestSupport.app;
import static com.lorrilio.autosmsussdcall.TestSupport.column;
import static com.lorrilio.autosmsussdcall.TestSupport.latestAlert;
import static com.lorrilio.autosmsussdcall.TestSupport.schedule;
import static com.lorrilio.autosmsussdcall.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrilio.autosmsussdcall.billing.InAppActivity;
import com.lorrilio.shared.packetreg.AppVersionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiscPageTest {
	/**
	 * Joins one row's visible columns with '|' in id order, so comparing lists checks content and
	 * order but not ids, counter or hidden.
	 */
	private static final String SCHEDULE_VALUES = "SELECT kode_schedule || '|' || type || '|' || number || '|'"
			+ " || message || '|' || schedule || '|' || schedule_date || '|' || schedule_time || '|' || active"
			+ " FROM TSchedule ORDER BY id_schedule";

	@Before
	public void setUp() {
		TestSupport.reset();
		// Export and import read and write files in Schedule.csvFolder().
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static void page(Schedule activity, int page) {
		((ViewPager) activity.findViewById(R.id.pagerSchedule)).setCurrentItem(page);
	}

	private static EditText field(Schedule activity, int id) {
		return activity.findViewById(id);
	}

	@Test
	public void settingsAreSavedOnLeavingThePageAndLoadBack() {
		Schedule activity = AppTest.startApp();
		page(activity, 3);
		assertEquals("200", field(activity, R.id.txtMaxSMSHour).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.chkConfirmRepeat)).isChecked());
		field(activity, R.id.txtLogDays).setText("30");
		field(activity, R.id.txtMaxSMSDay).setText("10");
		field(activity, R.id.txtMaxSMSHour).setText("50");
		field(activity, R.id.txtDelaySMS).setText("2.5");
		((CheckBox) activity.findViewById(R.id.chkConfirmRepeat)).setChecked(false);
		// Leaving page 3 stores the fields: keep_log_days 30, confirm_repeat 0 since it was
		// unchecked, then 10, 50 and 2.5.
		page(activity, 0);
		assertEquals("30|0|10|50|2.5", value("SELECT keep_log_days || '|' || confirm_repeat || '|' || max_sms_day"
				+ " || '|' || max_sms_hour || '|' || delay_sms FROM TGeneralSettings"));

		Schedule again = AppTest.startApp();
		page(again, 3);
		assertEquals("10", field(again, R.id.txtMaxSMSDay).getText().toString());
		assertFalse(((CheckBox) again.findViewById(R.id.chkConfirmRepeat)).isChecked());
		((CheckBox) again.findViewById(R.id.chkKeepLog)).setChecked(false);
		// With keep-log unchecked and the daily limit empty, leaving shows a toast. keep_log_days
		// becomes -1 while max_sms_day keeps its old 10, so the rejected field does not stop the
		// others being stored.
		field(again, R.id.txtMaxSMSDay).setText("");
		page(again, 1);
		assertEquals("Most SMS a day (0 for no limit): fill in a number.", ShadowToast.getTextOfLatestToast());
		assertEquals("-1|10", value("SELECT keep_log_days || '|' || max_sms_day FROM TGeneralSettings"));
	}

	@Test
	public void exportedSchedulesImportAsNewOnes() {
		// The comma in the name and date and the quote and newline in the second row check that
		// the CSV round trip keeps such text whole.
		schedule("kode_schedule", "Rent, monthly", "schedule", 3, "schedule_date", "1, 15");
		schedule("kode_schedule", "Quote \"x\"", "message", "line one\nline two", "active", 0);
		Schedule activity = AppTest.startApp();
		List<String> before = column(SCHEDULE_VALUES);
		activity.findViewById(R.id.btnExportCSV).performClick();
		File[] files = Schedule.csvFolder().listFiles();
		assertEquals(1, files.length);
		assertTrue(((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString()
				.endsWith(files[0].getPath()));

		activity.findViewById(R.id.btnImportCSV).performClick();
		TestSupport.chooseFile(files[0].getName());
		TestSupport.clickPositive(latestAlert());
		// Import appends copies instead of replacing rows, so the expected list is the old one
		// twice.
		List<String> twice = new ArrayList<String>(before);
		twice.addAll(before);
		assertEquals(twice, column(SCHEDULE_VALUES));
		// Zero counter and hidden totals with four distinct ids show that the copies got new ids
		// and reset counters.
		assertEquals("0|0|4", value("SELECT SUM(counter) || '|' || SUM(hidden) || '|' || COUNT(DISTINCT id_schedule)"
				+ " FROM TSchedule"));
	}

	@Test
	public void malformedImportAddsNothing() throws Exception {
		// A CSV whose header is not an export header must be turned down with a toast.
		File file = new File(Schedule.csvFolder(), "other.csv");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("name,phone\nAnn,0811\n".getBytes("UTF-8"));
		}
		Schedule activity = AppTest.startApp();
		activity.findViewById(R.id.btnImportCSV).performClick();
		TestSupport.chooseFile("other.csv");
		TestSupport.clickPositive(latestAlert());
		assertEquals("This file is not a schedule export.", ShadowToast.getTextOfLatestToast());
		assertEquals("0", value("SELECT COUNT(*) FROM TSchedule"));
	}

	@Test
	public void buyProAndDonateEndUnpaid() {
		Schedule activity = AppTest.startApp();
		shadowOf(activity).clickMenuItem(R.id.action_buy_pro);
		Intent buy = shadowOf(activity).getNextStartedActivity();
		assertEquals(InAppActivity.class.getName(), buy.getComponent().getClassName());
		// The extra is read with default true, so this passes only if the menu sends discount as
		// false.
		assertFalse(buy.getBooleanExtra("discount", true));
		Robolectric.buildActivity(InAppActivity.class, buy).setup();
		assertEquals("Not paid: pro was not bought.", shadowOf(latestAlert()).getMessage().toString());
		assertFalse(AppVersionManager.isPro(app()));

		page(activity, 3);
		activity.findViewById(R.id.btnDonateViaInApp).performClick();
		// The donate button asks for the product donate1, and the pro flag stays false.
		assertEquals("Not paid: donate1 was not bought.", shadowOf(latestAlert()).getMessage().toString());
		assertFalse(AppVersionManager.isPro(app()));
	}

	@Test
	public void newsNotificationOpensScheduleWithItsText() {
		// The notification id 10000 is how the shadow manager finds it, and its content intent is
		// replayed to start Schedule.
		ScheduleUtils.buildNotification(app(), "New version", "See example.com", 10000, true);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification news = shadowOf(manager).getNotification(10000);
		Intent open = shadowOf(news.contentIntent).getSavedIntent();
		Robolectric.buildActivity(Schedule.class, open).setup();

		AlertDialog version = latestAlert();
		assertEquals("Unsupported version", shadowOf(version).getTitle().toString());
		// The version dialog opens first; closing it and running the main looper lets the news
		// dialog be checked.
		version.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(version.isShowing());
		// All shown dialogs are scanned, since the news dialog need not be the latest one.
		boolean shown = false;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			shown |= dialog instanceof AlertDialog && dialog.isShowing()
					&& "New version".equals(String.valueOf(((ShadowAlertDialog) shadowOf(dialog)).getTitle()))
					&& "See example.com".equals(String.valueOf(((ShadowAlertDialog) shadowOf(dialog)).getMessage()));
		}
		assertTrue(shown);
	}
}
