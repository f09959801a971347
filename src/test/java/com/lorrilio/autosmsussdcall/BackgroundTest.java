/*
 * Produces Android's events directly to exercise the background paths. It fires the alarms
 * AlarmService arms, sends phone-state and boot broadcasts, and runs SMSService. Each test builds
 * schedules with TestSupport.schedule and idles the main looper so posted work finishes. It then
 * checks the started activities, notifications, database rows and the next armed alarm. Expected
 * times come from ScheduleUtils.now() with seconds zeroed.
 */
package com.lorrilio.autosmsussdcall;

import static com.lorrilio.autosmsussdcall.TestSupport.app;
import static com.lorrilio.autosmsussdcall.TestSupport.column;
import static com.lorrilio.autosmsussdcall.TestSupport.schedule;
import static com.lorrilio.autosmsussdcall.TestSupport.startedServices;
import static com.lorrilio.autosmsussdcall.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.lorrilio.autosmsussdcall.service.AlarmReceiver;
import com.lorrilio.autosmsussdcall.service.AlarmService;
import com.lorrilio.autosmsussdcall.service.SMSService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The background jobs, each from the start Android gives it: alarm broadcasts, PHONE_STATE
 * broadcasts, BOOT_COMPLETED and the started SMS service.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private AlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		TestSupport.reset();
		// Fetched after reset, so each test sees its own shadow managers.
		alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The minute that is the given minutes from now, its seconds zeroed as the alarms do. */
	private static long inMinutes(int minutes) {
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(ScheduleUtils.now());
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		// The seconds are zeroed before adding; at 10:07:45, inMinutes(180) gives 13:07:00.
		at.add(Calendar.MINUTE, minutes);
		return at.getTimeInMillis();
	}

	private static String hhmm(long time) {
		// Uses the app's own time format, so results compare equal to schedule_time as stored.
		return ScheduleUtils.timeFormat.format(new Date(time));
	}

	private ShadowAlarmManager.ScheduledAlarm armedAlarm() {
		Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
		// Peeking leaves the alarm in the list, so alarmFor and fire can still find it afterwards.
		return shadowOf(alarms).peekNextScheduledAlarm();
	}

	/** The armed alarm of a type (0 run, 1 notice) that holds the schedule. */
	private ShadowAlarmManager.ScheduledAlarm alarmFor(long id, int type) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			long[] ids = intent.getLongArrayExtra("id");
			// Matches the "type" extra and the first entry of the "id" array; alarms without an id
			// array are skipped, and null means no match.
			if (intent.getIntExtra("type", -1) == type && ids != null && ids[0] == id) return alarm;
		}
		return null;
	}

	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		shadowOf(alarms).fireAlarm(alarm);
		// Idling the main looper lets work the receiver posted finish before the asserts.
		ShadowLooper.idleMainLooper();
	}

	private String notificationText(long scheduleId) {
		// A schedule's notification id is its id modulo Integer.MAX_VALUE; id 2147483650 gives 3.
		Notification notification = shadowOf(notifications).getNotification((int) (scheduleId % Integer.MAX_VALUE));
		return shadowOf(notification).getContentTitle() + "|" + shadowOf(notification).getContentText();
	}

	@Test
	public void timedAlarmRunsDueSchedulesAndArmsTheNextOne() {
		// As the notice test shows, a recent install unlocks full notification text, here the "Run
		// at" note with id 102.
		TestSupport.installedNow();
		long due = inMinutes(180);
		// repetition 1 allows one run; sim_card 0 shows up as simSlot 0 and the "[SIM1]" log
		// prefix.
		long ussd = schedule("kode_schedule", "Balance", "type", 1, "number", "*100#", "sim_card", 0,
				"repetition", 1, "schedule_time", hhmm(due));
		// reduce_schedule_minutes 15 moves this schedule's time earlier after each run.
		long sms = schedule("number", "0811;0822", "reduce_schedule_minutes", 15, "notification_on_run", 1,
				"schedule_time", hhmm(due));
		ShadowAlarmManager.ScheduledAlarm alarm = armedAlarm();
		// Both schedules share one due time, so the single earliest alarm covers them.
		assertEquals(due, alarm.triggerAtTime);
		fire(alarm);

		Intent call = shadowOf(app()).getNextStartedActivity();
		assertEquals("tel:*100%23", call.getDataString());
		assertEquals(0, call.getIntExtra("simSlot", -1));
		assertEquals("[SIM1] USSD *100#", value("SELECT number FROM TScheduleLog WHERE id_schedule = " + ussd));
		// After its one allowed run, the USSD schedule has counter 1 and turns inactive.
		assertEquals("1|0", value("SELECT counter || '|' || active FROM TSchedule WHERE id_schedule = " + ussd));
		assertEquals(Arrays.asList("0811", "0822"), column("SELECT number FROM TScheduleTarget ORDER BY id_scheduletarget"));
		assertTrue(startedServices().contains(SMSService.class.getName()));
		// Due at 13:07, the SMS schedule now reads 12:52.
		assertEquals(hhmm(due - 15 * 60 * 1000L), value("SELECT schedule_time FROM TSchedule WHERE id_schedule = " + sms));
		assertEquals("Run at " + hhmm(due), shadowOf(shadowOf(notifications).getNotification(102)).getContentText());

		ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
		// The next alarm holds only the moved SMS schedule, because the USSD one is inactive.
		assertEquals(due - 15 * 60 * 1000L, next.triggerAtTime);
		assertTrue(Arrays.equals(new long[]{sms}, shadowOf(next.operation).getSavedIntent().getLongArrayExtra("id")));

		TimeZone zone = TimeZone.getDefault();
		// New York's clock change on 8 March makes the day count cross a daylight-saving shift.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			// Every 3 days from 1 March 2026, over the clock change of 8 March: 1, 4, 7, 10, 13.
			assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 13, 10, 0).getTimeInMillis(),
					AlarmReceiver.computeNextTime(6, new GregorianCalendar(2026, Calendar.MARCH, 10, 12, 0),
							new GregorianCalendar(2026, Calendar.MARCH, 10, 10, 0), "2026/3/1", 3));
		} finally {
			// Restores the zone so later tests are not affected.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void noticeBeforeARunShowsDetailsOnlyToEarlyOrProUsers() {
		long due = inMinutes(180);
		long id = schedule("kode_schedule", "Rent", "notification", 30, "schedule_time", hhmm(due));
		armedAlarm();
		// The notice fires 30 minutes before the run: due at 13:07, the notice is at 12:37.
		assertEquals(due - 30 * 60 * 1000L, alarmFor(id, 1).triggerAtTime);
		fire(alarmFor(id, 1));
		// Without a recent install, the notice hides the details behind the pro message and uses
		// the app name as its title.
		assertEquals("Auto SMS/USSD/Call|A schedule has run. Buy the pro version to see its details.",
				notificationText(id));

		TestSupport.installedNow();
		TestSupport.reset();
		// The same armed notice alarm is fired again after the install is marked recent.
		fire(alarmFor(id, 1));
		assertTrue(notificationText(id).startsWith("Rent (SMS)|Runs on "));
		assertTrue(notificationText(id).endsWith(" " + hhmm(due)));
	}

	private static void phoneState(String state) {
		app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void answeredOutgoingCallRunsAfterCallSchedulesLater() {
		// Serves a call-log row of 42 seconds of outgoing type, which stands for an answered
		// outgoing call.
		TestSupport.PhoneProvider.serve(CallLog.AUTHORITY, new String[]{CallLog.Calls.DURATION, CallLog.Calls.TYPE},
				new Object[]{42, CallLog.Calls.OUTGOING_TYPE});
		long id = schedule("type", 2, "number", "0899", "schedule", 7, "after_call_seconds", 10);
		// OFFHOOK followed by IDLE is a finished call.
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		// Nothing starts at once: after_call_seconds 10 delays the run.
		assertNull(shadowOf(app()).getNextStartedActivity());
		// Advancing the looper ten seconds runs the delayed call to 0899.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals("tel:0899", shadowOf(app()).getNextStartedActivity().getDataString());
		assertEquals("1", value("SELECT counter FROM TSchedule WHERE id_schedule = " + id));
	}

	@Test
	public void bootCatchesUpTodaysMissedRuns() throws Exception {
		while (hhmm(inMinutes(0)).compareTo("00:02") < 0) {
			Thread.sleep(1000); // runs earlier today need a minute of today behind them
		}
		// One minute ago, still within today because of the wait above.
		long earlier = inMinutes(-1);
		// Morning and Early set auto_run_skipped, Noon does not; Morning keeps TestSupport's
		// default number, so 0811 is its queued target.
		long missed = schedule("kode_schedule", "Morning", "schedule_time", hhmm(earlier), "auto_run_skipped", 1);
		long skipped = schedule("kode_schedule", "Noon", "schedule_time", hhmm(earlier), "number", "0822");
		long ran = schedule("kode_schedule", "Early", "schedule_time", hhmm(earlier), "number", "0833",
				"auto_run_skipped", 1);
		ContentValues log = new ContentValues();
		log.put("id_schedulelog", ScheduleUtils.newId());
		log.put("id_schedule", ran);
		log.put("schedule_date", earlier);
		// A log row at the due time marks Early as already run, so boot leaves it alone.
		ScheduleUtils.getDatabase().insertOrThrow("TScheduleLog", null, log);

		// Sent as a real broadcast, so the manifest's receivers handle it.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("0811"), column("SELECT number FROM TScheduleTarget"));
		assertEquals("Morning was run after the restart|It was due at " + hhmm(earlier), notificationText(missed));
		assertEquals("Noon was skipped|It was due at " + hhmm(earlier), notificationText(skipped));
		// Early, already logged, gets no notification.
		assertNull(shadowOf(notifications).getNotification((int) (ran % Integer.MAX_VALUE)));
		assertTrue(startedServices().contains(AlarmService.class.getName()));
	}

	@Test
	public void smsQueueSendsUpToTheDailyLimitThenWaitsForTheFallbackAlarm() {
		// A daily limit of 2 stops the third send; the short delay keeps the service quick.
		ScheduleUtils.getDatabase().execSQL("UPDATE TGeneralSettings SET max_sms_day = 2, delay_sms = 0.1");
		// The message holds two texts split by "|||"; either may be sent, so the check accepts
		// both. save_message 1 stores sent texts.
		long id = schedule("number", "0811;0822;0833", "message", "Hi|||Hello", "save_message", 1, "schedule", 0);
		// Serves the "sms" provider, so saved messages land in PhoneProvider.inserted.
		TestSupport.PhoneProvider.serve("sms", new String[0]);
		AppTest.startApp();
		Schedule.sendNow(id);
		TestSupport.runSmsService();

		// Only 0811 and 0822 go out before the limit; 0822 is the last sent.
		assertEquals("0822", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertTrue(Arrays.asList("Hi", "Hello").contains(
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText()));
		assertEquals("0811", TestSupport.PhoneProvider.inserted.get(0).getAsString("address"));
		// Two sends give counter 2 and two log rows.
		assertEquals("2|2", value("SELECT counter || '|' || (SELECT COUNT(*) FROM TScheduleLog) FROM TSchedule"
				+ " WHERE id_schedule = " + id));
		// 0833 stays queued for the next day.
		assertEquals(Arrays.asList("0833"), column("SELECT number FROM TScheduleTarget"));
		assertEquals("The daily SMS limit is reached; sending goes on tomorrow.",
				shadowOf(shadowOf(notifications).getNotification(104)).getContentText());
		// A hidden schedule is created to resume the queue; its id finds its alarm.
		String fallback = value("SELECT id_schedule FROM TSchedule WHERE hidden = 1");
		assertTrue(startedServices().contains(AlarmService.class.getName()));

		armedAlarm();
		shadowOf(app()).clearStartedServices();
		fire(alarmFor(Long.parseLong(fallback), 0));
		// Firing the fallback deletes the hidden schedule and starts SMSService again.
		assertEquals("0", value("SELECT COUNT(*) FROM TSchedule WHERE hidden = 1"));
		assertTrue(startedServices().contains(SMSService.class.getName()));
	}
}
