/*
 * Drives the app under Robolectric, each test starting from TestSupport.reset. The tests cover the
 * contents of a new database and the launcher activity's tabs and alarm start. They also cover the
 * send-now path into TScheduleTarget, the confirm dialog, and the alarm AlarmService arms for a
 * daily time. Rows are made with TestSupport.schedule and read back with plain SQL through value
 * and column.
 */
package com.lorrilio.autosmsussdcall;

import static com.lorrilio.autosmsussdcall.TestSupport.app;
import static com.lorrilio.autosmsussdcall.TestSupport.column;
import static com.lorrilio.autosmsussdcall.TestSupport.schedule;
import static com.lorrilio.autosmsussdcall.TestSupport.startedServices;
import static com.lorrilio.autosmsussdcall.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.lorrilio.autosmsussdcall.service.AlarmReceiver;
import com.lorrilio.autosmsussdcall.service.AlarmService;
import com.lorrilio.autosmsussdcall.service.SMSService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	/**
	 * Package-visible so BackgroundTest reuses it; builds Schedule from the real launch intent, as
	 * the launcher would.
	 */
	static Schedule startApp() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return Robolectric.buildActivity(Schedule.class, launch).setup().get();
	}

	@Test
	public void newDatabaseHasSchemaAndDefaultRows() {
		assertEquals(Arrays.asList("Auto SMS/USSD/Call"), column("SELECT name FROM TApplicationVersion"));
		// The four version parts joined with dots, so one string checks them all.
		assertEquals("1.5.0.0", value("SELECT major_version || '.' || minor_version || '.' || build_version"
				+ " || '.' || patch_version FROM TApplicationVersion"));
		// keep_log_days, confirm_repeat, max_sms_day and max_sms_hour in that order, joined by
		// spaces: 60, 1, 0 and 200.
		assertEquals("60 1 0 200", value("SELECT keep_log_days || ' ' || confirm_repeat || ' ' || max_sms_day"
				+ " || ' ' || max_sms_hour FROM TGeneralSettings"));
		assertEquals(Arrays.asList("0", "0", "0"), Arrays.asList(value("SELECT COUNT(*) FROM TSchedule"),
				value("SELECT COUNT(*) FROM TScheduleTarget"), value("SELECT COUNT(*) FROM TScheduleLog")));
	}

	@Test
	public void startShowsFourPagesAndArmsAlarms() {
		Schedule activity = startApp();
		ViewPager pager = activity.findViewById(R.id.pagerSchedule);
		TabLayout tabs = activity.findViewById(R.id.tab_layout);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, tabs.getTabCount());
		assertEquals("Misc", tabs.getTabAt(3).getText().toString());
		// One view id from each of the four pages.
		for (int id : new int[]{R.id.expandableBrowse, R.id.txtNameSchedule, R.id.expandableLog, R.id.scr_fragment_misc}) {
			assertNotNull(activity.findViewById(id));
		}
		// Selecting tab 2 must move the pager to page 2, proving tabs and pager are linked.
		tabs.getTabAt(2).select();
		assertEquals(2, pager.getCurrentItem());
		// Launching the activity starts AlarmService.
		assertTrue(startedServices().contains(AlarmService.class.getName()));
	}

	@Test
	public void sendNowQueuesTheMessageAndStartsSmsService() {
		// Two numbers separated by ';' become two target rows, each carrying the message.
		long id = schedule("number", "0811;0822", "message", "Meeting at 9");
		startApp();
		Schedule.sendNow(id);
		assertEquals(Arrays.asList("0811 Meeting at 9", "0822 Meeting at 9"),
				column("SELECT number || ' ' || message FROM TScheduleTarget ORDER BY id_scheduletarget"));
		assertTrue(startedServices().contains(SMSService.class.getName()));
	}

	@Test
	public void dialogYesRunsTheScheduleAndNoDoesNot() {
		long id = schedule("type", 1, "number", "*123#", "confirmation", 1);
		// The schedule has confirmation set, so dispatchSchedule starts DialogActivity rather than
		// running it.
		ScheduleUtils.dispatchSchedule(true, app(), "Balance", 2, 1, "", "*123#", "", false, id,
				ScheduleUtils.now(), "10:00", 0, false, 0);
		Intent ask = shadowOf(app()).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), ask.getComponent().getClassName());

		// Both the No and Yes activities are built from the same intent, so each path starts from
		// the unconfirmed state.
		ActivityController<DialogActivity> no = Robolectric.buildActivity(DialogActivity.class, ask).setup();
		no.get().findViewById(R.id.dialog_btn_no).performClick();
		assertTrue(no.get().isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity());
		// No finishes the dialog without running the schedule, so counter stays 0.
		assertEquals("0", value("SELECT counter FROM TSchedule"));

		DialogActivity yes = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
		yes.findViewById(R.id.dialog_btn_yes).performClick();
		Intent call = shadowOf(yes).getNextStartedActivity();
		// The '#' of the USSD code is percent-encoded as %23 in the tel: URI.
		assertEquals("tel:*123%23", call.getDataString());
		assertEquals("1", value("SELECT counter FROM TSchedule"));
		// The run is counted and logged with a USSD label before the number.
		assertEquals("USSD *123#", value("SELECT number FROM TScheduleLog"));
	}

	@Test
	public void alarmServiceArmsTheNextDailyRun() {
		schedule("schedule_time", "10:00");
		Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
		// Expected trigger: today at 10:00:00.000, or tomorrow if that moment is now or past; for
		// example, at 11:30 it is 10:00 the next day.
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(ScheduleUtils.now());
		next.set(Calendar.HOUR_OF_DAY, 10);
		next.set(Calendar.MINUTE, 0);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		if (next.getTimeInMillis() <= ScheduleUtils.now()) next.add(Calendar.DATE, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(next.getTimeInMillis(), alarm.triggerAtTime);
		// The armed PendingIntent is aimed at AlarmReceiver, which runs the schedule when the
		// alarm fires.
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
