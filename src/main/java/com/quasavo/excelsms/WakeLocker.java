package com.quasavo.excelsms;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU running while a scheduled send is in progress; release is safe to call when
 * nothing is held.
 */
public abstract class WakeLocker {
	private static PowerManager.WakeLock wakeLock;

	/**
	 * Any lock still held is released before a new one is taken, so repeated acquires keep at most
	 * one hold.
	 */
	public static void acquire(Context ctx) {
		if (wakeLock != null) {
			wakeLock.release();
		}
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		// A partial lock keeps only the CPU running; the screen may still turn off.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExcelSMS:send");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		// Cleared so that a second release does nothing.
		wakeLock = null;
	}
}
