/*
 * Static helpers that carry out scheduled actions (SMS, USSD, phone call or app launch) and keep
 * their records in a SQLite database. runSchedule, or dispatchSchedule with an optional
 * confirmation screen, checks the run limit and licence state, then branches on the action type.
 * SMS text is queued as TScheduleTarget rows for SMSService, which later calls sendSms. USSD codes
 * and calls are dialled by executeSchedule, and apps are started by launchApp. Each finished
 * action writes a TScheduleLog row, raises TSchedule.counter and purges old logs; destinations
 * with "$(" markup go to DefinedCodeActivity instead. init must run before any database helper,
 * because getDatabase returns null until then.
 */
package com.lorrilio.autosmsussdcall;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilio.autosmsussdcall.version.DbManager;
import com.lorrilio.autosmsussdcall.service.SMSService;
import com.lorrilio.shared.packetreg.AppVersionManager;
import com.lorrilio.shared.packetreg.PacketRegistrar;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class ScheduleUtils {
	/**
	 * Set once by init and shared by every database helper here; getDatabase is null while this is
	 * null.
	 */
	private static DbManager dbHelper;

	/**
	 * Created on first use by randomInt, so it needs no separate setup.
	 */
	private static Random random;
	/**
	 * Gates the real SMS send in sendSms and all console logging; the static block clears it when
	 * liteBuild is set.
	 */
	public static boolean testMode = true;
	public static boolean liteBuild = true;
	
	/*
	 * Jika liteBuild = true:
	 * 		testMode, autoRun dan autoCall selalu false, 
	 * 		proEnabled selalu true dan checkVersion selalu true.
	 * Jika liteBuild = false:
	 * 		testMode, autoRun, proEnabled dan autoCall tidak dipaksa.
	 */
	public static boolean autoRun;
	/**
	 * Not read anywhere in this class; the static block sets it to true again under liteBuild.
	 */
	public static boolean proEnabled = true;
	public static boolean autoCall;
	/**
	 * Read only by checkVersion: while it is true, that method shows the unsupported-version
	 * dialog and returns false.
	 */
	private static boolean checkVersion = true;
	
	public static int majorVersion = 1;

	public static int minorVersion = 5;

	/**
	 * Formats a millisecond time as 24-hour "HH:mm", for example 8:05 pm becomes "20:05";
	 * runSchedule uses it in the already-run notification.
	 */
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

	public static int buildVersion;
	public static int patchVersion;
	public static int errorCount;
	public static String patchText = "";
	/**
	 * Built with the no-argument Handler constructor, so it posts to the looper of whichever
	 * thread first loads this class.
	 */
	public static Handler mainHandler;

	static {
		// Runs once when the class loads, before any static method can read the flags, so the
		// forced values are in place on first use.
		if (liteBuild) {
			testMode = false;
			autoRun = false;
			proEnabled = true;
			autoCall = false;
		}
		PacketRegistrar.registerPackets();
		mainHandler = new Handler();
	}
	
	/**
	 * Both bounds are inclusive because nextInt gets the span plus one: randomInt(1, 6) draws
	 * nextInt(6), which is 0 to 5, and adds 1 to give 1 to 6.
	 */
	public static int randomInt(int from, int to) {
		if (random == null) {
			random = new Random();
		}
		return from + random.nextInt(to - from + 1);
	}

	/**
	 * Hands out the database that DbManager opened, or null if init has not been called yet.
	 */
	public static SQLiteDatabase getDatabase() {
		if (dbHelper == null)
			return null;
		else
			return dbHelper.getDatabase();
	}

	/**
	 * Gives the pattern under which dates are stored for recurrence types 4 (yearly), 5 (once) and
	 * 6 (every n days); no other type sets a pattern.
	 */
	public static SimpleDateFormat getOutputDateFormat(int type) {
		String strFormat = null;
		switch (type) {
		case 4: // yearly
			strFormat = "MM/dd";
			break;
		case 5: // once
		case 6: // every n days
			strFormat = "yyyy/MM/dd";
			break;
		}
		return new SimpleDateFormat(strFormat);
	}

	/**
	 * Gives the display pattern that pairs with getOutputDateFormat; the month name comes from the
	 * default locale, so a stored "2015/01/26" shows as "26 January 2015" in an English locale.
	 */
	public static SimpleDateFormat getInputDateFormat(int type) {
		String strFormat = null;
		switch (type) {
		case 4: // yearly
			strFormat = "dd MMMM";
			break;
		case 5: // once
		case 6: // every n days
			strFormat = "dd MMMM yyyy";
			break;
		}
		return new SimpleDateFormat(strFormat);
	}

	/**
	 * Turns a stored recurrence value into display text: weekly day numbers become day names, and
	 * dates are re-patterned. Daily, monthly and after-call values pass through unchanged.
	 */
	public static String formatScheduleValue(int type, String value) {
		switch (type) {
		case 2: // weekly
			return toDayNames(value);
		case 4:
		case 5:
		case 6:
			return formatDate(type, value);
		default:
			return value;
		}
	}

	/**
	 * The inverse of formatScheduleValue, for text typed into the editor; so that a value survives
	 * the round trip unchanged, both methods must cover the same set of types.
	 */
	public static String unformatScheduleValue(int type, String value) {
		switch (type) {
		case 2: // weekly
			return toDayNumbers(value);
		case 4:
		case 5:
		case 6:
			return unformatDate(type, value);
		default:
			return value;
		}
	}

	/**
	 * This numbering is the action type (0 SMS, 1 USSD, 2 call, 3 app), not the recurrence
	 * numbering used by describeSchedule; any other number yields an empty string.
	 */
	public static String getScheduleTypeName(Context context, int type) {
		Resources res = context.getResources();
		switch (type) {
		case 0:
			return res.getString(R.string.sms);
		case 1:
			return res.getString(R.string.ussd);
		case 2:
			return res.getString(R.string.call);
		case 3:
			return res.getString(R.string.lbl_app);
		}
		return "";
	}

	/**
	 * Tries the SIM's country first and then the network's. With isoCode set it returns the
	 * two-letter code such as "id"; otherwise it returns the display name in the default locale.
	 * It returns null when neither code has two letters or the telephony lookup throws.
	 */
	public static String getSimCountry(Context context, boolean isoCode) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String simCountry = tm.getSimCountryIso();
			if (simCountry != null && simCountry.length() == 2) {
				if (isoCode) return simCountry;
				return new Locale("", simCountry).getDisplayCountry();
			}
			// the network country is only used on non-CDMA phones
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				// Reached only when the SIM code is missing or is not two letters long.
				String networkCountry = tm.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2) {
					if (isoCode) return networkCountry;
					return new Locale("", networkCountry).getDisplayCountry();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds a recurrence summary that starts with a newline, so it can be appended under a
	 * schedule code. For example, type 1 with "07:30" gives a newline, the daily label and
	 * "07:30". Type 0 or any number above 7 gives an empty string.
	 */
	public static String describeSchedule(Resources res, int schedule,
			String scheduleDate, String scheduleTime, int numberOfDays,
			int afterCallSeconds) {
		// Runs for every type, including those that never use the result. An unparsable date or
		// day list therefore throws here before any type is chosen.
		String schedVal = formatScheduleValue(schedule, scheduleDate);
		String s = "";
		switch (schedule) {
		case 1: // daily
			s = "\n" + res.getString(R.string.daily) + " " + scheduleTime;
			break;
		case 2: // weekly
			s = "\n"
					+ res.getString(R.string.weekly) + " "
					+ scheduleTime + " "
					+ res.getString(R.string.lbl_on) + " "
					+ schedVal;
			break;
		case 3: // monthly
			s = "\n" + res.getString(R.string.monthly)
					+ " " + scheduleTime + " "
					+ res.getString(R.string.lbl_on) + " "
					+ schedVal;
			break;
		case 4: // yearly
			s = "\n" + res.getString(R.string.yearly)
					+ " " + scheduleTime + " "
					+ res.getString(R.string.lbl_on) + " "
					+ schedVal;
			break;
		case 5: // once
			s = "\n" + res.getString(R.string.once) + " "
					+ scheduleTime + " "
					+ res.getString(R.string.lbl_on) + " "
					+ schedVal;
			break;
		case 6: // every n days
			s = "\n" + res.getString(R.string.txt_every)
					+ " " + numberOfDays + " "
					+ res.getString(R.string.txt_days)
					+ " " + res.getString(R.string.lbl_on)
					+ " " + scheduleTime + " "
					+ res.getString(R.string.start_from) + " " + schedVal;
			break;
		// Uses only afterCallSeconds; the date and time arguments are ignored for this type.
		case 7: // after call
			s = "\n" + res.getString(R.string.after_call) + " "
					+ afterCallSeconds + " "
					+ res.getString(R.string.txt_seconds);
			break;
		}
		return s;
	}

	/**
	 * Parses with the stored pattern and prints with the display pattern. A value that fails to
	 * parse comes back as a RuntimeException, which fillScheduleValues catches and logs.
	 */
	private static String formatDate(int type, String date) {
		try {
			Date parsed = getOutputDateFormat(type).parse(date);
			return getInputDateFormat(type).format(parsed);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parses with the display pattern and prints with the stored pattern, so the display text must
	 * use month names from the current default locale.
	 */
	private static String unformatDate(int type, String date) {
		try {
			Date parsed = getInputDateFormat(type).parse(date);
			return getOutputDateFormat(type).format(parsed);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Stored weekly values are Calendar day numbers (1 = Sunday to 7 = Saturday), while
	 * getWeekdayNames starts at Monday. Hence 1 maps to index 6 and every other n maps to n minus
	 * 2: "2, 7" becomes "Mon, Sat" in English. Numbers outside 1 to 7 are dropped, and a
	 * non-numeric entry throws NumberFormatException.
	 */
	private static String toDayNames(String s) {
		String[] days = s.split(",");
		int day;
		String dayName;
		String[] smallDayNames = ScheduleUtils.getWeekdayNames(false);
		String result = "";
		for (String dayStr : days) {
			day = Integer.parseInt(dayStr.trim());
			dayName = null;
			switch (day) {
			case 1:
				dayName = smallDayNames[6];
				break;
			case 2:
				dayName = smallDayNames[0];
				break;
			case 3:
				dayName = smallDayNames[1];
				break;
			case 4:
				dayName = smallDayNames[2];
				break;
			case 5:
				dayName = smallDayNames[3];
				break;
			case 6:
				dayName = smallDayNames[4];
				break;
			case 7:
				dayName = smallDayNames[5];
			}
			if (dayName != null) {
				if (result.length() > 0)
					result += ", ";
				result += dayName;
			}
		}
		return result;
	}

	private static String toDayNumbers(String s) {
		String[] days = s.split(",");
		
		String[] smallDayNames = ScheduleUtils.getWeekdayNames(false);
		// One flag per weekday in the Monday-first order; case is ignored when matching, and
		// unknown names are skipped.
		boolean[] selected = new boolean[smallDayNames.length];
		
		for (int i = 0; i < smallDayNames.length; i++) {
			selected[i] = false;
			for (String dayStr : days) {
				if (smallDayNames[i].equalsIgnoreCase(dayStr.trim())) {
					selected[i] = true;
					break;
				}
			}
		}
		
		String result = "";
		// The output follows the week from Monday whatever order the names came in. For example,
		// "Sun, Mon" gives "2, 1", because Calendar.MONDAY is 2 and Calendar.SUNDAY is 1.
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				if (result.length() > 0) result += ", ";
				switch (i) {
                case 0:
                    result += String.valueOf(Calendar.MONDAY);
                    break;
                case 1:
                    result += String.valueOf(Calendar.TUESDAY);
                    break;
                case 2:
                    result += String.valueOf(Calendar.WEDNESDAY);
                    break;
                case 3:
                    result += String.valueOf(Calendar.THURSDAY);
                    break;
                case 4:
                    result += String.valueOf(Calendar.FRIDAY);
                    break;
                case 5:
                    result += String.valueOf(Calendar.SATURDAY);
                    break;
                case 6:
                    result += String.valueOf(Calendar.SUNDAY);
                    break;
                }
			}
		}
		return result;
	}

	/**
	 * Returns seven localised names, with "EEE" short or "EEEE" long, starting on Monday;
	 * toDayNames and toDayNumbers depend on that order through their index tables.
	 */
	public static String[] getWeekdayNames(boolean isLong) {
		String[] result = new String[7];
		GregorianCalendar gc = new GregorianCalendar();
		// a Monday, so the names start on Monday
		gc.set(2015, 0, 26); 
		SimpleDateFormat sdf = new SimpleDateFormat(isLong ? "EEEE" : "EEE");
		for (int i = 0; i < result.length; i++) {
			// Only the date advances between steps; the time of day is whatever the calendar held
			// when created, and it does not affect the weekday name.
			result[i] = sdf.format(new Date(gc.getTimeInMillis()));
			gc.add(Calendar.DATE, 1);
		}
		return result;
	}

	/**
	 * Copies the schedule code and a recurrence summary for scheduleID into values, so log rows
	 * carry readable text. When the row is missing, values gets neither key; any error, including
	 * a date that fails to parse, is only logged.
	 */
	public static void fillScheduleValues(long scheduleID, ContentValues values, Context context) {
		Cursor c = null;
		try {
			String sql = "SELECT kode_schedule, schedule, schedule_date, schedule_time, number_of_days, after_call_seconds "
					+ " FROM TSchedule WHERE id_schedule = " + scheduleID;
			c = getDatabase().rawQuery(sql, null);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				String code = c.getString(c
						.getColumnIndex("kode_schedule"));
				String desc = describeSchedule(context.getResources(), c.getInt(c
						.getColumnIndex("schedule")), c.getString(c
						.getColumnIndex("schedule_date")), c.getString(c
						.getColumnIndex("schedule_time")), c.getInt(c
						.getColumnIndex("number_of_days")), c.getInt(c
						.getColumnIndex("after_call_seconds")));
				values.put("kode_schedule", code);
				values.put("desc_schedule", desc);
			}
		} catch (Exception e) {
			// Any failure, whether from the query or from describeSchedule, stops here; the caller
			// goes on and inserts its log row without these columns.
			logError(e.getMessage());
		} finally {
			try {		
				if (c != null) c.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Synchronized so that two threads cannot both build a DbManager. Every call after the first
	 * returns at once, so the first Context passed is the one kept.
	 */
	public static synchronized void init(Context context) {
		if (dbHelper != null) return;
		
		dbHelper = new DbManager(context);
		AppVersionManager.loadInstallTime(context);

	}

	/**
	 * Every caller reads and writes the same private preferences file.
	 */
	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("AutoSMSUSSDCallPref",
			Context.MODE_PRIVATE);
	}

	/**
	 * @return true bila semua sudah diizinkan
	 */
	public static boolean requestPermissions(Activity activity, int requestCode, String... permissions) {
		// Collects only the permissions not yet granted and asks for those in one request. It
		// returns true right away when nothing is missing; otherwise it returns false, and the
		// answer arrives through the activity's permission callback with requestCode.
		ArrayList<String> askPermissions = null;
		for (int i = 0; i < permissions.length; i++) {
			if (ActivityCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
				if (askPermissions == null) askPermissions = new ArrayList<String>();
				askPermissions.add(permissions[i]);
			}
		}
		if (askPermissions == null) return true;
		
		ActivityCompat.requestPermissions(activity
			, askPermissions.toArray(new String[askPermissions.size()])
			, requestCode);
		return false;
	}

	/**
	 * An empty array, which Android delivers when a permission request is interrupted, counts as
	 * not granted. Otherwise every entry must be PERMISSION_GRANTED.
	 */
	public static boolean allGranted(int[] grantResults) {
		boolean result = grantResults.length > 0;
		if (result) {
			for (int r : grantResults) {
				if (r != PackageManager.PERMISSION_GRANTED) { 
					return false;
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the name of the first account of Google type, or null when the device has none.
	 */
	public static String getGoogleAccount(Context context) {
		AccountManager manager = AccountManager.get(context); 
		Account[] accounts = manager.getAccountsByType("com.google"); 
		if (accounts.length > 0) {
			return accounts[0].name;
		} else {
			return null;
		}
	}
	
	/**
	 * Removes hyphens and spaces, so "0812-345 678" becomes "0812345678"; null stays null.
	 */
	public static String stripPhoneFormatting(String number) {
		if (number == null) {
			return null;
		}
		String phone = number.replace("-", "");
		phone = phone.replace(" ", "");
		return phone.trim();
	}
	
	/**
	 * Removes the ":..." part inside each "$(...)" tag. For "Hi $(code:123) x", the tag starts at
	 * 3, ")" is at 13 and ":" at 9, so the text becomes "Hi $(code) x". A colon found only after
	 * the closing bracket moves the search on without cutting, and a tag with no ")" or no colon
	 * ends the scan.
	 */
	public static String stripCodeMarkup(String txt) {
		if (txt == null) return null;
		int p0 = 0;
		while ( (p0 = txt.indexOf("$(", p0)) != -1) {
			int p1 = txt.indexOf(")", p0);
			if (p1 == -1) break; // invalid markup;
			int posColon = txt.indexOf(":", p0);
			p0 = posColon;
			if (posColon > p1) continue;
			if (posColon == -1) break; // invalid markup;
			// After the cut the text is shorter, and the search resumes from the colon's old
			// position, which now holds the closing bracket.
			txt = txt.substring(0, posColon)
				+ txt.substring(p1, txt.length());
		}
		return txt;
	}

	/**
	 * The title is set only when it is non-empty, so showInfo's empty title gives a dialog without
	 * a title bar.
	 */
	public static void showAlert(Context context, String title, String msg) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		if (title != null && title.length() > 0)
			b.setTitle(title);
		b.setMessage(msg);
		b.setPositiveButton(context.getResources().getString(R.string.lbl_ok), null);
		b.create().show();		
	}

	public static void showInfo(Context context, String msg) {
		showAlert(context, "", msg);	
	}

	/**
	 * Makes URLs, e-mail addresses and phone numbers in msg clickable. The dialog cannot be
	 * cancelled by back or by an outside touch, so it closes only through the OK button.
	 */
	public static void showLinkedDialog(Context context, String title, String msg) {
		final SpannableString s = new SpannableString(msg);
		Linkify.addLinks(s, Linkify.ALL);
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		if (title != null && title.length() > 0)
			b.setTitle(title);
		b.setMessage(s);
		b.setNeutralButton("OK", null);
		b.setCancelable(false);
		AlertDialog alert = b.create();
		alert.show();
		try {
			// The message view can be found only after show() has built the dialog's content.
			// Without the LinkMovementMethod the links would be drawn but would not respond to
			// taps.
			View msgView = alert.findViewById(android.R.id.message);
			if (msgView instanceof TextView) {
				TextView msgText = (TextView)msgView;
				msgText.setMovementMethod(LinkMovementMethod.getInstance());
			}
		} catch (Exception ex) {
			
		}
	}

	/**
	 * Prints only while testMode is on; under liteBuild the static block turns it off, so callers'
	 * error messages go nowhere.
	 */
	public static void logError(String message) {
		if (!testMode) return;
		try {
			System.err.println(message);
		} catch (Exception e) {
		}
		
	}

	public static void logInfo(String message) {
		if (!testMode) return;
		try {
			System.out.println(message);
		} catch (Exception e) {
			
		}
	}

	public static boolean isSdCardMounted() {
		String state = android.os.Environment.getExternalStorageState();
		return android.os.Environment.MEDIA_MOUNTED.equals(state);
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * The last id given out by newId; it is touched only inside that synchronized method.
	 */
	private static long lastId;

	/**
	 * A time-based row id, one above the last one given when rows are written in the same
	 * millisecond.
	 */
	public static synchronized long newId() {
		// Two calls in the same millisecond at clock value 5000 return 5000 and then 5001. A call
		// at 5001 then returns 5002, so ids keep growing even when the clock repeats.
		lastId = Math.max(now(), lastId + 1);
		return lastId;
	}

	/**
	 * Relies on SMSService keeping its running flag current. While the flag is set, queued targets
	 * are left for the running service to pick up.
	 */
	public static void startSmsService(Context context) {
		if (!SMSService.running) {
			Intent i = new Intent(context, SMSService.class);
			context.startService(i);
		}
	}
	
	/**
	 * Sim values 0 and 1 add two slot extras that some dialers read to choose a SIM; any other
	 * value, such as 2 for both cards, leaves the choice to the system.
	 */
	private static void callNumber(Context context, byte sim, String number) {
		Intent i = new Intent(Intent.ACTION_CALL);
		switch (sim) {
		case 0: 
			i.putExtra("com.android.phone.extra.slot", 0);
			i.putExtra("simSlot", 0);
			break;
        case 1: 
        	i.putExtra("com.android.phone.extra.slot", 1);
        	i.putExtra("simSlot", 1);
        	break;
		}
		// "tel:" makes ACTION_CALL dial the number directly, which requires the call permission.
		// NEW_TASK is needed because the context may be a service or receiver rather than an
		// activity.
		i.setData(Uri.parse("tel:" + number));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	/**
	 * Sends one queued target, copies it to the system's sent box if asked, removes the target
	 * row, logs the send and raises the schedule's counter. In test mode everything but the radio
	 * send still happens.
	 */
	public static void sendSms(Context context, long idscheduletarget, long idschedule, String number, String messageExt, 
			String message, String messageTrunc, long scheduleDate, boolean saveMessage) {
		if (!testMode) {
			SmsManager manager = SmsManager.getDefault();
			// Text over 160 characters is split by SmsManager and sent as one multipart message;
			// shorter text goes as a single SMS.
			boolean exceeds = message.length() > 160;
			ArrayList<String> parts = exceeds ? manager.divideMessage(message) : null;
			if (exceeds) {
				manager.sendMultipartTextMessage(number, null, parts, null, null);
			} else {
				manager.sendTextMessage(number, null, message, null, null);
			}
		}
		
		if (saveMessage) {
			try {
				ContentValues values = new ContentValues();
				values.put("address", number);
				values.put("date", System.currentTimeMillis());
				values.put("read", 1);
				values.put("status", 0);
				values.put("type", Telephony.Sms.MESSAGE_TYPE_SENT);
				values.put("body", message);
				// Writes into the shared SMS provider; failures are only logged, so a refused
				// write does not stop the rest of the bookkeeping.
				context.getContentResolver().insert(Uri.parse("content://sms"), values);
			} catch (Exception e) {
				logError(e.getMessage());
			}
		}
		
		// The queue row is removed before logging, so a failure in the steps below cannot cause
		// the service to send the same target again.
		getDatabase().delete("TScheduleTarget", "id_scheduletarget=?", new String[]{String.valueOf(idscheduletarget)});

		ContentValues values = new ContentValues();
		// The log stores the masked forms (messageExt and messageTrunc) rather than the full
		// number and text.
		values.put("id_schedulelog", newId());
		values.put("id_schedule", idschedule);
		values.put("type", 0); // SMS schedule
		values.put("number", "SMS " + messageExt);
		values.put("message", messageTrunc);
		if (scheduleDate > 0) {
			values.put("schedule_date", scheduleDate);
		}
		values.put("date", ScheduleUtils.now());
		fillScheduleValues(idschedule, values, context);
		getDatabase().insertOrThrow("TScheduleLog", null, values);
		// IFNULL lets the first run start from a NULL counter; isWithinRunLimit compares this
		// counter with maxRuns.
		String countSql = "UPDATE TSchedule SET counter = IFNULL(counter, 0) + 1 WHERE id_schedule = " + idschedule;
		getDatabase().execSQL(countSql);
		
		purgeOldLogs();
	}

	/**
	 * Chooses one message variant, then either queues plain targets for SMSService or hands markup
	 * destinations to DefinedCodeActivity. dest and message stay raw for sending, while destTrunc
	 * and messageTrunc are the forms kept for display and logs.
	 */
	public static void prepareTargets(Context context, final boolean log, 
			final long idschedule, final String kode, final String dest, final String destTrunc, 
			String message, String messageTrunc, final long scheduleDate, final boolean saveMessage) {
		// Variants are separated by "|||", and one is picked at random for each run: "Hi|||Hello"
		// sends either "Hi" or "Hello". The display form is replaced too, so the log shows the
		// variant that was actually sent.
		if (message.contains("|||")) {
			String[] messages = message.split("\\|\\|\\|");
			if (messages.length > 1) {
				int n = ScheduleUtils.randomInt(0, messages.length - 1);
				message = messages[n].trim();
				messageTrunc = messages[n].trim();
			}
		}
		final String message2 = message;
		int posCodeDest = dest.indexOf("$(");
		int posCodeMessage = message2.indexOf("$(");
		// Without "$(" markup, one TScheduleTarget row is queued per ';'-separated number and
		// SMSService sends them. Where destTrunc has fewer parts (a hidden code that stands for
		// several numbers), its last part is logged for the rest.
		if (posCodeDest == -1 && posCodeMessage == -1) {
			String[] numbers = dest.split(";");
			String[] numbersTrunc = destTrunc.split(";");
			for (int i = 0; i < numbers.length; i++) {
				final String num = numbers[i].trim();
				String numTrunc = numbersTrunc[Math.min(i, numbersTrunc.length - 1)].trim();
				ContentValues values = new ContentValues();
				values.put("id_scheduletarget", newId());
				values.put("id_schedule", idschedule);
				values.put("number", num);
				values.put("message", message2);
				values.put("number_encrypt", numTrunc);
				values.put("message_encrypt", messageTrunc);
				if (scheduleDate > 0) {
					values.put("schedule_date", scheduleDate);
				}
				getDatabase().insertOrThrow("TScheduleTarget", null, values);
			}
			startSmsService(context);
			return;
		}
		// Markup is processed only when one of the two AppVersionManager checks passes; otherwise
		// the user gets a notification under the schedule code, and nothing is sent or logged.
		boolean expired = !AppVersionManager.isPro(context) && !AppVersionManager.isEarlyUser(context);
		if (expired) {
			notifyUser(context, kode, context.getResources().getString(R.string.msg_code_pro));
			return;
		}
		Intent i = new Intent(context, DefinedCodeActivity.class);
		i.putExtra("log", log);
		i.putExtra("id_schedule", idschedule);
		i.putExtra("kode_schedule", kode);
		i.putExtra("dest_number", dest);
		i.putExtra("message", message2);
		i.putExtra("save_message", saveMessage);
		// Sim value 2 and type 0 tell DefinedCodeActivity that this is an SMS with no fixed SIM.
		i.putExtra("sim_card", 2);
		i.putExtra("schedule_date", scheduleDate);
		i.putExtra("type", 0);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	/**
	 * All three wrappers end in buildNotification with isNews false; notifyUser and
	 * postDefaultNotification share id 99, so each such alert replaces the previous one.
	 */
	public static void notifyUser(Context context, String title, String text) {
		postDefaultNotification(context, title, text);
	}

	public static void postNotification(Context context, String title, String text, int id) {
		buildNotification(context, title, text, id, false);
	}

	public static void postDefaultNotification(Context context, String title, String text) {
		postNotification(context, title, text, 99);
	}

	/**
	 * appName is a package name, and its launch intent comes from the package manager. The action
	 * is logged with type 3, and the counter is raised the same way as for SMS and calls.
	 */
	public static void launchApp(Context context, String appName, long idschedule, long scheduleDate) {
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appName);
		// An app that is gone or has no launcher screen is not run, so nothing is logged.
		if (launchIntent == null) return;
		context.startActivity(launchIntent);
		
		// The log shows the localised "app" label followed by the package name, since no number
		// applies.
		String logMsg = ScheduleUtils.getScheduleTypeName(context, 3)
		 	+ " " + appName;

		ContentValues values = new ContentValues();
		values.put("id_schedulelog", newId());
		values.put("id_schedule", idschedule);
		values.put("type", 3); // application schedule
		values.put("number", logMsg);
		if (scheduleDate > 0) {
			values.put("schedule_date", scheduleDate);
		}
		values.put("date", ScheduleUtils.now());
		fillScheduleValues(idschedule, values, context);
		getDatabase().insertOrThrow("TScheduleLog", null, values);
		String countSql = "UPDATE TSchedule SET counter = IFNULL(counter, 0) + 1 WHERE id_schedule = " + idschedule;
		getDatabase().execSQL(countSql);
		
		purgeOldLogs();
	}

	public static void showToast(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Deletes log rows whose date is older than keep_log_days days before now; for example, 30
	 * keeps the last 30 days. A negative setting keeps everything, and 0 removes every row older
	 * than the current moment.
	 */
	public static void purgeOldLogs() {
		Cursor c = null;
		try {
			String sql = "SELECT keep_log_days "
					+ " FROM TGeneralSettings";
			c = getDatabase().rawQuery(sql, null);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				int logKeepDays = c.getInt(c
						.getColumnIndex("keep_log_days"));
				// Only the first settings row is read; with no row at all, nothing is deleted.
				if (logKeepDays >= 0) {
					long currdate = ScheduleUtils.now();
					GregorianCalendar oldestLogDate = new GregorianCalendar();
					oldestLogDate.setTimeInMillis(currdate);
					// Subtracting calendar days rather than a fixed number of milliseconds keeps
					// the cutoff at the same clock time across daylight-saving changes.
					oldestLogDate.add(Calendar.DATE, -logKeepDays);
					String detailRemoveSql = "DELETE FROM TScheduleLog WHERE date < "
							+ oldestLogDate.getTimeInMillis();
					getDatabase().execSQL(detailRemoveSql);
				}
			}
		} catch (Exception e) {
			logError(e.getMessage());
		} finally {
			try {		
				if (c != null) c.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Runs one due schedule: it checks the run limit, handles the licence state, optionally
	 * notifies, performs the action by type, checks the limit again, and finally moves the stored
	 * time by repeatMinutes.
	 */
	public static void runSchedule(Context context, String scheduleCode,
			int simcard, int type, String appName, String toNumber, 
			String message, boolean saveMessage,
			long idschedule, long scheduleDate, String scheduleTime, int maxRuns,
			boolean notifyUser, int repeatMinutes) {
		// A schedule that has already reached maxRuns is switched off by this check, and nothing
		// below runs.
		if (!isWithinRunLimit(idschedule, maxRuns)) return;
		boolean expired = !AppVersionManager.isPro(context) && !AppVersionManager.isEarlyUser(context); 
		if (expired) {
			// When both licence checks fail, there is a one-in-six chance (randomInt(1, 6) == 3)
			// of a purchase reminder under its own id 100. The action still runs afterwards.
			int luck = randomInt(1, 6);
			if (luck == 3) {
				postNotification(context, context.getResources().getString(R.string.msg_thanks_auto),
						context.getResources().getString(R.string.msg_consider_buy), 100);
			}
			showTrialExpired(context);
		}
		
		String kode = scheduleCode;
		
		if (notifyUser) {
			// The stored time of scheduleDate is shown in the notification; in the failed-licence
			// case the app title and another message replace the code and text.
			String pesan = String.format(context.getResources().getString(R.string.msg_already_run)
					, timeFormat.format(scheduleDate));
			if (expired) {
				kode = context.getResources().
					getString(R.string.app_title);
				pesan = context.getResources().getString(R.string.msg_notif_pro);
			}
			postNotification(context, kode, pesan, 102);
		}
		
		// Type here is the action type of getScheduleTypeName; USSD and calls share one path, and
		// any other value performs nothing.
		switch (type) {
		case 0: // SMS
			scheduleMessage(context, idschedule, scheduleCode, toNumber, message,
					scheduleDate, saveMessage);
			break;
		case 1: // USSD
		case 2: // call
			scheduleCall(context, idschedule, scheduleCode, toNumber, simcard,
					scheduleDate, type);
			break;
		case 3: // application
			launchApp(context, appName, idschedule, scheduleDate);
			break;
		}
		
		// Where the action itself raised the counter, as a direct call or app launch does, a
		// schedule that has just reached maxRuns is switched off here. In that case the time is
		// not moved.
		if (!isWithinRunLimit(idschedule, maxRuns)) return;
		
		// Zero leaves schedule_time unchanged; an empty or missing time also skips the update.
		if (repeatMinutes != 0) {
			if (scheduleTime != null && scheduleTime.length() > 0) {
				String[] scheduleTimeParts = scheduleTime.split(":"); // hour:minute
				GregorianCalendar scheduleCal = new GregorianCalendar();
				scheduleCal.setTimeInMillis(scheduleDate);
				scheduleCal.set(Calendar.HOUR_OF_DAY, 
						Integer.parseInt(scheduleTimeParts[0]));
				scheduleCal.set(Calendar.MINUTE, 
						Integer.parseInt(scheduleTimeParts[1]));
				
				// The stored time is moved back by repeatMinutes: "08:30" with 15 becomes "08:15",
				// and -15 gives "08:45". Only hour and minute are kept, so "00:10" with 15 wraps
				// to "23:55".
				scheduleCal.add(Calendar.MINUTE, -repeatMinutes);
				
				String hour = String.valueOf(scheduleCal.get(Calendar.HOUR_OF_DAY));
				String minute =  String.valueOf(scheduleCal.get(Calendar.MINUTE));
				// Pads to two digits so the value keeps the "HH:mm" form that the split above and
				// timeFormat expect.
				if (hour.length() == 1) hour = "0" + hour;
				if (minute.length() == 1) minute = "0" + minute;
				
				String newScheduleTime =  hour + ":" + minute;
				
				ContentValues values = new ContentValues();
				values.put("schedule_time", newScheduleTime);
				getDatabase().update("TSchedule", values, 
					"id_schedule=" + idschedule, null);
			}
		}
	}
	
	/**
	 * Returns false, and sets active to false, once counter has reached maxRuns; for example,
	 * maxRuns 3 with counter 3 stops the schedule. Zero or a negative maxRuns means no limit. A
	 * missing row or a query error counts as within the limit.
	 */
	private static boolean isWithinRunLimit(long idschedule, int maxRuns) {
		if (maxRuns <= 0) return true;
		Cursor c = null;
		try {
			String sql = "SELECT IFNULL(counter, 0) FROM TSchedule WHERE id_schedule = "
					+ idschedule;
			c = getDatabase().rawQuery(sql, null);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				int runCount = c.getInt(0);
				if (runCount >= maxRuns) {
					ContentValues values = new ContentValues();
					values.put("active", false);
					getDatabase().update("TSchedule", values, 
						"id_schedule=" + idschedule, null);
					return false;
				}
			}
		} catch (Exception e) {
			ScheduleUtils.logError(e.getMessage());
		} finally {
			try {		
				if (c != null) c.close();
			} catch (Exception e) {}
		}
		return true;
	}

	/**
	 * Confirms a full database reset. activity may be null when called from outside an activity.
	 */
	public static void showResetDialog(final Context context,
			final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.msg_reset));
		builder.setMessage(
				context.getResources().getString(R.string.msg_warning_reset))
				.setPositiveButton(
						context.getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// After the reset the process is ended with System.exit, so
								// statics such as dbHelper start fresh on the next launch.
								DbManager.resetDatabase(context);
								if (activity != null) {
									activity.finish();
								}
								System.exit(0);
							}
						})
				.setNegativeButton(
						context.getResources().getString(R.string.no), null);
		AlertDialog alertDialog = builder.create();
		// With no activity, any dismissal, including No, ends the process; with an activity, the
		// dialog is only cancelled.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (activity != null) {
					dialog.cancel();
				} else {
					System.exit(0);
				}
			}
		});
		alertDialog.show();

	}

	/**
	 * Only mid-stage users get this notice, under id 101; for everyone else the call does nothing.
	 */
	public static void showTrialExpired(Context context) {
		if (AppVersionManager.isMidUser(context)) {
			int desc = R.string.msg_disc;
			postNotification(context, context.getResources().getString(R.string.msg_trial_expired),
					context.getResources().getString(desc), 101);
		}
	}

	/**
	 * With useDialog, the run is deferred to DialogActivity, which receives a prompt and every
	 * argument packed into one ScheduleParams extra. Without it, runSchedule runs at once.
	 */
	public static void dispatchSchedule(boolean useDialog, final Context context, 
			final String scheduleCode, final int simcard, final int type, 
			final String appName, final String toNumber, 
			final String message, final boolean saveMessage,
			final long idschedule, final long scheduleDate, 
			final String scheduleTime, final int maxRuns, final boolean notifyUser, int repeatMinutes) {
		if (useDialog) {
			// A schedule that has reached maxRuns is switched off here, so no prompt appears for
			// it.
			if (!isWithinRunLimit(idschedule, maxRuns)) return;
			Intent intent = new Intent(context, 
					DialogActivity.class);
			intent.putExtra("message", String.format(context.getResources()
					.getString(R.string.msg_run_schedule),
					ScheduleUtils.getScheduleTypeName(
							context, type), scheduleCode));
			ScheduleParams params = new ScheduleParams();
			params.scheduleCode = scheduleCode;
			params.simcard = simcard;
			params.type = type;
			params.appName = appName;
			params.toNumber = toNumber;
			params.message = message;
			params.saveMessage = saveMessage;
			params.idschedule = idschedule;
			params.scheduleDate = scheduleDate;
			params.scheduleTime = scheduleTime;
			params.maxRuns = maxRuns;
			params.notifyUser = notifyUser;
			params.repeatMinutes = repeatMinutes;
			intent.putExtra("schedule", params);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			runSchedule(context, scheduleCode, simcard, type, appName, 
					toNumber, message, saveMessage,
					idschedule, scheduleDate, scheduleTime, maxRuns, notifyUser, repeatMinutes);
		}
	}
	
	/**
	 * Posts or replaces the notification with this id; tapping it opens Schedule, and it is
	 * removed once tapped.
	 */
	public static void buildNotification(Context context, String header,
			String message, int id, boolean isNews) {
		NotificationManager n = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(header)
				.setContentText(message).setAutoCancel(true);
		Intent intent = new Intent(context, Schedule.class);
		// PendingIntents whose request codes match and whose intents differ only in extras are the
		// same object. Plain notifications can therefore share code 0, while each news item uses
		// its id so that FLAG_UPDATE_CURRENT does not overwrite another item's title and text.
		int requestCode = 0; // for all notification
		if (isNews) {
			requestCode = id; // for each news
			intent.putExtra("news_title", header);
			intent.putExtra("news_msg", message);
		} else {
			// Plain notifications open Schedule as the launcher would, bringing an existing task
			// forward rather than passing data.
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		PendingIntent pint = PendingIntent.getActivity(context, requestCode,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pint);
		n.notify(id, builder.build());
	}

	/**
	 * Returns true only when the checkVersion flag is off. Otherwise it shows an
	 * unsupported-version dialog whose download button opens the app's web page, and returns false
	 * so the caller can stop.
	 */
	public static boolean checkVersion(final Activity activity) {
		if (!checkVersion) return true;
		
		int i = R.string.lbl_unsupported_version;
		int i2 = R.string.msg_unsupported_version;
		
		Resources res = activity.getResources();
		
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(res.getString(i));
		b.setMessage(String.format(res.getString(i2), "http://www.studio.example/AutoSMSUSSDCall"))
			.setPositiveButton(
					res.getString(R.string.lbl_download),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("http://www.studio.example/AutoSMSUSSDCall"));
							activity.startActivity(intent);
						}
					}).setNegativeButton(
					res.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.cancel();
						}
					});
		AlertDialog alert = b.create();
		alert.show();
		return false;
	}

	/**
	 * Dials or sends toNumber once with log false and ids of -1, so no log row is written and no
	 * counter is raised.
	 */
	public static void postCodedNotification(Context context, String scheduleCode, String toNumber, int simcard, int type) {
		executeSchedule(context, false, -1, scheduleCode, 
				toNumber, toNumber, simcard, 
				-1, type);
	}

	/**
	 * The logged path for scheduled USSD and calls; the full number doubles as its display form.
	 */
	public static void scheduleCall(Context context, long idschedule, String scheduleCode, String toNumber, int simcard, long scheduleDate, int type) {
		executeSchedule(context, true, idschedule, scheduleCode, 
				toNumber, toNumber, simcard, 
				scheduleDate, type);
	}

	/**
	 * The logged SMS path; number and text double as their own display forms, so the log shows
	 * them in full.
	 */
	public static void scheduleMessage(Context context, long idschedule, String scheduleCode, String toNumber, 
			String message, long scheduleDate, boolean saveMessage) {
		prepareTargets(context, true, idschedule, scheduleCode, toNumber, toNumber, message, 
				message, scheduleDate, saveMessage);
	}

	/**
	 * Dials every ';'-separated USSD code or number, or hands markup destinations to
	 * DefinedCodeActivity. Sim value 2 means no fixed SIM. With log set, one log row covers the
	 * whole list and the counter rises once.
	 */
	public static void executeSchedule(Context context, boolean log, long idschedule, String scheduleCode, String toNumber, 
			String toNumberTrunc, int simcard, long scheduleDate, int type) {
		if (toNumber.indexOf("$(") != -1) {
			// Same licence rule as in prepareTargets: markup needs one of the two checks to pass.
			boolean expired = !AppVersionManager.isPro(context) && !AppVersionManager.isEarlyUser(context); 
			if (expired) {
				notifyUser(context, scheduleCode, context.getResources().getString(R.string.msg_code_pro));
			} else {
				Intent i = new Intent(context, DefinedCodeActivity.class);
				i.putExtra("log", log);
				i.putExtra("id_schedule", idschedule);
				i.putExtra("kode_schedule", scheduleCode);
				i.putExtra("dest_number", toNumber);
				i.putExtra("sim_card", simcard);
				i.putExtra("schedule_date", scheduleDate);
				i.putExtra("type", type);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		} else {
			String[] numbers = toNumber.split(";");
			for (String number : numbers) {
				number = number.trim();
				// A notification sound is played before each dial; if no ringtone can be found,
				// the call still goes ahead.
				try {
					Uri notification = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(
							context,
							notification);
					r.play();
				} catch (Exception e) {
				}
				// "#" would start the fragment of a tel: URI and cut a USSD code short, so it is
				// percent-encoded: "*123#" becomes "*123%23".
				number = number.replace("#", Uri.encode("#"));
				if (simcard == 2) { // both SIM cards
					callNumber(context, (byte)simcard, number);
				} else {
					try {
						// dial through the dual-SIM telephony interface, if present
						TelephonyManager tm = (TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE);
						// Calls the hidden dual-SIM method through reflection, passing slot 0 or
						// 1. Any exception, including the method being absent on this device,
						// falls back to callNumber with the slot extras.
						Class<?> c = Class.forName(tm.getClass().getName());
						Method m = c.getDeclaredMethod("getITelephonyMSim");
						m.setAccessible(true);
						Object tmIntfc = m.invoke(tm);

						Class<?> tmClass = Class.forName(tmIntfc.getClass().getName());
						Method mmi = tmClass.getDeclaredMethod("call", String.class, int.class);
						mmi.invoke(tmIntfc, number, simcard == 0 ? 0 : 1);
					} catch (Exception e) {
						callNumber(context, (byte)simcard, number);

					}
				}
			} // end for
			String typeDesc = context.getResources().getString(
					(type == 1) ? R.string.ussd
							: R.string.call);
			ScheduleUtils.showToast(context,
					"Auto " + typeDesc + ": " + scheduleCode);
			// The log's number column shows a SIM tag for a fixed slot, the type name and
			// toNumberTrunc; with sim value 2 no tag is added.
			if (log) {
				String scheduleType = getScheduleTypeName(context, type);
				if (simcard == 0) {
					scheduleType = "[SIM1] " + scheduleType;
				}
				
				else if (simcard == 1) {
					scheduleType = "[SIM2] " + scheduleType;
				}
				ContentValues values = new ContentValues();
				values.put("id_schedulelog", newId());
				values.put("id_schedule", idschedule);
				values.put("type", type);
				values.put("number", scheduleType + " " + toNumberTrunc);
				if (scheduleDate > 0) {
					values.put("schedule_date", scheduleDate);
				}
				values.put("date", ScheduleUtils.now());
				fillScheduleValues(idschedule, values, context);
				getDatabase().insertOrThrow("TScheduleLog", null, values);
				String countSql = "UPDATE TSchedule SET counter = IFNULL(counter, 0) + 1 WHERE id_schedule = " + idschedule;
				getDatabase().execSQL(countSql);
				
				purgeOldLogs();
			}
		}
	}

	/**
	 * Shows the trial notice and then queues the SMS with log false and no schedule id or date.
	 */
	public static void showSmsTrialAlert(Context context, final String scheduleCode, final String toNumber, 
			String message, boolean saveMessage) {

		showInfo(context, context.getString(R.string.msg_alert_try_sms));
		prepareTargets(context, false, -1, scheduleCode, toNumber, 
				toNumber, message, message, -1, saveMessage);
	}
	
	/**
	 * View.generateViewId exists only from API 17, so older devices use the local counter.
	 */
	public static int newViewId() {
		if (Build.VERSION.SDK_INT < 17) return nextId();
		else return View.generateViewId();
	}
	
	/**
	 * A compare-and-set loop, so concurrent callers never get the same id. Ids stay within 1 to
	 * 0x00FFFFFF, where the high byte is zero, so they cannot collide with resource ids, whose
	 * high byte is nonzero.
	 */
	private static int nextId() {
		for (;;) {
		        final int result = idGenerator.get();
		        int newValue = result + 1;
		        // At 0x00FFFFFF the call returns that value and stores 1 as the next id.
		        if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
		        if (idGenerator.compareAndSet(result, newValue)) {
		            return result;
		        }
		    }
	}

	/**
	 * Starts at 1 so the first id handed out is 1; zero is never returned.
	 */
	private static final AtomicInteger idGenerator = new AtomicInteger(1);
	
}
