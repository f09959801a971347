/*
 * Robolectric tests of the browse and log pages of the Schedule activity. Each case seeds rows
 * through TestSupport.schedule or direct inserts into TScheduleLog, starts the app, then drives
 * the expandable lists and checks both the adapters' items and the database. The browse list
 * groups schedules under "Active" and "Inactive". The log list keeps upcoming runs in its first
 * group and past runs under day headers after it. TestSupport.reset runs before every case, so
 * each case starts from an emptied state.
 */
package com.lorrilio.autosmsussdcall;

import static com.lorrilio.autosmsussdcall.TestSupport.app;
import static com.lorrilio.autosmsussdcall.TestSupport.column;
import static com.lorrilio.autosmsussdcall.TestSupport.schedule;
import static com.lorrilio.autosmsussdcall.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.lorrilio.autosmsussdcall.service.AlarmService;
import com.lorrilio.autosmsussdcall.widget.ScheduleItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BrowseLogTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	/**
	 * Relies on the generic findViewById, so the id must belong to an ExpandableListView or the
	 * implicit cast fails here.
	 */
	private static ExpandableListView list(Schedule activity, int id) {
		return activity.findViewById(id);
	}

	/**
	 * Children of both lists are ScheduleItem objects; group and child are indexes into the
	 * adapter, not flat list positions.
	 */
	private static ScheduleItem item(ExpandableListAdapter adapter, int group, int child) {
		return (ScheduleItem) adapter.getChild(group, child);
	}

	@Test
	public void browseListsVisibleSchedulesByActiveState() {
		// Three schedules: one with active 0, one USSD (type 1), and one with hidden 1, which must
		// appear in neither group.
		schedule("kode_schedule", "Rent", "active", 0);
		schedule("kode_schedule", "Balance", "type", 1, "number", "*123#");
		schedule("kode_schedule", "Sending SMS Service", "hidden", 1);
		ExpandableListAdapter browse = list(AppTest.startApp(), R.id.expandableBrowse).getExpandableListAdapter();
		assertEquals(Arrays.asList("Active", "Inactive"), Arrays.asList(browse.getGroup(0), browse.getGroup(1)));
		assertEquals(1, browse.getChildrenCount(0));
		assertEquals("Balance", item(browse, 0, 0).getCode());
		// Type 1 is shown as "USSD" before the number, then the timing line with the run counter,
		// which is zero since nothing has run.
		assertEquals("USSD *123#\nDaily 10:00 (0 time)", item(browse, 0, 0).getDescription());
		assertEquals(1, browse.getChildrenCount(1));
		assertEquals("Rent", item(browse, 1, 0).getCode());
	}

	@Test
	public void sendNowFromBrowseIsSentAndLoggedUnderToday() {
		schedule("kode_schedule", "Hello", "number", "0811", "message", "Hi there");
		Schedule activity = AppTest.startApp();
		ExpandableListView browse = list(activity, R.id.expandableBrowse);
		// Builds the row view straight from the adapter, so its send button can be clicked without
		// laying out the list.
		View row = browse.getExpandableListAdapter().getChildView(0, 0, false, null, browse);
		row.findViewById(R.id.btnSendNow).performClick();
		// Sending now only queues a target row; runSmsService then sends it and empties
		// TScheduleTarget.
		assertEquals("0811", value("SELECT number FROM TScheduleTarget"));
		TestSupport.runSmsService();
		assertEquals("0", value("SELECT COUNT(*) FROM TScheduleTarget"));
		((ViewPager) activity.findViewById(R.id.pagerSchedule)).setCurrentItem(2);
		ExpandableListAdapter log = list(activity, R.id.expandableLog).getExpandableListAdapter();
		// The header text depends on the device locale and ScheduleUtils.now, so the expected
		// value is built the same way rather than hard-coded.
		String today = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()).format(new Date(ScheduleUtils.now()));
		// Group 0 holds the next runs, so today's day header is group 1.
		assertEquals(today, log.getGroup(1));
		assertEquals("Hello", item(log, 1, 0).getCode());
		assertTrue(item(log, 1, 0).getDescription().startsWith("SMS 0811\nHi there\nDaily 10:00"));
	}

	@Test
	public void sendNowLaunchesAnAppScheduleAndSkipsAMissingApp() {
		// Type 3 schedules launch the package named in package_name; this app's own package makes
		// the launch resolvable, and it opens Schedule.
		long id = schedule("kode_schedule", "Open", "type", 3, "package_name", app().getPackageName());
		Schedule activity = AppTest.startApp();
		ExpandableListView browse = list(activity, R.id.expandableBrowse);
		browse.getExpandableListAdapter().getChildView(0, 0, false, null, browse).findViewById(R.id.btnSendNow).performClick();
		assertEquals(Schedule.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("App " + app().getPackageName(), value("SELECT number FROM TScheduleLog WHERE id_schedule = " + id));

		// Once the package no longer resolves, a second tap must add no log row, so the count
		// stays at the single row from the first launch.
		ScheduleUtils.getDatabase().execSQL("UPDATE TSchedule SET package_name = 'com.example.removed'");
		browse.getExpandableListAdapter().getChildView(0, 0, false, null, browse).findViewById(R.id.btnSendNow).performClick();
		assertEquals("1", value("SELECT COUNT(*) FROM TScheduleLog"));
	}

	@Test
	public void tappingANextRunCancelsItAndTappingAgainRestoresIt() {
		long id = schedule("schedule_time", "10:00");
		Schedule activity = AppTest.startApp();
		ExpandableListView log = list(activity, R.id.expandableLog);
		ScheduleItem next = item(log.getExpandableListAdapter(), 0, 0);
		assertFalse(next.isCanceled());
		// Flat position 1 is the row just under the first group header, that is child (0, 0), the
		// next run.
		log.performItemClick(null, 1, 0);
		// Cancelling stores that run's timestamp in cancel_schedule and marks the item canceled.
		assertEquals(String.valueOf(next.getTimestamp()), value("SELECT cancel_schedule FROM TSchedule"));
		assertTrue(item(log.getExpandableListAdapter(), 0, 0).isCanceled());

		Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// With that run canceled, AlarmService arms the next one: 24 * 60 * 60 * 1000 = 86,400,000
		// ms, one day after the canceled run of this daily schedule.
		assertEquals(next.getTimestamp() + 24 * 60 * 60 * 1000L,
				shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

		// A second tap on the same row sets cancel_schedule back to 0.
		log.performItemClick(null, 1, 0);
		assertEquals("0", value("SELECT cancel_schedule FROM TSchedule WHERE id_schedule = " + id));
		assertFalse(item(log.getExpandableListAdapter(), 0, 0).isCanceled());
	}

	/**
	 * Inserts a log row for schedule id 1 with a fresh id, typed as USSD, at the given time in
	 * milliseconds.
	 */
	private static void logRow(long date, String code) {
		ContentValues cv = new ContentValues();
		cv.put("id_schedulelog", ScheduleUtils.newId());
		cv.put("id_schedule", 1);
		cv.put("kode_schedule", code);
		cv.put("type", 1);
		cv.put("number", "USSD *123#");
		cv.put("date", date);
		ScheduleUtils.getDatabase().insertOrThrow("TScheduleLog", null, cv);
	}

	@Test
	public void deletingACheckedDayRemovesOnlyItsRows() {
		long now = ScheduleUtils.now();
		logRow(now, "Today 1");
		logRow(now, "Today 2");
		// Two days earlier puts this row under a separate day header from the two rows of today.
		logRow(now - 2 * 24 * 60 * 60 * 1000L, "Earlier");
		Schedule activity = AppTest.startApp();
		ExpandableListView log = list(activity, R.id.expandableLog);
		((ViewPager) activity.findViewById(R.id.pagerSchedule)).setCurrentItem(2);
		// Checking the group header's box selects the whole day for the delete menu action, which
		// the alert's positive button confirms.
		View today = log.getExpandableListAdapter().getGroupView(1, true, null, log);
		today.findViewById(R.id.chkSelected).performClick();
		shadowOf(activity).clickMenuItem(R.id.action_delete_log);
		TestSupport.clickPositive(TestSupport.latestAlert());
		assertEquals(Arrays.asList("Earlier"), column("SELECT kode_schedule FROM TScheduleLog"));

		// After this click the test expects the first entry of the second group to be hidden.
		log.performItemClick(null, 2, 0);
		assertTrue(item(log.getExpandableListAdapter(), 1, 0).isHidden());
	}
}
