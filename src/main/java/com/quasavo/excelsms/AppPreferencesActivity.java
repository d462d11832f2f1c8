/*
 * Builds the app's settings screen from an XML preference resource bound to a named
 * shared-preferences file, fills in the summaries and wires click handlers that open other
 * screens, dialogs or store pages. onCreate does this setup once. onResume and onPause attach and
 * detach a shared-preference listener so each edited value refreshes its own summary. onStart and
 * onStop register and unregister a package broadcast receiver that recounts the installed send
 * plugins. The dialog helpers (plugin list, upgrade options, code entry, folder browser) build
 * SimpleAdapter rows from string-keyed maps, and several of them write results back through
 * AppSharedPrefs and the static fields of CommonUtil.
 */
package com.quasavo.excelsms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.excelcontacts.XlsFuncJNI;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings activity that also acts as its own shared-preference change listener while it is in the
 * resumed state.
 */
public class AppPreferencesActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	/**
	 * Kept as a field so the code-entry dialog can later retitle this preference and replace its
	 * click handler after a successful unlock.
	 */
	private Preference mUpgradeToProPref;
	/**
	 * Installed send-plugin count, set in onCreate and refreshed by the package receiver; the
	 * plugin click handler reads it to decide between a toast and the download dialog.
	 */
	int mPluginsCount;
	/**
	 * Computed once in onCreate. It decides whether the check-max-count preference stays on screen
	 * and whether edits to it are written to the system setting.
	 */
	Boolean isRooted;
	/**
	 * Built in onCreate but only registered between onStart and onStop.
	 */
	private PackageBroadcastReceiver packageBroadcastReceiver;
	private IntentFilter packageFilter;
	/**
	 * Returns MainActivity's static flag rather than any state held by this activity.
	 */
	public boolean isLite (){
		return MainActivity.isLite;
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // create an instance of the broadcast receiver
		packageBroadcastReceiver = new PackageBroadcastReceiver();
		// Matches broadcasts for packages being added, replaced or removed. The "package" data
		// scheme is required because these broadcasts carry a package: URI, and a filter without a
		// matching scheme would never receive them.
		packageFilter = new IntentFilter();
		packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
		packageFilter.addAction("android.intent.action.PACKAGE_REPLACED");
		packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
		packageFilter.addCategory(Intent.CATEGORY_DEFAULT);
		packageFilter.addDataScheme("package");
		
		// The file name must be set before addPreferencesFromResource, so the inflated preferences
		// read and write "excelsms_prefs" rather than the default preferences file.
		getPreferenceManager().setSharedPreferencesName("excelsms_prefs");
		addPreferencesFromResource(R.xml.prefs);
		// The returned SharedPreferences object is not used here.
		getPreferenceScreen().getSharedPreferences();
		EditTextPreference etPref= (EditTextPreference) findPreference(
				"pref_key_sms_check_max_count");
		// Read from the system through CommonUtil, mirrored into AppSharedPrefs, and captured by
		// the plugin click handler below, which is why it is final.
		final int limit = CommonUtil.getSMSOutgoingCheckMaxCount(this);
		isRooted = CommonUtil.isRooted();
		String summary = String.format("%d", limit);
		AppSharedPrefs.setSMSCheckMaxCount(this, limit);
		etPref.setSummary(summary);
		// On non-rooted devices the preference is removed from its category, so
		// onSharedPreferenceChanged later finds null for its key and skips it.
		if (!isRooted){
			PreferenceCategory exportPref = (PreferenceCategory) findPreference(
					"pref_key_export_settings");
			exportPref.removePreference(etPref);
		}
		
		etPref = (EditTextPreference) findPreference(
				"pref_key_sms_send_foreground_max_count");
		etPref.setSummary(String.format(
				getString(R.string.send_foreground_max_count_summary),
				AppSharedPrefs.getSMSSendForegroundMaxCount(this)));

		ListPreference listPref = (ListPreference)findPreference(
				"pref_key_recipient_choice");
		// A list preference shows the label of the chosen entry as its summary, and
		// onSharedPreferenceChanged keeps it updated.
		listPref.setSummary(listPref.getEntry());
		
		listPref = (ListPreference)findPreference(
				"pref_key_recipients_sortorder");
		listPref.setSummary(listPref.getEntry());
		
		etPref = (EditTextPreference) findPreference(
				"pref_key_sms_transmission_speed");
		etPref.setSummary(String.format(getString(R.string.seconds_per_message),
				AppSharedPrefs.getSMSTransmissionSpeed(this)));
		
		etPref = (EditTextPreference) findPreference("pref_MobileColumnTitle");
		etPref.setSummary(AppSharedPrefs.getMobileColumnTitle(this));
		
		Preference pref = findPreference(
				"pref_key_app_version");
		pref.setSummary("Ver " + MainActivity.appVersion);
		pref = findPreference("pref_key_app_email");
		// Opens a send chooser addressed to support, with the MIME type looked up for the "txt"
		// extension. The body starts with blank lines for the user to write in, followed by the
		// app version, device model and OS release.
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {				
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			String type = android.webkit.MimeTypeMap.getSingleton().
					getMimeTypeFromExtension("txt");
		    intent.setType(type);
		    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
		    		"support@app.example"});
		    intent.putExtra(Intent.EXTRA_SUBJECT,
		    		AppPreferencesActivity.this.getString(R.string.supportemail_subject));
		    
		    String emailText = 
		    		"\n\n\n\n\n\n\nExcelSMS V" + MainActivity.appVersion + 
		    		"\n" + Build.MODEL + " " + Build.VERSION.RELEASE;
		    intent.putExtra(Intent.EXTRA_TEXT, emailText);
		    startActivity(intent);
			return true;
			}
		});

		pref = findPreference(
		"pref_key_download_group_sms_plugin");
		mPluginsCount = CommonUtil.getSendPluginsCount(this);
		// The summary shows the plugin count and a capacity of (count + 1) times the limit. For
		// example, 2 plugins with a limit of 100 gives 300.
		pref.setSummary(String.format(
				getString(R.string.installed_plugin_message), mPluginsCount,
				(mPluginsCount + 1) * limit));
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {				
		public boolean onPreferenceClick(Preference preference) {
			// At 30 installed plugins the handler shows a toast instead of offering more
			// downloads.
			if (mPluginsCount == 30){
		        Toast error = Toast.makeText(AppPreferencesActivity.this,
		        		R.string.downloaded_all_plugins,
		        		Toast.LENGTH_SHORT);
		        error.show();
			}
			else{
				OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface arg0, int arg1) {
			        	selectPlugin();
			        }
			    };
			    OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
			        public void onClick( DialogInterface arg0, int arg1 ) {
			        
			        }
			    };
			    android.app.AlertDialog.Builder bDialog =
						new android.app.AlertDialog.Builder(
							new ContextThemeWrapper(AppPreferencesActivity.this,
									android.R.style.Theme_DeviceDefault));   
			    bDialog.setNegativeButton(getString(R.string.cancel), cancelButtonListener);
			    bDialog.setPositiveButton(getString(R.string.download), okButtonListener);
			    bDialog.setTitle(getString(R.string.title_group_sms_plugin));
			    // The message is filled with the limit, 30, and the limit times 31. For example, a
			    // limit of 100 yields 3100.
			    bDialog.setMessage(String.format(
			    		getString(R.string.message_download_group_sms_plugin), limit ,
			    		30, limit * 31));
			    Dialog aDialog = bDialog.create();
			    aDialog.show();
			}
			return true;
			}
		});

		mUpgradeToProPref =(Preference)
				findPreference("pref_key_upgrade_to_pro");
		pref = mUpgradeToProPref;
		// The license key is shown only when the upgrade feature exists and the upgrade has been
		// applied; otherwise a tap opens the upgrade options.
		if (CommonUtil.hasUpgradedToProFeature &&
				CommonUtil.upgradedToPro){
			pref.setTitle(getString(R.string.title_licensekey));
			pref.setSummary(CommonUtil.licenseKey);
		}
		else{
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {				
			public boolean onPreferenceClick(Preference preference) {
				selectUpgradeToProOptions();
				return true;
				}
			});
		}
		
		// Without the upgrade feature the preference is removed from the screen entirely, even
		// though the else branch above already gave it a listener.
		if (!CommonUtil.hasUpgradedToProFeature){
			PreferenceScreen prefScreen = getPreferenceScreen();
			prefScreen.removePreference(pref);
		}
		
		pref = findPreference(
				"pref_key_default_export_folder");
		pref.setSummary(AppSharedPrefs.getDefaultExportFolder(this));
		// If the stored folder is no longer a directory, browsing starts at the external storage
		// root instead. When storage is missing or read-only, the handler shows a toast and opens
		// no dialog.
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {				
		public boolean onPreferenceClick(Preference preference) {
			String defaultFolder = 
				AppSharedPrefs.getDefaultExportFolder(AppPreferencesActivity.this);
			File folderFile = new File(defaultFolder);
			if (!folderFile.isDirectory()){
				if (!CommonUtil.isExternalStorageAvailable() ||
						CommonUtil.isExternalStorageReadOnly()) {
			        Toast error = Toast.makeText(AppPreferencesActivity.this,
			        		AppPreferencesActivity.this.getString(
			        				R.string.not_found_sd_card ),
			        		Toast.LENGTH_LONG);
			        error.show();
			        return true;
				}
				defaultFolder = CommonUtil.getExternalStoragePath();
				folderFile = new File(defaultFolder);
			}
			AppPreferencesActivity.this.selectFolder(folderFile);
			return true;
			}
		});

		pref = findPreference(
		"pref_key_manage_smstemplate");
		pref.setSummary(getString(R.string.detail_manage_smstemplate));
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {				
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent().setClass(AppPreferencesActivity.this, 
    				SMSTemplateGroupListActivity.class);
			startActivity(intent);
			return true;
			}
		});

		pref = findPreference(
		"pref_key_view_files");
		// Opens the file list only when the export folder exists; otherwise the tap does nothing.
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {				
		public boolean onPreferenceClick(Preference preference) {
			String folderPath = AppSharedPrefs.getDefaultExportFolder(
					AppPreferencesActivity.this);
			File folderFile = new File(folderPath);
			if (folderFile.exists()){
				Intent intent = new Intent().setClass(AppPreferencesActivity.this, 
						FilesListActivity.class);
				intent.putExtra("folderPath", folderPath);
				startActivity(intent);
			}
			return true;
			}
		});
		
		pref = findPreference("pref_key_help_send_result_code");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {				
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent().setClass(AppPreferencesActivity.this, 
    				HelpSendResultActivity.class);
			startActivity(intent);
			return true;
			}
		});

		pref = findPreference("pref_key_google_voice_accounts");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {				
		public boolean onPreferenceClick(Preference preference) {
			selectGoogleVoiceAccounts();
			return true;
			}
		});
	}

	public void selectGoogleVoiceAccounts() {
		Intent intent = new Intent().setClass(AppPreferencesActivity.this, 
				GVAccountsListActivity.class);
		startActivity(intent);
	}

	/**
	 * Offers a download row for each plugin slot that CommonUtil's array leaves null, skipping
	 * index 0. Slot n becomes a row named with n and a package id ending in n, so null slots 1 and
	 * 3 give rows for plugins 1 and 3. When the array has fewer than 11 entries, no dialog is
	 * shown.
	 */
	public void selectPlugin(){
		@SuppressLint("NewApi")
		android.app.AlertDialog.Builder bDialog =
				new android.app.AlertDialog.Builder(
					new ContextThemeWrapper(this,
							android.R.style.Theme_DeviceDefault));
		
		ListView listView = new ListView (this);		
		final List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();

		String []appsCategory = CommonUtil.getPluginAppsCategory(this);
		if (appsCategory.length < 11)
			return;
		
	    for (int n = 1; n < appsCategory.length; n++){
	    	if (appsCategory[n] == null){
	    		Map<String, Object> map = new HashMap<String, Object>();
		   		map.put("appname",
		   				new StringBuilder()
			    			.append(getString(R.string.plugin_app_name))
							.append(" ").append(n)
							.toString());
		   		map.put("appid", String.format("com.quasavo.excelsms.sendplugin%d", n));
		    	myData.add(map);
	    	}
	   	}
		SimpleAdapter adapter = new SimpleAdapter(
			this, myData, R.layout.pluginitem,
			new String[] {"appname"},
			new int[] {R.id.appname});
	   	listView.setAdapter(adapter);
		bDialog.setView(listView);
	   	bDialog.setTitle(getString(R.string.title_download_group_sms_plugin));
	   	bDialog.setNegativeButton(R.string.cancel,
	   			new DialogInterface.OnClickListener() {
			        public void onClick( DialogInterface arg0, int arg1 ) {}
			    }
			);
	   	// The dialog cannot be cancelled by Back or by touching outside it; only the Cancel button
	   	// or a row tap closes it.
	   	final Dialog aDialog = bDialog.create();
	   	aDialog.setCancelable(false);
		aDialog.setCanceledOnTouchOutside(false);
		   	
	   	listView.setOnItemClickListener(new OnItemClickListener() {
	   		public void onItemClick(AdapterView<?> parent,
	   								View view,
	   								int position, long id) {
	   			// The position indexes myData directly because rows were added in list order with
	   			// no header row.
	   			HashMap<String, Object> item = (HashMap<String, Object>)
	   					myData.get(position);
	   			String appid = (String)item.get("appid");
	   			Intent intent = new Intent(Intent.ACTION_VIEW);
	   			intent.setData(Uri.parse(String.format("market://details?id=%s", appid)));
	   			AppPreferencesActivity.this.startActivity(intent);
	   			aDialog.dismiss();
	   		}
	   	});
		aDialog.show();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and unregistered in onStop, so the pair stays balanced and the receiver
		// runs only while the activity is visible.
		registerReceiver(packageBroadcastReceiver, packageFilter);	
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(packageBroadcastReceiver);
	}

	@Override
	protected void onResume(){
		super.onResume();
		
		// Paired with the unregister call in onPause, so summaries refresh only while this screen
		// is in the foreground.
		getPreferenceScreen().getSharedPreferences().
			registerOnSharedPreferenceChangeListener(this);
		
		Preference pref = findPreference(
				"pref_key_google_voice_accounts");
		String []gvaccounts = AppSharedPrefs.getGoogleVoiceAccounts(this);
		// A null or empty account array shows the default detail text; otherwise the summary shows
		// how many accounts are chosen.
		if (gvaccounts == null || gvaccounts.length == 0){
			pref.setSummary(getString(R.string.pref_detail_google_voice_accounts));
		}
		else{
			pref.setSummary(String.format(
					getString(R.string.chosen_n_googlevoice_account),
					gvaccounts.length));
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause(){
		super.onPause();
		
		getPreferenceScreen().getSharedPreferences().
			unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@SuppressWarnings("deprecation")
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	           String key) {
		// Keys whose preference was removed from the screen, such as the check count on non-rooted
		// devices, yield null here and fall through both instanceof tests without effect.
		Preference pref = findPreference(key);
		if (pref instanceof EditTextPreference){
			EditTextPreference etPref= (EditTextPreference) pref;
			// compareToIgnoreCase returning 0 means the key equals the name regardless of case.
			if (key.compareToIgnoreCase(
						"pref_key_sms_check_max_count")==0){
				int limit;
				// Non-numeric, empty or non-positive input returns early, so the system setting
				// and the summary keep their old values even though the typed text is already
				// stored.
				try{
					limit = Integer.parseInt(etPref.getText());
					if (limit <= 0)
						return;
				}
				catch (Exception e) {
					return;
				}
				// On rooted devices a successful write is read back from system settings for the
				// summary and mirrored into AppSharedPrefs, and a toast asks for a reboot. A
				// failed write changes nothing and shows no message.
				if (isRooted){
					Boolean result = CommonUtil.setSettings(this, "sms_outgoing_check_max_count", 
						String.format("%d", limit));
					if (result){
						String limitStr = CommonUtil.getSettings(this,
								"sms_outgoing_check_max_count");
						pref.setSummary(limitStr);
						AppSharedPrefs.setSMSCheckMaxCount(this, limit);
						
						Toast error = Toast.makeText(this,
			        		R.string.phone_need_reboot,
			        		Toast.LENGTH_SHORT);
						error.show();
					}
				}
				else{
					Toast error = Toast.makeText(this,
			        		R.string.phone_not_rooted,
			        		Toast.LENGTH_SHORT);
					error.show();
				}
			}
			else if (key.compareToIgnoreCase(
					"pref_key_sms_send_foreground_max_count")==0){
				etPref.setSummary(String.format(
						getString(R.string.send_foreground_max_count_summary),
						AppSharedPrefs.getSMSSendForegroundMaxCount(this)));
			}
			else if (key.compareToIgnoreCase(
					"pref_key_sms_transmission_speed")==0){
				etPref.setSummary(String.format(
					getString(R.string.seconds_per_message),
					AppSharedPrefs.getSMSTransmissionSpeed(this)));
			}
			else{
				// Any other text preference, such as the mobile column title, shows its raw text
				// as the summary.
				pref.setSummary(etPref.getText());
			}
		}
		else if (pref instanceof ListPreference){
			ListPreference listPref = (ListPreference)pref;
			listPref.setSummary(listPref.getEntry());
		}
	}

	/**
	 * Compares the current time, and then the first install time of one named package, against
	 * fixed windows. Both are formatted as "yyyy-MM-dd HH:mm" strings, whose zero-padded fields
	 * sort lexically in time order, so string compareTo acts as a date comparison with inclusive
	 * ends.
	 */
	@SuppressLint("NewApi")
	private boolean allowPromoCode(){
		String startDate = "2013-07-01 00:00";
		String endDate = "2013-07-30 00:00";
		Date nowDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String stringDate = sdf.format(nowDate);
		if (stringDate.compareTo(startDate) < 0)
			return false;
		if (stringDate.compareTo(endDate) > 0)
			return false;

		//check install date
		startDate = "2013-07-14 00:00";
		endDate = "2013-07-17 00:00";

		PackageManager pm = this.getPackageManager();
		// firstInstallTime exists from API level 9. Below that the install-date check is skipped
		// and only the first window applies, while a lookup failure such as the package not being
		// installed returns false.
		if (Build.VERSION.SDK_INT >= 9) {
			try {
				PackageInfo packageInfo = pm.getPackageInfo(
						"com.quasavo.excelsms.excelsmsite", 0);
				long installed = packageInfo.firstInstallTime;
				java.util.Date installedDate = new Date(installed);
				stringDate = sdf.format(installedDate);
				if (stringDate.compareTo(startDate) < 0)
					return false;
				if (stringDate.compareTo(endDate) > 0)
					return false;
			}
			catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Builds rows with action codes: 1 for a promo code, added only when allowPromoCode passes and
	 * the app version string matches exactly; 2 for entering a license key; 3 for the purchase
	 * page. A row tap dispatches on its code and then cancels the dialog.
	 */
	public void selectUpgradeToProOptions(){
		@SuppressLint("NewApi")
		android.app.AlertDialog.Builder bDialog =
				new android.app.AlertDialog.Builder(
					new ContextThemeWrapper(this,
							android.R.style.Theme_DeviceDefault));
		
		final ListView listView = new ListView (this);		
		final List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
		if (allowPromoCode() && MainActivity.appVersion.compareTo("2.6.1.2") ==0 ){
			Map<String, Object> map = new HashMap<String, Object>();
	   		map.put("title", getString(R.string.title_promo_code));
	   		map.put("action", 1);
	    	myData.add(map);
		}
		Map<String, Object> map = new HashMap<String, Object>();
   		map.put("title", getString(R.string.title_licensekey));
   		map.put("action", 2);
    	myData.add(map);
    	Map<String, Object> map1 = new HashMap<String, Object>();
   		map1.put("title", getString(R.string.purchase_pro));
   		map1.put("action", 3);
    	myData.add(map1);
		
	   	bDialog.setView(listView);
	   	bDialog.setTitle(getString(R.string.purchase_pro));	   	

	   	final Dialog aDialog = bDialog.create();
		SimpleAdapter adapter = new SimpleAdapter(
			this, myData, R.layout.single_listitem,
			new String[] {"title"},
			new int[] {R.id.title});
	   	listView.setAdapter(adapter);
	   	
	   	listView.setOnItemClickListener(new OnItemClickListener() {
	   		public void onItemClick(AdapterView<?> myAdapter,
                    View view,
                    int position,
                    long id) {
				// getItemAtPosition returns the row map stored in the adapter. The action was
				// boxed to an Integer by put and is unboxed here.
				HashMap<String, Object> item = (HashMap<String, Object>)
						listView.getItemAtPosition(position);
				int action = (Integer)item.get("action");
				if (action == 1 ){
					enterCode(1);
				}
				else if (action == 2 ){
					enterCode(2);
				}
				else if (action == 3){
		   			Intent intent = new Intent(Intent.ACTION_VIEW);
		   			String appid = "com.quasavo.excelsms.excelsmsfull";
		   			intent.setData(
		   					Uri.parse(String.format("market://details?id=%s", appid)));
		   			startActivity(intent);
				}
   				aDialog.cancel();
   		     }
	    });		
	   	aDialog.show();   	
	}
	
	/**
	 * codeType 1 inflates the promo-code layout; any other value inflates the license-key layout
	 * and shows the device id read from TelephonyManager above the input field.
	 */
	public void enterCode(final int codeType){
		android.app.AlertDialog.Builder bDialog =
				new android.app.AlertDialog.Builder(
					new ContextThemeWrapper(this,
							android.R.style.Theme_DeviceDefault));

		View view;
    	LayoutInflater factory = LayoutInflater.from(this);
    	if (codeType == 1){
    		view = factory.inflate(R.layout.dialog_inputpromocode, null);    		
    	}
    	else{
	    	TelephonyManager tm = (TelephonyManager)
	    			this.getSystemService(Context.TELEPHONY_SERVICE);
			String imeiId = tm.getDeviceId();
	    	view = factory.inflate(R.layout.dialog_inputlicensekey, null);
			TextView textView = (TextView)view.findViewById(R.id.TextIMEI);
			textView.setText("IMEI: " + imeiId);
    	}
		final EditText editCode = (EditText) view.findViewById(R.id.CodeValue);
		// A positive button must be set so that getButton can find it once the dialog is shown;
		// this listener itself does nothing.
		OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface arg0, int arg1) {}
	    };
	    OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
	        public void onClick( DialogInterface arg0, int arg1 ) {
	        
	        }
	    };
	    bDialog.setView(view);
	    bDialog.setNegativeButton(getString(R.string.cancel), cancelButtonListener);
	    bDialog.setPositiveButton(getString(R.string.ok), okButtonListener);
	    if (codeType == 1){
	    	bDialog.setTitle(getString(R.string.title_promo_code));
	    }
	    else{
	    	bDialog.setTitle(getString(R.string.title_licensekey));
	    }
	    final AlertDialog aDialog = bDialog.create();
	    // The button is only available from getButton after the dialog has been shown, so the real
	    // handler is attached in onShow.
	    aDialog.setOnShowListener(new DialogInterface.OnShowListener() {

		    @Override
		    public void onShow(DialogInterface dialog) {
		    	InputMethodManager imm = (InputMethodManager)
		    			getSystemService(Context.INPUT_METHOD_SERVICE);
				// Asks for the soft keyboard on the code field as soon as the dialog appears.
				imm.showSoftInput(editCode, InputMethodManager.SHOW_IMPLICIT);

    			// Replaces the default positive button handler so the dialog stays open on an invalid code
    			View.OnClickListener okButtonClickListener = new View.OnClickListener() {
    		          @Override
    		          public void onClick(View view) {
        	    		String codeValue = editCode.getText().toString().trim();
        	    		if (codeType == 1){
	        	    		// On a case-insensitive match with the fixed word, the handler derives
	        	    		// a key from the device id, stores it, sets the static upgrade flags,
	        	    		// and retitles the upgrade preference. It also gives that preference a
	        	    		// handler that does nothing, so it no longer opens the options. It
	        	    		// then dismisses the dialog and offers to send the key by email.
	        	    		if (codeValue.compareToIgnoreCase("appoftheday") == 0){
	        		    		// The native library must be loaded before XlsFuncJNI's methods
	        		    		// are called; later loads of the same library name are ignored.
	        		    		System.loadLibrary("javaXlsFunc");
	        					final XlsFuncJNI xlsFunc = new XlsFuncJNI();
	        					
	        			    	TelephonyManager tm = (TelephonyManager)
	        			    			getSystemService(Context.TELEPHONY_SERVICE);
	        					String imeiId = tm.getDeviceId();
	        					// The input is the device id followed by a fixed suffix. The
	        					// result is read by a second call, so desEncrypt must run before
	        					// getDesResult.
	        					xlsFunc.desEncrypt(String.format("%s excelsmslite 2.5.1", imeiId));
	        					String desResult = xlsFunc.getDesResult();
	        					AppSharedPrefs.setLicenseKey(AppPreferencesActivity.this, imeiId, desResult);
	        					CommonUtil.licenseKey = desResult;
	        					CommonUtil.upgradedToPro = true;
	        					mUpgradeToProPref.setTitle(getString(R.string.title_licensekey));
	        					mUpgradeToProPref.setSummary(CommonUtil.licenseKey);
	        					mUpgradeToProPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {				
	        		    		public boolean onPreferenceClick(Preference preference) {
	        		    			return true;
	        		    			}
	        		    		});
	        					aDialog.dismiss();
	        					
	        					String message = String.format(getString(R.string.send_licensekey_email_body),
	        							desResult);
	        			        Toast error = Toast.makeText(AppPreferencesActivity.this,
	        			        		message,
	        			        		Toast.LENGTH_LONG);
	        			        error.show();
	        			        
	        					Intent intent = new Intent(Intent.ACTION_SEND);
	        					intent.addCategory(Intent.CATEGORY_DEFAULT);
	        					String type = android.webkit.MimeTypeMap.getSingleton().
	        							getMimeTypeFromExtension("txt");
	        				    intent.setType(type);
	        				    intent.putExtra(Intent.EXTRA_SUBJECT,
	        				    		getString(R.string.send_licensekey_email_subject));
	        				    String appName = "ExcelSMS Lite"; 
	        				    // The email body holds the toast text, then the device id, app
	        				    // name, version, device model and OS release.
	        				    message = new StringBuilder()
	        					    	.append(message).append("\n\n\n")
	        					    	.append("IMEI:").append(imeiId).append("\n")
	        					    	.append(appName).append(" V")
	        					    	.append(MainActivity.appVersion)
	        					    	.append("\n") 
	        					    	.append(Build.MODEL).append(" ")
	        					    	.append(Build.VERSION.RELEASE).toString();		
	        				    intent.putExtra(Intent.EXTRA_TEXT, message);
	        				    startActivity(intent);
	        				}
	        				else{
	        			        // A wrong promo code only shows a toast, and the dialog stays open
	        			        // for another try.
	        			        Toast error = Toast.makeText(AppPreferencesActivity.this,
	        			        		getString(R.string.invalid_promocode),
	        			        		Toast.LENGTH_SHORT);
	        			        error.show();
	        				}
        	    		}
        	    		else{
        		    		// The expected key is derived from the device id in the same way as on
        		    		// the promo path. A case-insensitive match stores the key and updates
        		    		// the preference without sending an email; a mismatch shows a toast
        		    		// and keeps the dialog open.
        		    		System.loadLibrary("javaXlsFunc");
        					final XlsFuncJNI xlsFunc = new XlsFuncJNI();
        					
        			    	TelephonyManager tm = (TelephonyManager)
        			    			getSystemService(Context.TELEPHONY_SERVICE);
        					String imeiId = tm.getDeviceId();
        					xlsFunc.desEncrypt(String.format("%s excelsmslite 2.5.1", imeiId));
        					String desResult = xlsFunc.getDesResult();
	            			if (codeValue.compareToIgnoreCase(desResult) == 0){
	            				AppSharedPrefs.setLicenseKey(AppPreferencesActivity.this, imeiId, desResult);
	            				CommonUtil.licenseKey = desResult;
	            				CommonUtil.upgradedToPro = true;
	     					
	            				mUpgradeToProPref.setTitle(getString(R.string.title_licensekey));
	            				mUpgradeToProPref.setSummary(CommonUtil.licenseKey);
	            				mUpgradeToProPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {				
	            		    		public boolean onPreferenceClick(Preference preference) {
	            		    			return true;
	            		    			}
	            		    		});
	     		            	aDialog.dismiss();     					
	            			}
	            			else{
	            		        Toast error = Toast.makeText(AppPreferencesActivity.this,
	            		        		getString(R.string.invalid_licensekey),
	            		        		Toast.LENGTH_SHORT);
	            		        error.show();
	            			}
        	    		}
    		          }
    		      };        		        
    		      // Setting the button's own View listener replaces the dialog's default click
    		      // handling, which would otherwise dismiss it on every press.
    		      Button b = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    		      b.setOnClickListener(okButtonClickListener);
		      }
		    });
	    aDialog.show();
	}

	/**
	 * Shows the readable, non-hidden subdirectories of the given folder, sorted by name without
	 * regard to case. A ".." row comes first unless the folder is a storage root. Tapping ".." or
	 * a directory dismisses the dialog and reopens it for that folder, and Choose stores the
	 * folder currently shown. If listFiles returns null, no dialog appears.
	 */
	public void selectFolder(final File directoryFile){		
		android.app.AlertDialog.Builder bDialog =
				new android.app.AlertDialog.Builder(
					new ContextThemeWrapper(this,
							android.R.style.Theme_DeviceDefault));
		
		ListView listView = new ListView (this);		
		final List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();

		final File[] files = directoryFile.listFiles(folderFileFilter);
	    if (files == null)
	    	return;
	   	Arrays.sort(files, new Comparator< File >(){
	   		@Override
	   		public int compare(File f1, File f2) {
	   			return f1.getName().compareToIgnoreCase(f2.getName());
	   		}
	   	});
	   	// The ".." row shifts every later row down by one, and the click handler undoes that shift
	   	// before indexing files.
	   	if (!CommonUtil.isStorageRootPath(directoryFile.getAbsolutePath())){
	   		Map<String, Object> map = new HashMap<String, Object>();
	   		map.put("title", "..");
	   		map.put("detail", "");
	   		map.put("size", "");
	   		// The "checked" value binds to the row's checkbox, while size stays blank for folders.
	   		map.put("checked", false);
	    	myData.add(map);	   		
	   	}
    	Date lastModified; 
	   	for (File file: files) {
	   		Map<String, Object> map = new HashMap<String, Object>();
	    	lastModified = new Date(file.lastModified()); 
	    	map.put("title", String.format("%s", file.getName()));
	    	map.put("detail", lastModified.toLocaleString());
	    	map.put("size", "");
	    	map.put("checked", false);
	    	myData.add(map);
	   	}
		final SimpleAdapter adapter = new SimpleAdapter(
			this, myData, R.layout.fileitem,
			new String[] {"title", "detail", "checked", "size"},
			new int[] {R.id.filename, R.id.filemodified, R.id.filecheckbox, R.id.filesize});
	   	listView.setAdapter(adapter);
		bDialog.setView(listView);
	   	bDialog.setTitle(directoryFile.getAbsolutePath());
	   	bDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	   		public void onClick( DialogInterface arg0, int arg1 ) {}
	   	});
	   	// Choose stores the directory this dialog was opened for, not any tapped row, and
	   	// refreshes the export-folder summary.
	   	bDialog.setPositiveButton(R.string.choose_folder, new DialogInterface.OnClickListener() {
	   		public void onClick( DialogInterface arg0, int arg1 ) {
	   			AppSharedPrefs.setDefaultExportFolder(AppPreferencesActivity.this,
	   					directoryFile.getAbsolutePath());
	   			Preference pref = findPreference("pref_key_default_export_folder");
	   			pref.setSummary(AppSharedPrefs.getDefaultExportFolder(AppPreferencesActivity.this));
	   		}	   		
	   	});
	   	final Dialog aDialog = bDialog.create();
	   	aDialog.setCancelable(false);
		aDialog.setCanceledOnTouchOutside(false);
	   	
	   	listView.setOnItemClickListener(new OnItemClickListener() {
	   		public void onItemClick(AdapterView<?> parent,
	   								View view,
	   								int position, long id) {
	   			HashMap item;
	   			// Every check is cleared first, so at most one row is checked after the tap.
	   			for (int n = 0; n < myData.size();n++){
	   				item = (HashMap<String, Object>) myData.get(n);
	   				item.put("checked", false);	
	   			}
	   			item = (HashMap<String, Object>)myData.get(position);	   			
	   			// Only the synthetic row can be titled "..", because the filter rejects all names
	   			// starting with a dot.
	   			if (position == 0 && item.get("title").equals("..")){
	   				File parentFile = directoryFile.getParentFile();
	   				aDialog.dismiss();
	   				selectFolder(parentFile);
	   			}
	   			else{
	   				// skip the ".." entry when mapping back to the files array
	   				if (!CommonUtil.isStorageRootPath(
	   						directoryFile.getAbsolutePath()))
	   					position--;
	   		    	// After the adjustment, position indexes files directly. A directory is opened
	   		    	// in a new dialog; anything else is only marked checked, and the adapter is
	   		    	// told to redraw.
	   		    	if (files != null &&
	   		    				files[position].isDirectory()){
	   		    		File parentFile = files[position];
	   		    		aDialog.dismiss();	   		    		
	   		    		selectFolder(parentFile);
	   		    	}
	   		    	else{
	   		    		item.put("checked", true);
	   	   				adapter.notifyDataSetChanged();
	   		    	}
	   			}
	   		}
	   	});		
		aDialog.show();
	}
	
	/**
	 * Rejects names starting with "." or "LOST" and accepts only readable directories. The path is
	 * built without doubling the slash at the root, so "/" plus "sdcard" gives "/sdcard", not
	 * "//sdcard".
	 */
	FilenameFilter folderFileFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			if (name.startsWith(".") || 
					name.startsWith("LOST"))
				return false;
			File currentFile; 
			if (dir.getAbsolutePath().equals("/"))
				currentFile =
					new File(dir.getAbsolutePath() + name);
			else
				currentFile =
					new File(dir.getAbsolutePath() + "/" + name);
			if (currentFile.isDirectory() &&
					currentFile.canRead())
				return true;
			return false;
		}		
	};
	
	/**
	 * On any matching package change, recounts the plugins and rereads the limit, then rewrites
	 * the plugin summary with the same (count + 1) times limit figure used in onCreate. Because it
	 * updates mPluginsCount, it also changes what the plugin click handler does next.
	 */
	class PackageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			mPluginsCount = CommonUtil.getSendPluginsCount(
					AppPreferencesActivity.this);
			final int limit = CommonUtil.getSMSOutgoingCheckMaxCount(
					AppPreferencesActivity.this);
			Preference pref = findPreference(
			"pref_key_download_group_sms_plugin");
			pref.setSummary(String.format(
					getString(R.string.installed_plugin_message), mPluginsCount,
					(mPluginsCount + 1) * limit));
		}    
	}
}
