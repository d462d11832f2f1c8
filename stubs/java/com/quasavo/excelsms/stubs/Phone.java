package com.quasavo.excelsms.stubs;

import android.Manifest;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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
	}

	/** Runs what the app posted to the main thread. */
	public static void idle() {
		ShadowLooper.idleMainLooper();
	}
}
