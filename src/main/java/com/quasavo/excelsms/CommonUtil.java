package com.quasavo.excelsms;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.quasavo.excelcontacts.XlsFuncJNI;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * App-wide values and helpers. The values are set when the class loads, so they hold in a
 * process that an alarm starts as well as in one that the launcher starts.
 */
public class CommonUtil {
	private static final int PLUGINS_MAX = 30;
	private static final String ACTION_SEND_PLUGIN = "com.quasavo.excelsms.intent.action.SEND_PLUGIN";
	private static final Pattern PLUGIN_PACKAGE = Pattern.compile("com\\.quasavo\\.excelsms\\.sendplugin(\\d+)");
	private static final Pattern TAG = Pattern.compile("\\{([^{}]+)\\}");

	/** No ad network is part of this build. */
	public static AdPresentHelper adPresentHelper = null;
	public static int appIcon = R.drawable.smallicon;
	@SuppressWarnings("rawtypes")
	public static Class mainActivityClass = MainActivity.class;
	public static boolean hasUpgradedToProFeature = true;
	public static boolean upgradedToPro = false;
	public static String licenseKey = "";

	static {
		Application app = ActivityThread.currentApplication();
		if (app != null) {
			loadLicense(app);
		}
	}

	/**
	 * Reads the licence key stored for this phone's IMEI and accepts it only when it equals the
	 * digest that AppPreferencesActivity checks a typed key against.
	 */
	private static void loadLicense(Context ctx) {
		String key = AppSharedPrefs.getLicenseKey(ctx);
		String imei = AppSharedPrefs.getLicenseKeyIMEI(ctx);
		String key2 = AppSharedPrefs.getLicenseKey2(ctx);
		String imei2 = AppSharedPrefs.getLicenseKeyIMEI2(ctx);
		if (key.length() == 0 && key2.length() == 0) {
			return;
		}
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			String imeiId = tm.getDeviceId();
			if (imeiId == null) {
				return;
			}
			if (imeiId.equalsIgnoreCase(imei2)) {
				key = key2;
			} else if (!imeiId.equalsIgnoreCase(imei)) {
				return;
			}
			System.loadLibrary("javaXlsFunc");
			XlsFuncJNI xlsFunc = new XlsFuncJNI();
			xlsFunc.desEncrypt(String.format("%s excelsmslite 2.5.1", imeiId));
			String desResult = xlsFunc.getDesResult();
			if (desResult != null && key.compareToIgnoreCase(desResult) == 0) {
				licenseKey = desResult;
				upgradedToPro = true;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The system's limit of SMS one app may send per hour; the last value that the settings
	 * screen stored when the phone does not say.
	 */
	public static int getSMSOutgoingCheckMaxCount(Context ctx) {
		String value = getSettings(ctx, "sms_outgoing_check_max_count");
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return AppSharedPrefs.getSMSCheckMaxCount(ctx);
		}
	}

	/**
	 * Element n (1 to 30) is the intent category that installed send plugin n answers, or null
	 * when that plugin is not installed; element 0 stands for the carrier.
	 */
	public static String[] getPluginAppsCategory(Context ctx) {
		String[] categories = new String[PLUGINS_MAX + 1];
		List<ResolveInfo> services = ctx.getPackageManager().queryIntentServices(
				new Intent(ACTION_SEND_PLUGIN), PackageManager.GET_RESOLVED_FILTER);
		if (services == null) {
			return categories;
		}
		for (ResolveInfo info : services) {
			Matcher m = PLUGIN_PACKAGE.matcher(info.serviceInfo.packageName);
			if (m.matches() && info.filter != null && info.filter.countCategories() > 0) {
				int n = Integer.parseInt(m.group(1));
				if (n >= 1 && n <= PLUGINS_MAX) {
					categories[n] = info.filter.getCategory(0);
				}
			}
		}
		return categories;
	}

	public static int getSendPluginsCount(Context ctx) {
		int count = 0;
		for (String category : getPluginAppsCategory(ctx)) {
			if (category != null) {
				count++;
			}
		}
		return count;
	}

	/** The names of the {tag} placeholders of a message, without their braces. */
	public static String[] getAllTags(String message) {
		List<String> tags = new ArrayList<String>();
		if (message != null) {
			Matcher m = TAG.matcher(message);
			while (m.find()) {
				tags.add(m.group(1));
			}
		}
		return tags.toArray(new String[tags.size()]);
	}

	/** Compares ignoring case and spaces; 0 when equal. */
	public static int spaceInsensitiveCompare(String a, String b) {
		return a.replace(" ", "").compareToIgnoreCase(b.replace(" ", ""));
	}

	public static String convertSecondsToHM(Context ctx, int seconds) {
		int hours = seconds / 3600;
		int minutes = (seconds % 3600 + 59) / 60;
		String text = String.format(ctx.getString(R.string.n_minutes), minutes);
		if (hours > 0) {
			text = String.format(ctx.getString(R.string.n_hours), hours) + " " + text;
		}
		return text;
	}

	public static String emptyIfNull(String s) {
		return s == null ? "" : s;
	}

	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isExternalStorageReadOnly() {
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}

	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** True where the folder chooser offers no parent: the file system's root and the storage's. */
	public static boolean isStorageRootPath(String absPath) {
		return "/".equals(absPath) || getExternalStoragePath().equals(absPath);
	}

	/** A size given in units of 1000 bytes, as "12 KB" or "1.2 MB". */
	public static String storage2String(long kiloBytes) {
		if (kiloBytes < 1000) {
			return String.format("%d KB", kiloBytes);
		}
		return String.format("%.1f MB", kiloBytes / 1000.0);
	}

	/** The name itself when dir has no such file, else name(1).xls, name(2).xls and so on. */
	public static String ununsedFileNameInPath(String fileName, File dir) {
		if (!new File(dir, fileName).exists()) {
			return fileName;
		}
		int dot = fileName.lastIndexOf('.');
		String base = dot > 0 ? fileName.substring(0, dot) : fileName;
		String ext = dot > 0 ? fileName.substring(dot) : "";
		String name;
		int n = 1;
		do {
			name = String.format("%s(%d)%s", base, n++, ext);
		} while (new File(dir, name).exists());
		return name;
	}

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sbin/su", "/vendor/bin/su" };

	public static Boolean isRooted() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	/** Writes a global system setting as root; true when su ran it. */
	public static Boolean setSettings(Context ctx, String name, String value) {
		try {
			Process p = Runtime.getRuntime().exec(new String[] { "su", "-c",
					String.format("settings put global %s %s", name, value) });
			return p.waitFor() == 0;
		} catch (Exception e) {
			return false;
		}
	}

	public static String getSettings(Context ctx, String name) {
		return Settings.Global.getString(ctx.getContentResolver(), name);
	}
}
