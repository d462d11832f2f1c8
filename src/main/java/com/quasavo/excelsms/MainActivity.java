package com.quasavo.excelsms;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The launcher: one tab each for Import from Excel, Send from contacts, Schedules and Settings.
 * The extra "tabname" picks the tab; a .xls the app is opened with goes to the Import tab as
 * the extra "importedFilePath".
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {
	public static final boolean isLite = true;
	public static final String appNameEn = "ExcelSMS Lite";
	public static String appVersion = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TabHost tabHost = getTabHost();
		addTab(tabHost, "import", R.string.title_importsms, new Intent(this, ImportSMSActivity.class));
		addTab(tabHost, "contacts", R.string.title_sendsmsfromcontacts, new Intent(this, SendSMSFromContactsActivity.class));
		addTab(tabHost, "schedule", R.string.title_schedule_message, new Intent(this, ScheduleListActivity.class));
		addTab(tabHost, "settings", R.string.title_settings, new Intent(this, AppPreferencesActivity.class));
		handleIntent(getIntent());
	}

	private void addTab(TabHost tabHost, String tag, int titleId, Intent content) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(titleId)).setContent(content));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		Uri data = intent.getData();
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null && data.getPath() != null) {
			getTabHost().setCurrentTabByTag("import");
			getLocalActivityManager().getActivity("import").getIntent()
					.putExtra("importedFilePath", data.getPath());
		} else if (intent.getStringExtra("tabname") != null) {
			getTabHost().setCurrentTabByTag(intent.getStringExtra("tabname"));
		}
	}
}
