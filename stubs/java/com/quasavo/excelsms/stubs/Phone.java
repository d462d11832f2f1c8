package com.quasavo.excelsms.stubs;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.quasavo.excelsms.ExcelSMSDBHelper;
import com.quasavo.excelsms.send_message.MessageServiceDBHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Puts the stand-ins of stubs/ in place on Robolectric's phone: the permissions the app
 * holds once installed, and the phone's parts that Robolectric lacks.
 */
public class Phone {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void setUp() {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
				Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		if (Environment.getExternalStorageDirectory() == null) {
			ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard"));
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (stores != app()) {
			// A new phone: the app's process starts afresh, without the databases it held open.
			stores = app();
			ExcelSMSDBHelper.Shared(app()).close();
			MessageServiceDBHelper.Shared(app()).close();
			Robolectric.setupContentProvider(SmsStore.class, "sms");
			contacts = Robolectric.setupContentProvider(ContactsStore.class, "com.android.contacts");
			Radio.sent.clear();
		}
	}

	private static Application stores;
	public static ContactsStore contacts;

	/**
	 * Runs the main thread and the phone's clock until the condition holds, while the app's
	 * worker threads go on; fails after the timeout.
	 */
	public static void waitUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	/** Runs what the app posted to the main thread. */
	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Runs the service that an intent names, as the phone starts it. */
	public static Service runService(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(
				intent.getComponent().getClassName(), true, Phone.class.getClassLoader());
		return Robolectric.buildService(type, intent).create().startCommand(0, ++startId).get();
	}

	private static int startId;

	public static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** Fires an armed alarm now: the service it names runs. */
	public static Service fire(ShadowAlarmManager.ScheduledAlarm alarm) throws ClassNotFoundException {
		AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// On the phone an alarm that repeats stays armed after it fires; here every fired alarm is
		// cancelled.
		manager.cancel(alarm.operation);
		return runService(shadowOf(alarm.operation).getSavedIntent());
	}

	/** The phone restarts: its alarms are gone and BOOT_COMPLETED goes out. */
	public static void reboot() {
		AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
			manager.cancel(alarm.operation);
		}
		// The phone sends BOOT_COMPLETED to every app; here only this package gets it.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
		idle();
	}
}
