/*
 * Runs the active schedules of kind 7 once an outgoing call has ended. onReceive keeps the
 * previous phone state and whether ringing occurred in static fields, and calls runScheduledCalls
 * when the state returns to IDLE from another state without a ring in between. runScheduledCalls
 * loads the matching rows, checks that the newest call-log entry is an outgoing call with a
 * non-zero duration, and posts one delayed task per row to ScheduleUtils.mainHandler that calls
 * dispatchSchedule. pendingRunTimes holds the start stamp of each schedule's latest post, so only
 * the newest task for an id fires.
 */
package com.lorrilio.autosmsussdcall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.lorrilio.autosmsussdcall.ScheduleUtils;

import java.util.GregorianCalendar;
import java.util.HashMap;

public class PhoneCallReceiver extends BroadcastReceiver {

	/**
	 * Static so the state survives between broadcasts, since each broadcast may be delivered to a
	 * new receiver object.
	 */
	private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;
	/**
	 * Set by RINGING and cleared by the next transition to IDLE, which marks that call as incoming
	 * or missed.
	 */
	private static boolean wasRinging;

	/**
	 * Maps a schedule id to the start time of its most recent posting; a task runs only if its own
	 * time is still the stored one.
	 */
	private static HashMap<Long, Long> pendingRunTimes = new HashMap<Long, Long>();

	private void runScheduledCalls(final Context context) {
		ScheduleUtils.init(context);
		// Without a main handler no delayed task can be posted, so nothing runs.
		if (ScheduleUtils.mainHandler == null) {
			return;
		}

		Cursor cursor = null;

		try {
			String sql = "SELECT * FROM TSchedule WHERE active=1 AND schedule = 7";
			cursor = ScheduleUtils.getDatabase().rawQuery(sql, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				// menunggu sebentar sebelum memeriksa call log
				try {
					// The 500 ms wait before reading the call log is subtracted from each action's
					// delay further down.
					Thread.sleep(500);
				}
				catch (Exception e) {}

				// Nothing is posted if the newest call was not an outgoing call; the finally block
				// still closes the cursor.
				if (!isLastCallOutgoing(context))
					return;

				while (true) {
					final long id = cursor.getLong(cursor.getColumnIndex("id_schedule"));
					final String code = cursor.getString(cursor.getColumnIndex("kode_schedule"));

					final boolean confirmation = cursor.getInt(cursor.getColumnIndex("confirmation")) == 1;

					final int simcard = cursor.getInt(cursor.getColumnIndex("sim_card"));
					final int type = cursor.getInt(cursor.getColumnIndex("type"));

					final String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
					final String number = cursor.getString(cursor.getColumnIndex("number"));
					final String message = cursor.getString(cursor.getColumnIndex("message"));

					final boolean saveMessage = cursor.getInt(cursor.getColumnIndex("save_message")) == 1;

					final int repetition = cursor.getInt(cursor.getColumnIndex("repetition"));

					final boolean notificationOnRun = cursor.getInt(cursor.getColumnIndex("notification_on_run")) == 1;

					final int reduceMinutes = cursor.getInt(cursor.getColumnIndex("reduce_schedule_minutes"));
					final int afterCallSeconds = cursor.getInt(cursor.getColumnIndex("after_call_seconds"));

					GregorianCalendar gc = new GregorianCalendar();
					gc.setTimeInMillis(ScheduleUtils.now());
					// Adds the after-call seconds to now, so 12:00:40 with 90 becomes 12:02:10.
					gc.add(GregorianCalendar.SECOND, afterCallSeconds);
					// The scheduled run time passed to dispatchSchedule, taken from the clock
					// before the delay starts.
					final long time = gc.getTimeInMillis();

					// gunakan delay sebelum aksi eksekusi, waktu delay dikompensasi oleh delay
					// saat membaca call log (lebih cepat 500 ms)
					long delay = afterCallSeconds * 1000 - 500;
					// afterCallSeconds of 90 gives 89500 ms, while 0 or 1 gives -500 or 500, which
					// are raised to the 1000 ms minimum.
					if (delay < 1000) {
						delay = 1000; // minimal
					}

					final long startedAt = System.currentTimeMillis();
					synchronized (this) {
						// tandai aksi yang dijadwal pada waktu tertentu
						pendingRunTimes.put(id, startedAt);
					}

					ScheduleUtils.mainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							boolean performAction = false;

							synchronized (PhoneCallReceiver.this) {
								// cek apakah aksi ini sudah dibatalkan
								Long pendingTime = pendingRunTimes.get(id);

								// A second posting for the same id overwrites the stamp, so the
								// earlier task finds a mismatch and does nothing.
								if (pendingTime != null && pendingTime == startedAt) {
									// aksi dilakukan, lepas penandaannya
									pendingRunTimes.remove(id);
									performAction = true;
								}
							}

							if (performAction) {
								ScheduleUtils.dispatchSchedule(confirmation, context, code, simcard, type,
										packageName, number, message, saveMessage, id, time, "", repetition,
										notificationOnRun, reduceMinutes);
							}
						}
					}, delay);

					// The loop ends after the last row.
					if (!cursor.moveToNext()) {
						break;
					}
				} // END OF "while (true)" 
			}
		}
		catch (Exception e) {
			// An exception stops the remaining rows, but tasks already posted still fire.
			ScheduleUtils.logError(e.getMessage());
		}
		finally {
			if (cursor != null) {
				try {
					cursor.close();
				}
				catch (Exception e2) {}
			}
		}
	}

	private boolean isLastCallOutgoing(Context context) {
		Cursor cursor = null;

		try {
			// Sorting by date descending makes the first row the newest call.
			cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
				int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));

				// A zero duration rules out an outgoing call that was never answered.
				return type == CallLog.Calls.OUTGOING_TYPE && duration > 0;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			ScheduleUtils.logError("On Read Call Log: " + ex.getMessage());
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Also reached for an empty call log, a null cursor or an exception.
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bd = intent.getExtras();
		if (bd == null) return;

		String state = bd.getString(TelephonyManager.EXTRA_STATE);
		// OFFHOOK takes neither branch; it is only stored as lastState.
		if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING))
		{
			// sedang berdering atau missed call
			wasRinging = true;
		}
		else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE))
		{
			// Repeated IDLE broadcasts are ignored; only a change from another state into IDLE
			// counts as a call ending.
			if (!lastState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE))
			{
				// ada panggilan sebelumnya, terjadi perubahan nilai state
				if (!wasRinging) {
					// No ring since the last call ended means this call was outgoing.
					runScheduledCalls(context);
				}
				else {
					wasRinging = false;
				}
			}
		}

		// tandai state terakhir, untuk memeriksa perubahan state
		lastState = state;
	}
}
