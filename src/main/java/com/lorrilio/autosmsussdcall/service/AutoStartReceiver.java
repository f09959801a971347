/*
 * Runs on each broadcast it receives: it sets up schedule storage, refreshes licence state and
 * shows a trial-expired notice to users who are neither pro nor early users. It then scans active
 * schedules for runs due at or before now and, for each one not yet in TScheduleLog, either
 * dispatches it with a notification or only posts a skipped notice. AlarmService is started last.
 * checkSchedules reads through ScheduleUtils.getDatabase(), so ScheduleUtils.init must run before
 * it.
 */
package com.lorrilio.autosmsussdcall.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.lorrilio.autosmsussdcall.R;
import com.lorrilio.autosmsussdcall.ScheduleUtils;
import com.lorrilio.shared.packetreg.AppVersionManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AutoStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Must precede checkSchedules, which gets its database from ScheduleUtils.
        ScheduleUtils.init(context);
        AppVersionManager.syncFirstInstall(context);
        AppVersionManager.checkConnectInterval(context);

        // The trial notice does not stop the work below; the schedule check and service start run
        // either way.
        if (!AppVersionManager.isPro(context) && !AppVersionManager.isEarlyUser(context)) {
            ScheduleUtils.showTrialExpired(context);
        }
        checkSchedules(context);
        // Started only after missed runs have been handled, so the service begins from the updated
        // log state.
        context.startService(new Intent(context, AlarmService.class));
    }

    private void checkSchedules(Context context) {
        Cursor cursor = null;
        try {
            // Only active rows whose schedule code is neither 0 nor 7 are checked here.
            cursor = ScheduleUtils.getDatabase().rawQuery(
                    "SELECT * FROM TSchedule WHERE active=1 AND schedule NOT IN (0, 7) ", null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                long now = ScheduleUtils.now();
                // Midnight of the current day, used as the date base for each row's schedule time.
                Calendar today = new GregorianCalendar();
                today.setTimeInMillis(now);
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);

                // Holds the exact current moment; a run is due when its computed time is at or
                // before this.
                Calendar compareScheduleTime = new GregorianCalendar();
                compareScheduleTime.setTimeInMillis(now);
                // Reused for every row and reset to midnight at the start of each pass.
                Calendar scheduleTime = new GregorianCalendar();
                do {
                    long scheduleId = cursor.getLong(cursor.getColumnIndex("id_schedule"));
                    String kodeSchedule = cursor.getString(cursor.getColumnIndex("kode_schedule"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                    String destination = cursor.getString(cursor.getColumnIndex("number"));
                    String content = cursor.getString(cursor.getColumnIndex("message"));
                    boolean saveMessage = cursor.getInt(cursor.getColumnIndex("save_message")) == 1;
                    int simSlot = cursor.getInt(cursor.getColumnIndex("sim_card"));
                    int repetition = cursor.getInt(cursor.getColumnIndex("repetition"));
                    int schedule = cursor.getInt(cursor.getColumnIndex("schedule"));
                    long cancelSchedule = cursor.getLong(cursor.getColumnIndex("cancel_schedule"));
                    boolean autoRunSkipped = cursor.getInt(cursor.getColumnIndex("auto_run_skipped")) == 1;
                    boolean askConfirmation = cursor.getInt(cursor.getColumnIndex("confirmation")) == 1;
                    String startDate = cursor.getString(cursor.getColumnIndex("schedule_date"));
                    String scheduleTimeText = cursor.getString(cursor.getColumnIndex("schedule_time"));
                    boolean notifOnRun = cursor.getInt(cursor.getColumnIndex("notification_on_run")) == 1;
                    int numberOfDays = cursor.getInt(cursor.getColumnIndex("number_of_days"));
                    int reduceMinutes = cursor.getInt(cursor.getColumnIndex("reduce_schedule_minutes"));

                    // schedule_time is read as "HH:mm", so "07:30" puts the run at 07:30 today. A
                    // malformed value throws into the outer catch, which ends the whole scan
                    // rather than skipping the row.
                    String[] parts = scheduleTimeText.split(":");
                    scheduleTime.setTimeInMillis(today.getTimeInMillis());
                    scheduleTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
                    scheduleTime.set(Calendar.MINUTE, Integer.parseInt(parts[1]));

                    // A result of -1 is treated the same as a time already passed.
                    long nextTime = AlarmReceiver.computeNextTime(schedule, today, scheduleTime, startDate, numberOfDays);
                    // Skips a run that matches the stored cancel time; in a do-while, continue
                    // still reaches the moveToNext test.
                    if (cancelSchedule > 0 && nextTime == cancelSchedule) continue;
                    if (nextTime == -1 || nextTime <= compareScheduleTime.getTimeInMillis()) {
                        Cursor exists = null;
                        try {
                            // Checks the log by schedule id and the run time in milliseconds, so a
                            // run already recorded produces no second dispatch or notice.
                            String sql = "SELECT id_schedulelog FROM TScheduleLog WHERE id_schedule = " + scheduleId + " AND schedule_date=" + nextTime;
                            exists = ScheduleUtils.getDatabase().rawQuery(sql, null);
                            if (exists != null && exists.getCount() > 0) {
                                // already logged
                            } else {
                                // With auto_run_skipped set, the missed run is dispatched now and
                                // the user is told it ran late; otherwise it is only reported as
                                // skipped.
                                if (autoRunSkipped) {
                                    ScheduleUtils.dispatchSchedule(askConfirmation, context, kodeSchedule, simSlot, type, packageName, destination, content, saveMessage, scheduleId, nextTime, scheduleTimeText, repetition, notifOnRun, reduceMinutes);
                                    String title = String.format(context.getResources().getString(R.string.msg_auto_run), kodeSchedule);
                                    String text = String.format(context.getResources().getString(R.string.msg_should_run), scheduleTimeText);
                                    // Folds the long id into int range, for example 2147483648 %
                                    // 2147483647 = 1.
                                    int id = (int) (scheduleId % Integer.MAX_VALUE);
                                    ScheduleUtils.postNotification(context, title, text, id);
                                } else {
                                    String title = String.format(context.getResources().getString(R.string.msg_skipped), kodeSchedule);
                                    String text = String.format(context.getResources().getString(R.string.msg_should_run), scheduleTimeText);
                                    int id = (int) (scheduleId % Integer.MAX_VALUE);
                                    ScheduleUtils.postNotification(context, title, text, id);
                                }
                            }
                        } catch (Exception e) {
                            // A failure here is logged and the loop moves on to the next schedule.
                            ScheduleUtils.logError(e.getMessage());
                        } finally {
                            if (exists != null) {
                                try {
                                    exists.close();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any failure outside the per-row block, including a parse error, ends the scan after
            // logging.
            ScheduleUtils.logError(e.getMessage());
        } finally {
            // Closed here so the cursor is released even when the scan stops early.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
