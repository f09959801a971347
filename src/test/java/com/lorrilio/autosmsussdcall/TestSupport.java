package com.lorrilio.autosmsussdcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorrilio.autosmsussdcall.service.SMSService;
import com.lorrilio.shared.packetreg.AppVersionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the tests: clears the app's static state that outlives one Robolectric test, and
 * writes and reads database rows.
 */
final class TestSupport {
	private TestSupport() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Each test starts as a fresh process would: no open database, nothing loaded. */
	static void reset() {
		SQLiteDatabase previous = ScheduleUtils.getDatabase();
		if (previous != null) previous.close();
		ReflectionHelpers.setStaticField(ScheduleUtils.class, "dbHelper", null);
		ReflectionHelpers.setStaticField(AppVersionManager.class, "firstInstallTime", -1L);
		ReflectionHelpers.setStaticField(AppVersionManager.class, "firstInstallFromServer", false);
		ReflectionHelpers.setStaticField(AppVersionManager.class, "isPro", false);
		ReflectionHelpers.setStaticField(AppVersionManager.class, "proLoaded", false);
		SMSService.running = false;
		ScheduleUtils.init(app());
	}

	/** The app as just installed, so its user is an early (trial) user. */
	static void installedNow() {
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
				.firstInstallTime = ScheduleUtils.now();
	}

	/**
	 * Saves an active daily SMS schedule at 10:00 to "0811", with the given columns changed
	 * (name, value pairs), and returns its id.
	 */
	static long schedule(Object... columns) {
		ContentValues cv = new ContentValues();
		cv.put("kode_schedule", "Greeting");
		cv.put("type", 0);
		cv.put("number", "0811");
		cv.put("message", "Hello");
		cv.put("package_name", "");
		cv.put("save_message", 0);
		cv.put("sim_card", 2);
		cv.put("schedule", 1);
		cv.put("schedule_date", "");
		cv.put("schedule_time", "10:00");
		for (String zero : new String[]{"number_of_days", "after_call_seconds", "repetition", "notification",
				"random_range_time", "notification_on_run", "auto_run_skipped", "confirmation",
				"reduce_schedule_minutes", "counter", "hidden"}) {
			cv.put(zero, 0);
		}
		cv.put("active", 1);
		for (int i = 0; i < columns.length; i += 2) {
			cv.put((String) columns[i], String.valueOf(columns[i + 1]));
		}
		long id = ScheduleUtils.newId();
		cv.put("id_schedule", id);
		ScheduleUtils.getDatabase().insertOrThrow("TSchedule", null, cv);
		return id;
	}

	/** The first column of every row a query gives, as text. */
	static List<String> column(String sql, String... args) {
		List<String> values = new ArrayList<String>();
		Cursor c = ScheduleUtils.getDatabase().rawQuery(sql, args);
		try {
			while (c.moveToNext()) values.add(c.getString(0));
		} finally {
			c.close();
		}
		return values;
	}

	static String value(String sql, String... args) {
		List<String> values = column(sql, args);
		return values.isEmpty() ? null : values.get(0);
	}

	/** Runs SMSService's queue as Android runs it when the service is started. */
	static void runSmsService() {
		SMSService service = Robolectric.buildService(SMSService.class).create().get();
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
				ReflectionHelpers.ClassParameter.from(Intent.class, new Intent(app(), SMSService.class)));
	}

	static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps a dialog's positive button and lets its click message run. */
	static void clickPositive(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The file list of the FileChooserDialog on show. */
	static ListView fileList() {
		ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		return (ListView) content.getChildAt(0);
	}

	/** Taps a file in the FileChooserDialog on show. */
	static void chooseFile(String name) {
		ListView files = fileList();
		for (int i = 0; i < files.getCount(); i++) {
			if (name.equals(files.getItemAtPosition(i))) files.performItemClick(null, i, i);
		}
	}

	/**
	 * Plays one of the phone's own providers (contacts, call log, SMS) in a test: a query gives
	 * the rows set in columns and rows, those its selection matches if it has one, and an insert
	 * is kept in inserted.
	 */
	public static class PhoneProvider extends ContentProvider {
		static String[] columns = {};
		static Object[][] rows = {};
		static final List<ContentValues> inserted = new ArrayList<ContentValues>();

		static void serve(String authority, String[] columns, Object[]... rows) {
			PhoneProvider.columns = columns;
			PhoneProvider.rows = rows;
			inserted.clear();
			Robolectric.setupContentProvider(PhoneProvider.class, authority);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (selection != null) {
				SQLiteDatabase table = SQLiteDatabase.create(null);
				table.execSQL("CREATE TABLE phone (" + TextUtils.join(", ", columns) + ")");
				for (Object[] row : rows) {
					ContentValues values = new ContentValues();
					for (int i = 0; i < columns.length; i++) values.put(columns[i], String.valueOf(row[i]));
					table.insert("phone", null, values);
				}
				return table.query("phone", projection, selection, args, null, null, sort);
			}
			MatrixCursor cursor = new MatrixCursor(columns);
			for (Object[] row : rows) cursor.addRow(row);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inserted.add(values);
			return uri;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The started services' class names, oldest first. */
	static List<String> startedServices() {
		List<String> names = new ArrayList<String>();
		for (Intent intent : shadowOf(app()).getAllStartedServices()) {
			names.add(intent.getComponent().getClassName());
		}
		return names;
	}
}
