/*
 * Schedules, and handles when they fire, the wake-up alarms for the rows of the TSchedule table.
 * One alarm (type 0, request code 0) runs the schedules that are due, and a second alarm (type 1,
 * request code 1) posts a reminder some minutes before a run. For each active row,
 * scheduleNextRegular and scheduleNotificationAlarm call computeNextTime, keep the earliest time
 * and every schedule id that shares it, and register one RTC_WAKEUP alarm carrying those ids.
 * onReceive reads the rows for the delivered ids and either dispatches them or notifies for them.
 * It then calls the matching scheduling method again, so each kind of alarm keeps re-arming
 * itself.
 */
package com.lorrilio.autosmsussdcall.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;

import com.lorrilio.autosmsussdcall.R;
import com.lorrilio.autosmsussdcall.Schedule;
import com.lorrilio.autosmsussdcall.ScheduleUtils;
import com.lorrilio.shared.packetreg.AppVersionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlarmReceiver extends BroadcastReceiver
{

	/**
	 * Notification time that the last type 1 broadcast delivered, set in onReceive. It is 0 until
	 * then. scheduleNotificationAlarm skips a candidate equal to it so that the same reminder is
	 * not picked again.
	 */
	private long lastAlarmTime;

	/**
	 * Maps a month from 1 to 12, as stored in schedule_date, to the zero-based Calendar constant.
	 * Any other value throws, and computeNextTime turns that into -1.
	 */
	private static int monthToIndex(int month)
	{
		switch (month)
		{
			case 1:
				return Calendar.JANUARY;
			case 2:
				return Calendar.FEBRUARY;
			case 3:
				return Calendar.MARCH;
			case 4:
				return Calendar.APRIL;
			case 5:
				return Calendar.MAY;
			case 6:
				return Calendar.JUNE;
			case 7:
				return Calendar.JULY;
			case 8:
				return Calendar.AUGUST;
			case 9:
				return Calendar.SEPTEMBER;
			case 10:
				return Calendar.OCTOBER;
			case 11:
				return Calendar.NOVEMBER;
			case 12:
				return Calendar.DECEMBER;
		}

		throw new RuntimeException("Invalid month db: " + month);
	}

	/**
	 * Returns the next occurrence in milliseconds that is strictly after nowTime, or -1 when there
	 * is none or the input cannot be parsed. firstAlarmTime comes in holding the candidate time of
	 * day and is moved forward in place, so on return it equals the result. The callers then use
	 * it as their next reference.
	 */
	public static long computeNextTime(int scheduleType, Calendar nowTime, Calendar firstAlarmTime, String scheduleDate, int daysOfInterval)
	{
		// Only types 1 to 6 are computed; types 0 and 7 are already excluded by the callers'
		// queries.
		if(scheduleType <= 0 || scheduleType > 6)
			return -1;

		String[] scheduleDates = null;
		int year = 0;
		int month = -1;
		int date = 0;

		try
		{
			switch (scheduleType)
			{
				case 1:
					// every day

					while(firstAlarmTime.getTimeInMillis() == nowTime.getTimeInMillis()
							|| firstAlarmTime.before(nowTime))
					{
						firstAlarmTime.add(Calendar.DATE, 1);
					}

					return firstAlarmTime.getTimeInMillis();

				case 2:
					// selected days of the week

					while(true)
					{
						// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and scheduleDate is
						// matched by substring. For example, "246" matches Monday, Wednesday and
						// Friday.
						if(!scheduleDate.contains("" + firstAlarmTime.get(Calendar.DAY_OF_WEEK)))
						{
							firstAlarmTime.add(Calendar.DATE, 1);
							continue;
						}

						// Equal is excluded as well as earlier, so an alarm firing at exactly this
						// minute moves on to the next matching day.
						if(firstAlarmTime.getTimeInMillis() == nowTime.getTimeInMillis()
								|| !firstAlarmTime.after(nowTime))
						{
							// jika waktunya tidak lebih besar dari sekarang
							firstAlarmTime.add(Calendar.DATE, 1);
							continue;
						}

						return firstAlarmTime.getTimeInMillis();
					}

				case 3:
					// selected days of the month

					String[] scheduleDatesS = scheduleDate.split(",");
					// Each comma-separated entry is a day of the month such as "1, 15". A
					// non-numeric entry throws, and the catch returns -1.
					int[] scheduleDatesI = new int[scheduleDatesS.length];
					for(int i = 0; i < scheduleDatesI.length; i++)
						scheduleDatesI[i] = Integer.parseInt(scheduleDatesS[i].trim());

					while(true)
					{
						boolean qualified = false;

						long firstNowTime = firstAlarmTime.getTimeInMillis();
						int dayOfMonth = firstAlarmTime.get(Calendar.DAY_OF_MONTH);

						for(int i = 0; i < scheduleDatesI.length; i++)
						{
							int date2 = scheduleDatesI[i];

							// A candidate qualifies only if its day is in the list and it is
							// strictly after nowTime. Otherwise the loop steps one day and tests
							// again.
							if(dayOfMonth == date2
									&& firstNowTime != nowTime.getTimeInMillis()
									&& firstAlarmTime.after(nowTime))
							{
								qualified = true;
								break;
							}
						}

						if(qualified)
							break;

						firstAlarmTime.add(Calendar.DATE, 1);
					}

					return firstAlarmTime.getTimeInMillis();

				case 4:
					// once a year, "month/day"
					scheduleDates = scheduleDate.split("/");

					// The format is "month/day" with a 1-based month. Any month outside 1 to 12
					// ends up as -1 through the catch.
					month = monthToIndex(Integer.parseInt(scheduleDates[0].trim()));
					date = Integer.parseInt(scheduleDates[1].trim());

					firstAlarmTime.set(Calendar.DATE, date);
					firstAlarmTime.set(Calendar.MONTH, month);

					while(firstAlarmTime.getTimeInMillis() == nowTime.getTimeInMillis()
							|| firstAlarmTime.before(nowTime)
							|| firstAlarmTime.get(Calendar.DATE) != date)
					{
						// Moves forward a whole year at a time until the date is strictly in the
						// future and exists that year, so 2/29 waits for a leap year.
						firstAlarmTime.add(Calendar.YEAR, 1);
						firstAlarmTime.set(Calendar.MONTH, month);
						firstAlarmTime.set(Calendar.DATE, date);
					}

					return firstAlarmTime.getTimeInMillis();

				case 5:
					// a single date, "year/month/day"
					scheduleDates = scheduleDate.split("/");

					// The format is "year/month/day". A single date has at most one future
					// occurrence, and when it is gone the -1 makes the caller deactivate the row.
					year = Integer.parseInt(scheduleDates[0].trim());
					month = monthToIndex(Integer.parseInt(scheduleDates[1].trim()));
					date = Integer.parseInt(scheduleDates[2].trim());

					firstAlarmTime.set(Calendar.DATE, date);
					firstAlarmTime.set(Calendar.MONTH, month);
					firstAlarmTime.set(Calendar.YEAR, year);

					if(firstAlarmTime.getTimeInMillis() == nowTime.getTimeInMillis())
						return -1;

					if(firstAlarmTime.before(nowTime))
						return -1;
					return firstAlarmTime.getTimeInMillis();

				case 6:
					// every daysOfInterval days starting at "year/month/day"

					scheduleDates = scheduleDate.split("/");

					year = Integer.parseInt(scheduleDates[0].trim());
					month = monthToIndex(Integer.parseInt(scheduleDates[1].trim()));
					date = Integer.parseInt(scheduleDates[2].trim());

					// The copy keeps the candidate's time of day and takes its date from the start
					// date, so the day difference below compares like times.
					Calendar selectedDate = new GregorianCalendar();
					selectedDate.setTimeInMillis(firstAlarmTime.getTimeInMillis());
					selectedDate.set(Calendar.DATE, date);
					selectedDate.set(Calendar.MONTH, month);
					selectedDate.set(Calendar.YEAR, year);

					long diff = firstAlarmTime.getTimeInMillis() - selectedDate.getTimeInMillis();
					// Counts days from the start date, at 86,400,000 ms per day, rounded so a
					// 23- or 25-hour day at a clock change still counts as one. Example:
					// start on the 2nd, interval 3, candidate on the 7th gives days = 5 and
					// remainder = 2. Adding 1 day gives the 8th, in the series 2, 5, 8.
					int days = (int) Math.round(diff / (1000.0 * 60 * 60 * 24));

					// The start date is still ahead, so the first occurrence is the start itself.
					if(days < 0)
					{
						firstAlarmTime.setTimeInMillis(selectedDate.getTimeInMillis());
						return firstAlarmTime.getTimeInMillis();
					}

					// An interval of 0 throws ArithmeticException here, which the catch turns into
					// -1.
					int remainder = days % daysOfInterval;
					if(remainder == 0)
					{
						// maju sejumlah interval
						if(firstAlarmTime.getTimeInMillis() == nowTime.getTimeInMillis()
								|| firstAlarmTime.before(nowTime))
							firstAlarmTime.add(Calendar.DATE, daysOfInterval);
					}
					else if(remainder > 0)
					{
						days = daysOfInterval - remainder;
						firstAlarmTime.add(Calendar.DATE, days);
					}

					return firstAlarmTime.getTimeInMillis();
			}
		}
		catch(Exception e)
		{
			// Any parse or index error is logged, and the method falls through to return -1.
			ScheduleUtils.logError(e.getMessage());
		}

		return -1;
	}

	/**
	 * Cancels the alarm registered with request code 0. The intent has no extras, but it still
	 * matches the one set in scheduleNextRegular because extras are not part of PendingIntent
	 * matching.
	 */
	private void cancelPrimaryAlarm(Context context)
	{
		Intent intent = new Intent(context, AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Same as cancelPrimaryAlarm but for request code 1, the reminder alarm.
	 */
	private void cancelSecondaryAlarm(Context context)
	{
		Intent intent = new Intent(context, AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Finds the earliest next run over all active schedules and arms one alarm for it, listing
	 * every schedule id due at that minute. Rows that have no future occurrence are deactivated.
	 */
	public void scheduleNextRegular(Context context)
	{
		// Cancelling first means that no earlier alarm is left standing when no row yields a time.
		cancelPrimaryAlarm(context);

		ScheduleUtils.init(context);
		AppVersionManager.checkConnectInterval(context);

		ArrayList<Long> values = new ArrayList<Long>();
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		Cursor c = null;
		Intent intent = new Intent(context, AlarmReceiver.class);

		long firstNearestTime = -1;
		int firstRandomRangeTime = 0;

		try
		{
			c = ScheduleUtils.getDatabase().rawQuery("SELECT id_schedule, kode_schedule, schedule, schedule_date, schedule_time, cancel_schedule, random_range_time, number_of_days FROM TSchedule WHERE active=1 AND schedule NOT IN (0, 7)", null);
			if(c != null && c.getCount() > 0)
			{
				c.moveToFirst();

				// Seconds and milliseconds are cleared so that the minute-precision schedule times
				// compare exactly with now.
				Calendar nowTime = new GregorianCalendar();
				nowTime.setTimeInMillis(ScheduleUtils.now());
				nowTime.set(Calendar.SECOND, 0);
				nowTime.set(Calendar.MILLISECOND, 0);

				// firstAlarmTime is the reference that each found time must be strictly after, and
				// alarmTime is the candidate. Both are reused for every row.
				Calendar firstAlarmTime = new GregorianCalendar();
				Calendar alarmTime = new GregorianCalendar();

				while(true)
				{
					long schedule_id = c.getLong(c.getColumnIndex("id_schedule"));
					String kode_schedule = c.getString(c.getColumnIndex("kode_schedule"));
					int schedule_type = c.getInt(c.getColumnIndex("schedule"));
					long cancel_time = c.getLong(c.getColumnIndex("cancel_schedule"));
					String schedule_date = c.getString(c.getColumnIndex("schedule_date"));
					String schedule_time = c.getString(c.getColumnIndex("schedule_time"));
					int random_range_time = c.getInt(c.getColumnIndex("random_range_time"));
					int number_of_days = c.getInt(c.getColumnIndex("number_of_days"));

					String scheduleTimes[] = schedule_time.split(":");

					firstAlarmTime.setTimeInMillis(nowTime.getTimeInMillis());

					alarmTime.setTimeInMillis(nowTime.getTimeInMillis());
					// schedule_time is "HH:mm". Seconds and milliseconds stay 0 because the value
					// is copied from nowTime.
					alarmTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(scheduleTimes[0]));
					alarmTime.set(Calendar.MINUTE, Integer.parseInt(scheduleTimes[1]));

					long millis;

					// mencari jadwal terdekat
					while(true)
					{
						// The reference is passed as nowTime and the candidate as firstAlarmTime,
						// so computeNextTime advances alarmTime itself.
						millis = computeNextTime(schedule_type, firstAlarmTime, alarmTime, schedule_date, number_of_days);
						if(millis == -1)
							break;

						// cancel_schedule holds one skipped occurrence. Moving the reference to it
						// forces the next call to return a strictly later occurrence.
						if(cancel_time > 0 && millis == cancel_time)
						{
							firstAlarmTime.setTimeInMillis(alarmTime.getTimeInMillis());
							continue;
						}

						// jika tidak lebih besar dari waktu acuan
						if(millis <= firstAlarmTime.getTimeInMillis())
						{
							firstAlarmTime.setTimeInMillis(alarmTime.getTimeInMillis());
							continue;
						}

						// ditemukan jadwal terdekat, kemudian keluar dari loop
						break;
					}

					if(millis != -1)
					{
						/**
						 * Apabila random
						 */
						if(random_range_time > 0)
						{
							// This row's random window is shortened to end one minute before the
							// current nearest time. For example, a row at 09:50 with range 30
							// against a nearest at 10:00 gives range 10 - 1 = 9. A row later than
							// the nearest gives a negative value, which is clamped to 0.
							if(firstNearestTime != -1)
							{
								if(firstNearestTime != millis)
								{
									// hitung selisih untuk menentukan batas maksimal random
									if(millis + random_range_time * 60 * 1000 >= firstNearestTime)
									{
										// batas maksimal
										random_range_time = (int) ((firstNearestTime - millis) / 60 / 1000) - 1;
										if(random_range_time < 0)
											random_range_time = 0;
									}
								}
							}
						}

						/**
						 * Hitung selisih batas maksimal dengan jadwal sebelumnya.
						 */
						if(firstRandomRangeTime > 0)
						{
							if(firstNearestTime != -1)
							{
								if(firstNearestTime != millis)
								{
									// hitung selisih untuk menentukan batas maksimal random dari jadwal sebelum batas
									if(firstNearestTime + firstRandomRangeTime * 60 * 1000 >= millis)
									{
										// batas maksimal
										firstRandomRangeTime = (int) ((millis - firstNearestTime) / 60 / 1000) - 1;
										if(firstRandomRangeTime < 0)
											firstRandomRangeTime = 0;
									}
								}
							}
						}

						// jika pertama ditemukan jadwal
						if(firstNearestTime == -1)
						{
							// First row with a time: it becomes the nearest, with its id and its
							// random range.
							values.add(schedule_id);
							firstNearestTime = millis;
							firstRandomRangeTime = random_range_time;
						}
						else
						{
							// Later than the nearest: the row is ignored for this alarm.
							if(millis > firstNearestTime)
							{
							}
							else if(millis == firstNearestTime)
							{
								// Same minute: the id shares the alarm, and the window becomes
								// this row's (already clamped) range.
								values.add(schedule_id);
								firstRandomRangeTime = random_range_time;
							}
							else
							{
								// menghapus yang lama yang waktunya lebih besar dari yang baru
								values.clear();
								values.add(schedule_id);
								firstNearestTime = millis;
								firstRandomRangeTime = random_range_time;
							}
						}
					}
					else
					{
						// nonaktifkan jika sudah tidak menemukan tanggal tersedia lagi
						ContentValues data = new ContentValues();
						// computeNextTime found no future occurrence, so the row is switched off
						// and later queries no longer return it.
						data.put("active", false);
						ScheduleUtils.getDatabase().update("TSchedule", data, "id_schedule=" + schedule_id, null);
					}

					if(!c.moveToNext())
						break;
				} // while
			} // if cursor memiliki baris
		}
		catch(Exception e)
		{
			// An exception stops the loop, but the ids gathered before it are still scheduled
			// below.
			ScheduleUtils.logError(e.getMessage());
		}
		finally
		{
			if(c != null)
				c.close();
		}

		if(values.size() > 0)
		{
			long[] lValues = new long[values.size()];
			for(int i = 0; i < lValues.length; i++)
				lValues[i] = values.get(i);
			// Type 0 tells onReceive to run the schedules. The id array lists every schedule due
			// at this minute.
			intent.putExtra("type", 0);
			intent.putExtra("id", lValues);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Calendar nearestCalendar = new GregorianCalendar();
			nearestCalendar.setTimeInMillis(firstNearestTime);

			if(firstRandomRangeTime > 0)
			{
				// The alarm is pushed back by a random number of minutes from
				// ScheduleUtils.randomInt(0, range). The clamping above keeps that window before
				// the next row's time.
				int random = ScheduleUtils.randomInt(0, firstRandomRangeTime);
				nearestCalendar.add(Calendar.MINUTE, random);
				firstNearestTime = nearestCalendar.getTimeInMillis();
			}

			// Only one primary alarm exists at a time; request code 0 with FLAG_UPDATE_CURRENT
			// replaces the intent's extras.
			alarmManager.set(AlarmManager.RTC_WAKEUP, firstNearestTime, pendingIntent);
		}
	}

	/**
	 * Like scheduleNextRegular, but each run time is moved earlier by the row's notification
	 * minutes. The earliest of these reminder times is armed on request code 1. Rows with no
	 * occurrence are left as they are here.
	 */
	public void scheduleNotificationAlarm(Context context)
	{
		cancelSecondaryAlarm(context);

		ScheduleUtils.init(context);

		ArrayList<Long> values = new ArrayList<Long>();
		AlarmManager mgrAlarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		Cursor c = null;
		Intent intent = new Intent(context, AlarmReceiver.class);
		long firstNearestTime = -1;

		try
		{
			// Only rows with a positive notification lead time take part.
			c = ScheduleUtils.getDatabase().rawQuery("SELECT id_schedule, kode_schedule, schedule, schedule_date, schedule_time, notification, cancel_schedule, number_of_days FROM TSchedule WHERE active=1 AND schedule NOT IN (0, 7) AND notification > 0", null);
			if(c != null && c.getCount() > 0)
			{
				c.moveToFirst();

				Calendar nowTime = new GregorianCalendar();
				nowTime.setTimeInMillis(ScheduleUtils.now());
				nowTime.set(Calendar.SECOND, 0);
				nowTime.set(Calendar.MILLISECOND, 0);

				Calendar prevAlarmTime = new GregorianCalendar();
				Calendar alarmTime = new GregorianCalendar();

				while(true)
				{
					long schedule_id = c.getLong(c.getColumnIndex("id_schedule"));
					int schedule_notification = c.getInt(c.getColumnIndex("notification"));
					long cancel_time = c.getLong(c.getColumnIndex("cancel_schedule"));
					int schedule_type = c.getInt(c.getColumnIndex("schedule"));
					String schedule_date = c.getString(c.getColumnIndex("schedule_date"));
					String schedule_time = c.getString(c.getColumnIndex("schedule_time"));
					int number_of_days = c.getInt(c.getColumnIndex("number_of_days"));

					String scheduleTimes[] = schedule_time.split(":");

					int hours = Integer.parseInt(scheduleTimes[0]);
					int minute = Integer.parseInt(scheduleTimes[1]);

					prevAlarmTime.setTimeInMillis(nowTime.getTimeInMillis());

					alarmTime.setTimeInMillis(nowTime.getTimeInMillis());
					alarmTime.set(Calendar.HOUR_OF_DAY, hours);
					alarmTime.set(Calendar.MINUTE, minute);
					alarmTime.set(Calendar.SECOND, 0);

					long millis;

					// mencari jadwal terdekat
					while(true)
					{
						millis = computeNextTime(schedule_type, prevAlarmTime, alarmTime, schedule_date, number_of_days);
						if(millis == -1)
							break;

						// cancel_schedule is compared with the run time, before the lead time is
						// subtracted.
						if(cancel_time > 0 && millis == cancel_time)
						{
							prevAlarmTime.setTimeInMillis(alarmTime.getTimeInMillis());
							continue;
						}

						// waktu notifikasi sebelum jadwal
						millis -= schedule_notification * 60 * 1000;

						// jika lebih kecil dari waktu acuan
						if(millis < prevAlarmTime.getTimeInMillis())
						{
							// The reminder would already be in the past. Moving the reference to
							// this run time makes the next call return the following occurrence.
							prevAlarmTime.setTimeInMillis(alarmTime.getTimeInMillis());
							continue;
						}

						// jika tidak sama dengan yang sebelum
						if(millis != lastAlarmTime)
						{
							// ditemukan jadwal
							break;
						}

						// This reminder equals the one just delivered, so the search moves on to
						// the next run. Without this, the alarm that fires at this minute would be
						// chosen again.
						prevAlarmTime.setTimeInMillis(alarmTime.getTimeInMillis());
					}

					// Same nearest-time grouping as in scheduleNextRegular, without random ranges.
					if(millis != -1)
					{
						// jika pertama ditemukan jadwal terdekat
						if(firstNearestTime == -1)
						{
							values.add(schedule_id);
							firstNearestTime = millis;
						}
						else
						{
							if(millis > firstNearestTime)
							{
							}
							else if(millis == firstNearestTime)
							{
								values.add(schedule_id);
							}
							else
							{
								// menghapus yang lama yang waktunya lebih besar dari yang baru
								values.clear();
								values.add(schedule_id);
								firstNearestTime = millis;
							}
						}
					}

					if(!c.moveToNext())
						break;
				} // while
			} // if cursor memiliki baris
		}
		catch(Exception e)
		{
			ScheduleUtils.logError(e.getMessage());
		}
		finally
		{
			if(c != null)
				c.close();
		}

		if(values.size() > 0)
		{
			long[] lValues = new long[values.size()];
			for(int i = 0; i < lValues.length; i++)
				lValues[i] = values.get(i);
			intent.putExtra("type", 1);
			intent.putExtra("id", lValues);
			// The reminder time travels with the intent. onReceive adds the lead time back to show
			// the run time and stores it in lastAlarmTime.
			intent.putExtra("alarm", firstNearestTime);

			// Request code 1 keeps this alarm separate from the run alarm on code 0.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			mgrAlarm.set(AlarmManager.RTC_WAKEUP, firstNearestTime, pendingIntent);
		}
	}

	/**
	 * Receives both alarm kinds. It ignores intents without an id array or a type, handles each
	 * listed row, and always re-arms the same kind of alarm once the cursor is closed.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		long[] lScheduleIds = intent.getLongArrayExtra("id");
		if(lScheduleIds == null)
			return;

		int type = intent.getIntExtra("type", -1);
		if(type == -1)
			return;

		// The ids are joined as "3, 7, 12" for the IN clause. An empty array leaves the string
		// empty, and the method returns.
		String ids = "";
		for(long id : lScheduleIds)
		{
			if(ids.length() > 0)
				ids += ", ";
			ids += id;
		}

		if(ids.length() == 0)
			return;

		ScheduleUtils.init(context);

		Cursor c = null;

		try
		{
			c = ScheduleUtils.getDatabase().rawQuery("SELECT * FROM TSchedule WHERE id_schedule IN (" + ids + ")", null);
			if(c != null && c.getCount() > 0)
			{
				c.moveToFirst();

				while(true)
				{
					long schedule_id = c.getLong(c.getColumnIndex("id_schedule"));
					int schedule_type = c.getInt(c.getColumnIndex("type"));
					int repetition = c.getInt(c.getColumnIndex("repetition"));
					String selected_package = c.getString(c.getColumnIndex("package_name"));
					String number = c.getString(c.getColumnIndex("number"));
					String message = c.getString(c.getColumnIndex("message"));
					boolean save_to_history = c.getInt(c.getColumnIndex("save_message")) == 1;
					int sim_card = c.getInt(c.getColumnIndex("sim_card"));
					String kode_schedule = c.getString(c.getColumnIndex("kode_schedule"));
					boolean confirm_schedule = c.getInt(c.getColumnIndex("confirmation")) == 1;
					int schedule_notification = c.getInt(c.getColumnIndex("notification"));
					String schedule_time = c.getString(c.getColumnIndex("schedule_time"));
					boolean notification_on_run = c.getInt(c.getColumnIndex("notification_on_run")) == 1;
					int reduce_schedule_minutes = c.getInt(c.getColumnIndex("reduce_schedule_minutes"));

					boolean hidden = c.getInt(c.getColumnIndex("hidden")) == 1;

					// A hidden row is not run. Instead, every row with hidden=1 is deleted, not
					// only this one.
					if(hidden)
					{
						// hapus jika jadwal ini di sembunyikan
						ScheduleUtils.getDatabase().delete("TSchedule", "hidden=1", null);

						ScheduleUtils.startSmsService(context);
					}
					else
					{
						/**
						 * Menjalankan jadwal
						 */
						if(type == 0)
						{
							// The run time passed on is today's date at the stored HH:mm. Any
							// random delay added when arming is therefore not included.
							String[] schTime = schedule_time.split(":");

							Calendar nowTime = new GregorianCalendar();
							nowTime.setTimeInMillis(ScheduleUtils.now());

							int hoursTime = Integer.parseInt(schTime[0]);
							int minuteTime = Integer.parseInt(schTime[1]);

							nowTime.set(Calendar.HOUR_OF_DAY, hoursTime);
							nowTime.set(Calendar.MINUTE, minuteTime);
							nowTime.set(Calendar.SECOND, 0);
							nowTime.set(Calendar.MILLISECOND, 0);

							ScheduleUtils.dispatchSchedule(confirm_schedule, context, kode_schedule, sim_card, schedule_type, selected_package, number, message, save_to_history, schedule_id, nowTime.getTimeInMillis(), schedule_time, repetition, notification_on_run, reduce_schedule_minutes);
						}
						/**
						 * Notifikasi tahap pertama
						 */
						else if(type == 1)
						{
							// Stored on this instance, so that scheduleNotificationAlarm, which is
							// called at the end, can skip this same reminder time.
							lastAlarmTime = intent.getLongExtra("alarm", -1);

							// Adding the lead time back gives the run time. For example, a
							// reminder at 09:45 with 15 minutes of lead shows 10:00.
							long time = lastAlarmTime + schedule_notification * 60 * 1000;

							String title = kode_schedule + " (" + ScheduleUtils.getScheduleTypeName(context, schedule_type) + ")";
							String text = String.format(context.getResources().getString(R.string.msg_schedule_on), new SimpleDateFormat("EEE, dd MMM HH:mm").format(time));

							// Users who are neither pro nor early users get a generic title and
							// text instead of the schedule details.
							if(!AppVersionManager.isPro(context))
							{
								if(!AppVersionManager.isEarlyUser(context))
								{
									title = context.getResources().getString(R.string.app_title);
									text = context.getResources().getString(R.string.msg_notif_pro);
								}
							}

							// Each schedule posts under its own notification id, schedule_id
							// modulo Integer.MAX_VALUE, so that the id fits in an int. A later
							// reminder for the same schedule replaces the earlier one.
							NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
							nb.setSmallIcon(R.drawable.ic_launcher);
							nb.setContentTitle(title);
							nb.setContentText(text);
							nb.setAutoCancel(true);

							PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, Schedule.class), PendingIntent.FLAG_CANCEL_CURRENT);
							nb.setContentIntent(pendingIntent);

							// send notification
							mgr.notify((int) (schedule_id % Integer.MAX_VALUE), nb.build());
						}
					}

					if(!c.moveToNext())
						break;
				}
			}
		}
		catch(Exception e)
		{
			ScheduleUtils.logError(e.getMessage());
		}
		finally
		{
			if(c != null)
				c.close();
		}

		// Re-arms the kind of alarm that just fired, using the rows as updated above.
		if(type == 0)
			scheduleNextRegular(context);
		else if(type == 1)
			scheduleNotificationAlarm(context);
	}
}
