package com.lorrilio.autosmsussdcall;

import static com.lorrilio.autosmsussdcall.TestSupport.app;
import static com.lorrilio.autosmsussdcall.TestSupport.column;
import static com.lorrilio.autosmsussdcall.TestSupport.schedule;
import static com.lorrilio.autosmsussdcall.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilio.autosmsussdcall.service.AlarmService;
import com.lorrilio.autosmsussdcall.widget.AutoWidget;
import com.lorrilio.autosmsussdcall.widget.WidgetActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CodeWidgetDbTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	/**
	 * The prompt is started from the application context, so its intent is read from the
	 * application's shadow and then used to build and set up the activity.
	 */
	private static DefinedCodeActivity openCodePrompt() {
		Intent prompt = shadowOf(app()).getNextStartedActivity();
		assertEquals(DefinedCodeActivity.class.getName(), prompt.getComponent().getClassName());
		return Robolectric.buildActivity(DefinedCodeActivity.class, prompt).setup().get();
	}

	@Test
	public void codePromptsAskForTheValuesAndLogTheCodes() {
		TestSupport.installedNow();
		// "$(pin!)" is one code named pin; the test ties the trailing ! to a password-type text
		// field.
		long id = schedule("kode_schedule", "Top up", "type", 1, "number", "*123*$(pin!)#");
		// Starting AlarmService arms the schedule's alarm; firing it and idling the main looper
		// runs the schedule, which opens the prompt.
		Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();

		DefinedCodeActivity activity = openCodePrompt();
		// The layout holds the label at index 0 and its input at 1; with a single code, the run
		// button is at 2.
		LinearLayout fields = activity.findViewById(R.id.layoutMakro);
		assertEquals("pin", ((TextView) fields.getChildAt(0)).getText().toString());
		EditText pin = (EditText) fields.getChildAt(1);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pin.getInputType());
		pin.setText("4321");
		fields.getChildAt(2).performClick();
		// The typed value replaces the code in the dialed number, and # appears URL-encoded as %23
		// in the tel: URI.
		assertEquals("tel:*123*4321%23", shadowOf(activity).getNextStartedActivity().getDataString());
		// The log keeps the number with its code unfilled, so the typed PIN is not stored there.
		assertEquals("USSD *123*$(pin!)#", value("SELECT number FROM TScheduleLog WHERE id_schedule = " + id));
		assertEquals("Run again", String.valueOf(shadowOf(TestSupport.latestAlert()).getTitle()));

		long sms = schedule("kode_schedule", "Notice", "number", "$(to!)");
		ScheduleUtils.scheduleMessage(app(), sms, "Notice", "$(to!)", "Hello", -1L, false);
		fields = openCodePrompt().findViewById(R.id.layoutMakro);
		((EditText) fields.getChildAt(1)).setText("0811000111;0822000222");
		fields.getChildAt(2).performClick();
		assertEquals(Arrays.asList("0811000111", "0822000222"), column("SELECT number FROM TScheduleTarget ORDER BY id_scheduletarget"));
		// Sets the delay_sms setting to 0.1 before the SMS service sends both queued targets.
		ScheduleUtils.getDatabase().execSQL("UPDATE TGeneralSettings SET delay_sms = 0.1");
		TestSupport.runSmsService();
		// Both sends are logged, each with the template number rather than the real one.
		assertEquals(Arrays.asList("SMS $(to!)", "SMS $(to!)"), column("SELECT number FROM TScheduleLog WHERE id_schedule = " + sms));
	}

	@Test
	public void choiceAndContactNotesFieldsFillTheirValues() {
		TestSupport.installedNow();
		// "$(size:1, 2=big)" offers the choices after the colon; "[ContactNotes]" makes a field
		// filled from a picked contact's note.
		ScheduleUtils.scheduleCall(app(), -1, "Pack", "*500*$(size:1, 2=big)*$(card:[ContactNotes])#", 2, -1, 1);
		DefinedCodeActivity activity = openCodePrompt();
		LinearLayout fields = activity.findViewById(R.id.layoutMakro);
		// Each of these input rows holds the EditText at index 0 and its picker button at index 1.
		ViewGroup row = (ViewGroup) fields.getChildAt(1);
		((ImageButton) row.getChildAt(1)).performClick();
		assertEquals(Arrays.asList("1", "2=big"), Arrays.asList(shadowOf(TestSupport.latestAlert()).getItems()));
		shadowOf(TestSupport.latestAlert()).clickOnItem(1);
		// Picking "2=big" fills in only "2", the part before the equals sign.
		assertEquals("2", ((EditText) row.getChildAt(0)).getText().toString());

		// The fake contacts provider serves one data row of the note type for contact 7, holding
		// 5566.
		TestSupport.PhoneProvider.serve("com.android.contacts", new String[]{"_id", "contact_id", "raw_contact_id",
				"mimetype", "data1"}, new Object[]{7, 7, 12, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, "5566"});
		// Index 3 is the second code's row, after the first label, the first row and the second
		// label.
		row = (ViewGroup) fields.getChildAt(3);
		row.getChildAt(1).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		assertEquals("5566", ((EditText) row.getChildAt(0)).getText().toString());
	}

	@Test
	public void configuredWidgetShowsItsScheduleAndATapQueuesTheSms() {
		TestSupport.installedNow();
		long id = schedule("kode_schedule", "Home", "number", "0811", "message", "On my way");
		// A schedule with schedule 7 is left out of the widget's list, so the list offers only
		// "Home".
		schedule("kode_schedule", "After call", "schedule", 7);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		int widgetId = widgets.createWidget(AutoWidget.class, R.layout.layout_widget);

		WidgetActivity configure = Robolectric.buildActivity(WidgetActivity.class, new Intent()
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
		ListView list = configure.findViewById(R.id.lstView);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, id);
		// The chosen schedule id is kept in the preferences under "ID" plus the widget id.
		assertEquals(id, ScheduleUtils.getPrefs(app()).getLong("ID" + widgetId, -1));
		assertEquals("Home", ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.txtWidget)).getText().toString());

		widgets.getViewFor(widgetId).findViewById(R.id.layoutWidget).performClick();
		// Idling the main looper lets the work posted by the tap run before the queued target is
		// read.
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("0811 On my way"), column("SELECT number || ' ' || message FROM TScheduleTarget"));
	}

	@Test
	public void databaseOfVersion1001IsUpgradedKeepingItsSchedules() {
		// The open database is closed and deleted, so the hand-built file below is what the app
		// opens next.
		ScheduleUtils.getDatabase().close();
		app().deleteDatabase("AutoSchedule.db");
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("AutoSchedule.db"), null);
		old.execSQL("CREATE TABLE TApplicationVersion (name VARCHAR(50) PRIMARY KEY, major_version INT,"
				+ " minor_version INT, build_version INT, patch_version INT, patch_text VARCHAR(25))");
		old.execSQL("INSERT INTO TApplicationVersion VALUES ('Auto SMS/USSD/Call', 1, 0, 0, 1, '')");
		old.execSQL("CREATE TABLE TSchedule (id_schedule LONG PRIMARY KEY, kode_schedule VARCHAR(25), type TINYINT,"
				+ " number VARCHAR(100), message VARCHAR(1000), sim_card TINYINT, schedule TINYINT,"
				+ " schedule_date VARCHAR(255), schedule_time VARCHAR(25), cancel_schedule LONG, repetition INT,"
				+ " notification INT, confirmation BIT, active BIT)");
		// Old rows store weekly days as names and yearly dates as "05 March"; the upgrade must
		// turn them into "2, 4" and "03/05".
		old.execSQL("INSERT INTO TSchedule VALUES (1, 'Gym', 0, '0811', 'Go', 2, 2, 'Mon, Wed', '07:00', 0, 0, 0, 0, 1)");
		old.execSQL("INSERT INTO TSchedule VALUES (2, 'Birthday', 2, '0822', '', 0, 4, '05 March', '08:00', 0, 0, 0, 0, 1)");
		old.execSQL("CREATE TABLE TScheduleLog (id_schedulelog LONG PRIMARY KEY, id_schedule LONG,"
				+ " schedule_date LONG, date LONG, type TINYINT, number VARCHAR(100), message VARCHAR(1000))");
		old.close();

		TestSupport.reset();
		assertEquals("1.5.0.0", value("SELECT major_version || '.' || minor_version || '.' || build_version"
				+ " || '.' || patch_version FROM TApplicationVersion"));
		assertEquals(Arrays.asList("Gym 2, 4", "Birthday 03/05"),
				column("SELECT kode_schedule || ' ' || schedule_date FROM TSchedule ORDER BY id_schedule"));
		// The settings row created by the upgrade carries these defaults.
		assertEquals("60 1 0 200", value("SELECT keep_log_days || ' ' || confirm_repeat || ' ' || max_sms_day"
				+ " || ' ' || max_sms_hour FROM TGeneralSettings"));
		List<String> upgraded = columns();
		assertTrue(upgraded.containsAll(Arrays.asList("TSchedule.package_name", "TSchedule.hidden",
				"TScheduleTarget.number_encrypt", "TApplicationVersion.is_gift", "TGeneralSettings.hour_sent_max")));
		// A second reset on a deleted file creates a fresh database, whose columns must match the
		// upgraded ones exactly.
		ScheduleUtils.getDatabase().close();
		app().deleteDatabase("AutoSchedule.db");
		TestSupport.reset();
		assertEquals(columns(), upgraded);
	}

	/** Every table's columns, as table.column, sorted. */
	private static List<String> columns() {
		List<String> columns = new ArrayList<String>();
		for (String table : column("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'T%'")) {
			for (String name : column("SELECT name FROM pragma_table_info(?)", table)) columns.add(table + "." + name);
		}
		Collections.sort(columns);
		return columns;
	}
}
