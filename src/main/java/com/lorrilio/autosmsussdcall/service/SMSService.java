/*
 * Sends queued SMS messages from a background IntentService while enforcing the daily and hourly
 * limits kept in TGeneralSettings. onHandleIntent moves the service to the foreground and calls
 * sendPendingSms repeatedly. Each pass reads the limits and counters, loads every TScheduleTarget
 * row, and for each target writes updated counters back to the settings table before passing the
 * message to ScheduleUtils.sendSms and pausing. When a limit is reached, the pass stops, posts a
 * warning and calls insertFallbackSchedule, which stores a hidden TSchedule row an hour or a day
 * ahead and starts AlarmService.
 */
package com.lorrilio.autosmsussdcall.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;

import com.lorrilio.autosmsussdcall.R;
import com.lorrilio.autosmsussdcall.ScheduleUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SMSService extends IntentService {

    /**
     * Set to true when onHandleIntent starts. Set back to false once the send loop ends, including
     * after a caught exception, so other classes can see whether a send run is in progress.
     */
    public static boolean running = false;

    public SMSService() {
        super("SMSService");
    }

    // Adds a hidden schedule that resumes sending after the next day or hour
    private void insertFallbackSchedule(boolean isDaily) {
        // The resume time is the current time plus one day or plus one hour. For example, at 14:20
        // an hourly overrun gives today at 15:20, and a daily overrun gives tomorrow at 14:20.
        Calendar calendar = Calendar.getInstance();
        Date now = new Date();
        calendar.setTime(now);
        if (isDaily) {
            calendar.add(Calendar.DATE, 1);
        } else {
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }
        String dateSchedule = ScheduleUtils.getOutputDateFormat(5).format(calendar.getTime());
        String timeSchedule = ScheduleUtils.timeFormat.format(calendar.getTime());
        try {
            ScheduleUtils.logInfo("TRY INSERT SCHEDULE " + dateSchedule + " " + timeSchedule);
            // The schedule id is derived from ScheduleUtils.now() plus one, not from a database
            // sequence.
            long newIdSchedule = ScheduleUtils.now() + 1;
            ContentValues cv = new ContentValues();
            cv.put("kode_schedule", "Sending SMS Service");
            cv.put("type", 0);
            cv.put("number", "");
            cv.put("message", "");
            cv.put("save_message", false);
            cv.put("sim_card", 2);
            cv.put("schedule", 5);
            cv.put("schedule_date", dateSchedule);
            cv.put("schedule_time", timeSchedule);
            cv.put("number_of_days", 0);
            cv.put("after_call_seconds", 0);
            cv.put("auto_run_skipped", false);
            cv.put("notification_on_run", false);
            cv.put("confirmation", false);
            cv.put("notification", 0);
            cv.put("reduce_schedule_minutes", 0);
            cv.put("random_range_time", 0);
            cv.put("repetition", false);
            cv.put("active", true);
            cv.put("id_schedule", newIdSchedule);
            cv.put("hidden", true);
            // The new row has an empty number and message and is marked hidden, so it acts only as
            // a wake-up entry for the alarm machinery.
            ScheduleUtils.getDatabase().insert("TSchedule", null, cv);
        } catch (Exception e) {
            ScheduleUtils.logError("Failed run SQL");
            return;
        }
        // AlarmService is started only after a successful insert, because the catch block returns
        // before this line.
        startService(new Intent(this, AlarmService.class));
    }

    /**
     * Returns true only when at least one target was sent and no limit stopped the pass. If the
     * table is empty or a limit is hit, the method returns false, which ends the loop in
     * onHandleIntent.
     */
    synchronized private boolean sendPendingSms() {
        long
                day_sent_date = 0,
                hour_sent_date = 0,
                hour_sent_next = 0;
        int
                max_sms_day = 0,
                max_sms_hour = 0,
                day_sent_ctr = 0,
                hour_sent_ctr = 0,
                hour_sent_max = 0;
        // These defaults apply when the settings row is missing or the query fails. Both limits
        // stay 0, which switches the daily and hourly checks off, and the pause between messages
        // is 5 seconds.
        double delay_sms = 5;
        Cursor c = null;
        try {
            c = ScheduleUtils.getDatabase().rawQuery("SELECT max_sms_day, max_sms_hour, delay_sms," +
                            "day_sent_date, day_sent_ctr, hour_sent_date, hour_sent_ctr, hour_sent_next, hour_sent_max FROM TGeneralSettings"

                    , null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                max_sms_day = c.getInt(0);
                max_sms_hour = c.getInt(1);
                delay_sms = c.getDouble(2);
                day_sent_date = c.getLong(3);
                day_sent_ctr = c.getInt(4);
                hour_sent_date = c.getLong(5);
                hour_sent_ctr = c.getInt(6);
                hour_sent_next = c.getLong(7);
                hour_sent_max = c.getInt(8);
                // A stored hour_sent_max of 0 or less means no carried-over quota, so the full
                // hourly limit is used.
                if (hour_sent_max <= 0) {
                    hour_sent_max = max_sms_hour;
                }
            }
        } catch (Exception e) {
            ScheduleUtils.logError("Failed run SQL");
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
            c = null;
        }
        // A limit of 0 or a negative limit disables that check entirely.
        boolean daily = max_sms_day > 0;
        boolean hourly = max_sms_hour > 0;

        String output = "CEK DAILY SMS " + daily + " MAX " + max_sms_day + "\n"
                + "CEK HOURLY SMS " + hourly + " MAX " + max_sms_hour + "\n";
        ArrayList<ScheduleTarget> targets = new ArrayList<ScheduleTarget>();
        try {
            c = ScheduleUtils.getDatabase().rawQuery(
                    "SELECT TScheduleTarget.id_scheduletarget, TScheduleTarget.id_schedule, TScheduleTarget.schedule_date, TSchedule.kode_schedule, " +
                            "TSchedule.save_message, TScheduleTarget.number, TScheduleTarget.number_encrypt, " +
                            "TScheduleTarget.message, TScheduleTarget.message_encrypt " +

                            "FROM TScheduleTarget LEFT JOIN TSchedule ON TSchedule.id_schedule = TScheduleTarget.id_schedule ORDER BY id_scheduletarget",
                    null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                do {
                    ScheduleTarget s = new ScheduleTarget(
                            c.getLong(0),
                            c.getLong(1),
                            c.getLong(2),
                            c.getString(3),
                            c.getInt(4) == 1,
                            c.getString(5),
                            c.getString(6),
                            c.getString(7),
                            c.getString(8)

                    );
                    targets.add(s);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            ScheduleUtils.logError("Failed Get Schedule Target");
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }

        int sms_index = 1;
        int max_sms = targets.size();
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
        Calendar n = null, s = null;
        boolean same_day = false, same_hour = false, sent = false;

        for (ScheduleTarget target : targets) {

            Date now = new Date();
            n = Calendar.getInstance();
            n.setTime(now);
            // Seconds and milliseconds are cleared, so every hourly comparison below works at
            // minute precision.
            n.set(Calendar.SECOND, 0);
            n.set(Calendar.MILLISECOND, 0);
            long now_time = n.getTimeInMillis();
            output += "NOW DATE TIME = " + sdf.format(n.getTime()) + " : " + now_time + "\n";

            // n now holds local midnight. It is stored as day_sent_date when a new day starts and
            // is used for the same-day test.
            n.set(Calendar.HOUR_OF_DAY, 0);
            n.set(Calendar.MINUTE, 0);
            long now_date = n.getTimeInMillis();

            output += "NOW DATE = " + sdf.format(n.getTime()) + " : " + now_date + "\n";

            ContentValues cv = new ContentValues();
            if (daily) {
                output += "================\nCEK DAILY SMS\n================\n";
                same_day = false;
                if (day_sent_date > 0) {
                    s = Calendar.getInstance();
                    s.setTimeInMillis(day_sent_date);
                    // The same day is matched by day of year plus year. Comparing the day of year
                    // alone would match the same date in a different year.
                    same_day = n.get(Calendar.DAY_OF_YEAR) == s.get(Calendar.DAY_OF_YEAR) && n.get(Calendar.YEAR) == s.get(Calendar.YEAR);
                    output += "CEK SAME DAY = " + same_day + " => SENT BEFORE " + sdf.format(s.getTime()) + "\n";
                }

                if (same_day) {
                    day_sent_ctr = day_sent_ctr + 1;
                    output += "SENT CTR = " + day_sent_ctr + " > MAX DAILY " + max_sms_day + "\n";
                    // The counter is incremented before the check, so a limit of 3 allows sends 1
                    // to 3, and the 4th attempt stops the pass. The incremented value is not
                    // written back when the pass stops here.
                    if (day_sent_ctr > max_sms_day) {
                        ScheduleUtils.postNotification(this, getString(R.string.sms), getString(R.string.lbl_daily_sms_overlimit), 104);
                        insertFallbackSchedule(true);
                        sent = false;
                        break;
                    }
                } else {
                    cv.put("day_sent_date", now_date);
                    day_sent_date = now_date;
                    day_sent_ctr = 1;
                    output += "RESET CTR NOT SAME DAY \n";
                }
                cv.put("day_sent_ctr", day_sent_ctr);
                output += "PUT SENT CTR = " + day_sent_ctr + "\n================\n";
            }
            if (hourly) {
                output += "================\nCEK HOURLY SMS\n================\n";
                // The hourly window is opened at hour_sent_date and lasts 3,600,000 ms (one hour),
                // measured from the minute-truncated current time.
                same_hour = hour_sent_date > 0 && (now_time - hour_sent_date) < 3600000;
                if (!same_hour) {
                    // value stored as hour_sent_max; the limit used in memory falls back to max_sms_hour
                    int sent_max;
                    // hour_sent_next holds the time of the last send. If that send was within the
                    // past hour, the unused part of the old quota is carried into the new window.
                    // Example: limit 10 with 7 sent gives 3. With 10 sent, nothing is left, so the
                    // pass stops at once.
                    if (hour_sent_next > 0) {
                        if ((now_time - hour_sent_next) >= 3600000) {
                            sent_max = 0;
                        } else {
                            sent_max = max_sms_hour - hour_sent_ctr;
                            if (sent_max <= 0) {
                                ScheduleUtils.postNotification(this, getString(R.string.sms), getString(R.string.lbl_hourly_sms_overlimit), 104);
                                insertFallbackSchedule(false);
                                sent = false;
                                break;
                            }
                        }
                        // When no quota is carried over, the full hourly limit is used for this
                        // window.
                        hour_sent_max = sent_max <= 0 ? max_sms_hour : sent_max;
                    } else {
                        sent_max = 0;
                    }
                    cv.put("hour_sent_date", now_time);
                    cv.put("hour_sent_max", sent_max);
                    output += "RESET CTR NOT SAME HOUR \n";
                    output += "SET SENT MAX " + sent_max + "\n================\n";
                    hour_sent_date = now_time;
                    hour_sent_ctr = 1;
                } else {
                    hour_sent_ctr = hour_sent_ctr + 1;
                    output += "HOUR SENT CTR = " + hour_sent_ctr + " > MAX HOURLY " + hour_sent_max + "/" + max_sms_hour + "\n";
                    // The counter restarts at 1 in each new window, so with a carried quota of 3
                    // the 4th send in that window stops the pass.
                    if (hour_sent_ctr > hour_sent_max) {

                        ScheduleUtils.postNotification(this, getString(R.string.sms), getString(R.string.lbl_hourly_sms_overlimit), 104);
                        insertFallbackSchedule(false);
                        sent = false;
                        break;

                    }
                }
                now = new Date();
                cv.put("hour_sent_ctr", hour_sent_ctr);
                // Each send records its minute-truncated time here. The next window opening uses
                // this value to decide whether to carry quota over.
                cv.put("hour_sent_next", now_time);
                output += "PUT HOUR SENT CTR = " + hour_sent_ctr + " : " + sdf.format(now) + "\n";
            }

            if (daily || hourly) {
                output += "UPDATE DATABASE\n";
                // There is no where clause, so every row of TGeneralSettings receives the
                // counters. The write happens before the message is sent, so a failed send still
                // counts toward the limits.
                ScheduleUtils.getDatabase().update("TGeneralSettings", cv, null, null);
            }

            String status;
            // kodeSchedule comes from the LEFT JOIN and may be absent, so it is used in the status
            // text only when the target belongs to a schedule.
            if (target.scheduleId > 0) {
                status = String.format(getString(R.string.lbl_status_send), target.kodeSchedule);
            } else {
                status = getString(R.string.lbl_sending_sms);
            }

            // Progress is shown as a 1-based position out of the number of targets loaded in this
            // pass. It uses id 103, the same id as the foreground notification, while limit
            // warnings use 104.
            ScheduleUtils.postNotification(this, status, String.format(getString(R.string.lbl_progress_send), String.valueOf(sms_index), String.valueOf(max_sms)), 103);

            ScheduleUtils.sendSms(this, target.id, target.scheduleId, target.number, target.numberEncrypt, target.message, target.messageEncrypt, target.scheduleDate, target.saveMessage);
            sms_index++;
            try {
                // Waits delay_sms seconds between messages. An interrupted sleep is ignored and
                // sending continues.
                Thread.sleep((long) (delay_sms * 1000));
            } catch (Exception e) {

            }
            // This is reached only after a message was handed off. A later break resets sent to
            // false, so a pass that sends some messages and then hits a limit still reports false.
            sent = true;
        }
        ScheduleUtils.logInfo(output);
        return sent;
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        running = true;

        try {

            ScheduleUtils.logInfo("START SMS SERVICE");

            NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentText(getString(R.string.lbl_sending_sms));

            // The service is put in the foreground before sending, because each pass can block for
            // several seconds per message.
            startForeground(103, notifyBuilder.build());

            // The loop body is empty. All the work happens in sendPendingSms, which runs one pass
            // per call.
            while (sendPendingSms()) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        running = false;
    }

    /**
     * Holds one target row joined with its schedule. kodeSchedule and saveMessage come from
     * TSchedule and apply only when a matching schedule exists. The number and message are each
     * held in plain and encrypted forms, and both forms are passed to ScheduleUtils.sendSms.
     */
    private class ScheduleTarget {
        public long id, scheduleId, scheduleDate;
        public String kodeSchedule, number, numberEncrypt, message, messageEncrypt;
        public boolean saveMessage;

        public ScheduleTarget(long id, long scheduleId, long scheduleDate, String kodeSchedule, boolean saveMessage, String number, String numberEncrypt, String message, String messageEncrypt) {
            this.id = id;
            this.scheduleId = scheduleId;
            this.scheduleDate = scheduleDate;
            this.kodeSchedule = kodeSchedule;
            this.saveMessage = saveMessage;
            this.number = number;
            this.numberEncrypt = numberEncrypt;
            this.message = message;
            this.messageEncrypt = messageEncrypt;
        }
    }
}
