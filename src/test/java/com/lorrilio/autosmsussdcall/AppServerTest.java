/*
 * Checks how the install-time and news exchanges with a local AppServer shape the
 * TApplicationVersion row and the notifications. Each test starts a server or leaves it down,
 * resets app state through TestSupport, and then triggers the jobs. They are triggered either by
 * handing a boot intent straight to AutoStartReceiver or by starting AlarmService. The executor
 * override lets assertions read the database right after the trigger returns.
 */
package com.lorrilio.autosmsussdcall;

import static com.lorrilio.autosmsussdcall.TestSupport.app;
import static com.lorrilio.autosmsussdcall.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lorrilio.autosmsussdcall.service.AlarmService;
import com.lorrilio.autosmsussdcall.service.AutoStartReceiver;
import com.lorrilio.shared.packetreg.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;

/**
 * The install-time and news jobs against the app server stand-in on loopback, with one Google
 * account on the device; AsyncTasks run at once so each job ends before its check.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServerTest {
	private static final long DAY = 24 * 60 * 60 * 1000L;
	/**
	 * Joins both install columns as "time|flag", so one assert covers the stored time and its
	 * source flag: 1 in the test with the server up, 0 with it down.
	 */
	private static final String INSTALL = "SELECT first_install_time || '|' || first_install_time_from_server"
			+ " FROM TApplicationVersion";
	/**
	 * Set only by tests that start a server; it stays null in serverDownChangesNothing, which is
	 * why tearDown checks it.
	 */
	private AppServer server;

	@Before
	public void setUp() {
		// Runs each AsyncTask on the calling thread, so boot() and startCommand return only after
		// the server exchange and its database writes are done.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				task.run();
			}
		});
		// Registers one Google-type account on the device; PReqFirstInstall and PReqNews both
		// carry an account email.
		shadowOf(AccountManager.get(app())).addAccount(new Account("user@example.com", "com.google"));
	}

	@After
	public void tearDown() throws Exception {
		if (server != null) server.stop();
	}

	/** A fresh install at the given time: no app data, the package's install time set. */
	private static void install(long firstInstallTime) {
		// Closes the open database before its file is deleted.
		ScheduleUtils.getDatabase().close();
		app().deleteDatabase("AutoSchedule.db");
		// Edits Robolectric's package info in place, so the app reads this value as its first
		// install time.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
				.firstInstallTime = firstInstallTime;
		TestSupport.reset();
	}

	private static void boot() {
		// Calls the receiver directly rather than broadcasting, so only AutoStartReceiver handles
		// the intent.
		new AutoStartReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
	}

	@Test
	public void laterInstallKeepsTheFirstInstallTimeOfTheServer() throws Exception {
		server = AppServer.start(AppServer.PORT);
		TestSupport.reset();
		long first = ScheduleUtils.now() - 10 * DAY;
		install(first);
		boot();
		assertEquals(ProductIds.encodeLong(first) + "|1", value(INSTALL));

		install(first + 5 * DAY);
		boot();
		// The second install, five days later, still stores the first time with flag 1: the
		// server's remembered time wins over the newer local one.
		assertEquals(ProductIds.encodeLong(first) + "|1", value(INSTALL));
	}

	@Test
	public void newsItemsBecomeNotificationsAndAreAskedForOncePerInterval() throws Exception {
		server = AppServer.start(AppServer.PORT, "Sale", "Half price today", "Tip", "Try the widget");
		TestSupport.reset();
		Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The two news items become notifications 10000 and 10001, in the order the server listed
		// them.
		assertEquals("Sale", title(manager, 10000));
		assertEquals("Tip", title(manager, 10001));
		assertTrue(Long.parseLong(value("SELECT last_connect_time FROM TApplicationVersion")) > 0);

		manager.cancelAll();
		// A second start right after posts nothing, because last_connect_time was just written.
		Robolectric.buildService(AlarmService.class).create().startCommand(0, 2);
		assertEquals(0, manager.getActiveNotifications().length);
	}

	private static String title(NotificationManager manager, int id) {
		return shadowOf(shadowOf(manager).getNotification(id)).getContentTitle().toString();
	}

	@Test
	public void serverDownChangesNothing() throws Exception {
		TestSupport.reset();
		long local = ScheduleUtils.now() - 3 * DAY;
		install(local);
		boot();
		// With nothing listening, the local package time is kept with flag 0 and no connect time
		// is written.
		assertEquals(ProductIds.encodeLong(local) + "|0", value(INSTALL));
		assertNull(value("SELECT last_connect_time FROM TApplicationVersion"));
	}
}
