/*
 * Robolectric tests of the settings tab. Before each test the app is launched and switched to its
 * "settings" tab. tap fires a preference's click listener, runs pending work and returns the
 * activity it started, if any. open builds that activity, and ok presses the positive button of
 * the latest dialog. Robolectric does not run started activities by itself, so the template test
 * builds each screen from its intent and hands results back with receiveResult.
 */
package com.quasavo.excelsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.TextView;

import com.quasavo.excelsms.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	AppPreferencesActivity settings;

	@Before
	public void setUp() {
		settings = Screens.tab(Screens.launch(), "settings");
	}

	/** Taps a preference; what it starts, if anything. */
	Intent tap(String key) {
		Preference pref = settings.findPreference(key);
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		Phone.idle();
		// getNextStartedActivity takes the intent off Robolectric's queue; it gives null when the
		// tap started nothing.
		return shadowOf(settings).getNextStartedActivity();
	}

	<T extends Activity> T open(String key, Class<T> screen) {
		return Robolectric.buildActivity(screen, tap(key)).setup().get();
	}

	static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
	}

	@Test
	public void aChangedPreferenceIsSavedAndSummarised() {
		EditTextPreference speed = (EditTextPreference) settings.findPreference("pref_key_sms_transmission_speed");
		speed.setText("1.5");
		Phone.idle();
		// A delta of 0 is exact, which holds here because 1.5 has an exact binary representation.
		assertEquals(1.5, AppSharedPrefs.getSMSTransmissionSpeed(Phone.app()), 0);
		assertEquals("1.5 seconds per SMS", speed.getSummary().toString());
		ListPreference choice = (ListPreference) settings.findPreference("pref_key_recipient_choice");
		choice.setValue("amobile");
		Phone.idle();
		assertEquals("amobile", AppSharedPrefs.getRecipientChoice(Phone.app()));
		assertEquals("Mobile numbers only", choice.getSummary().toString());
		assertNull("no root here", settings.findPreference("pref_key_sms_check_max_count"));
	}

	@Test
	public void theFolderChooserStoresTheChosenFolder() {
		File reports = new File(Screens.exportFolder(), "reports");
		// mkdirs returns false if the folder already exists, so this relies on a fresh export
		// folder for each test.
		assertTrue(reports.mkdirs());
		tap("pref_key_default_export_folder");
		// The chooser lists subfolders of the export folder; picking one and pressing OK stores
		// its absolute path and shows it as the summary.
		Screens.tapRow(Screens.dialogList(), "reports");
		ok();
		assertEquals(reports.getAbsolutePath(), AppSharedPrefs.getDefaultExportFolder(Phone.app()));
		assertEquals(reports.getAbsolutePath(), settings.findPreference("pref_key_default_export_folder").getSummary());
	}

	@Test
	public void theFilesListShowsTheExportFolder() {
		Screens.writeSheet("list.xls", ImportSMSActivityTest.ONE_FAILS);
		FilesListActivity files = open("pref_key_view_files", FilesListActivity.class);
		assertTrue(Screens.shows(files.getListView(), "list.xls"));
	}

	@Test
	public void templatesAreGroupedEditedAndInsertedIntoAMessage() {
		SMSTemplateGroupListActivity groups = open("pref_key_manage_smstemplate", SMSTemplateGroupListActivity.class);
		groups.onOptionsItemSelected(new RoboMenuItem(1));
		Phone.idle();
		((EditText) Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class)).setText("Greetings");
		ok();
		Screens.tapRow(groups.getListView(), "Greetings");
		Intent openGroup = shadowOf(groups).getNextStartedActivityForResult().intent;
		SMSTemplateListActivity templates = Robolectric.buildActivity(SMSTemplateListActivity.class, openGroup).setup().get();
		templates.onOptionsItemSelected(new RoboMenuItem(R.id.action_template_list_add));
		Intent add = shadowOf(templates).getNextStartedActivityForResult().intent;
		SMSTemplateEditActivity editor = Robolectric.buildActivity(SMSTemplateEditActivity.class, add).setup().get();
		((EditText) editor.findViewById(R.id.EditTextBody)).setText("Happy new year");
		editor.findViewById(R.id.ButtonDone).performClick();
		// The editor's result is delivered by hand with its result code and no data, so the
		// template list reloads.
		shadowOf(templates).receiveResult(add, shadowOf(editor).getResultCode(), null);
		assertTrue(Screens.shows(templates.getListView(), "Happy new year"));
		templates.onBackPressed();
		shadowOf(groups).receiveResult(openGroup, Activity.RESULT_OK, null);
		// This checks only that some text in the groups list contains "1", after the list was told
		// its child screen returned OK.
		assertTrue(Screens.shows(groups.getListView(), "1"));

		Intent write = new Intent(Phone.app(), EditMessageActivity.class);
		EditMessageActivity message = Robolectric.buildActivity(EditMessageActivity.class, write).setup().get();
		((EditText) message.findViewById(R.id.EditMessageBody)).setText("Dear all, ");
		((EditText) message.findViewById(R.id.EditMessageBody)).setSelection(10);
		message.findViewById(R.id.ButtonTemplate).performClick();
		Intent chooseGroup = shadowOf(message).getNextStartedActivityForResult().intent;
		SMSTemplateGroupChooseActivity chooser = Robolectric.buildActivity(SMSTemplateGroupChooseActivity.class, chooseGroup).setup().get();
		Screens.tapRow(chooser.getListView(), "Greetings");
		Intent chooseTemplate = shadowOf(chooser).getNextStartedActivityForResult().intent;
		SMSTemplateChooseActivity picker = Robolectric.buildActivity(SMSTemplateChooseActivity.class, chooseTemplate).setup().get();
		Screens.tapRow(picker.getListView(), "Happy new year");
		// Results travel back one screen at a time: picker to chooser, then chooser to the message
		// editor, each with its own code and intent.
		shadowOf(chooser).receiveResult(chooseTemplate, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		shadowOf(message).receiveResult(chooseGroup, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals("Dear all, Happy new year", ((EditText) message.findViewById(R.id.EditMessageBody)).getText().toString());

		// A long click on position 1 with id 1 opens the group's menu, which offers delete.
		groups.getListView().getOnItemLongClickListener().onItemLongClick(groups.getListView(), null, 1, 1);
		Screens.tapRow(Screens.dialogList(), groups.getString(R.string.delete));
		assertFalse(Screens.shows(groups.getListView(), "Greetings"));
		// After the group is deleted, the store still holds exactly one template.
		assertEquals(1, ExcelSMSDBHelper.Shared(Phone.app()).fetchAllTemplates().size());
	}

	@Test
	public void aWrongLicenceKeyIsRefusedAndTheAppStaysLite() {
		tap("pref_key_upgrade_to_pro");
		// The upgrade menu has no promo code entry.
		assertFalse(Screens.shows(Screens.dialogList(), settings.getString(R.string.title_promo_code)));
		Screens.tapRow(Screens.dialogList(), settings.getString(R.string.title_licensekey));
		Phone.idle();
		AlertDialog key = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("IMEI: 356938035643809", ((TextView) key.findViewById(R.id.TextIMEI)).getText().toString());
		((EditText) key.findViewById(R.id.CodeValue)).setText("0123456789ABCDEF");
		key.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(settings.getString(R.string.invalid_licensekey), ShadowToast.getTextOfLatestToast());
		assertFalse(CommonUtil.upgradedToPro);
		assertEquals("", AppSharedPrefs.getLicenseKey(Phone.app()));

		tap("pref_key_upgrade_to_pro");
		// Choosing purchase opens the store page of the full app.
		Screens.tapRow(Screens.dialogList(), settings.getString(R.string.purchase_pro));
		assertEquals("market://details?id=com.quasavo.excelsms.excelsmsfull",
				shadowOf(settings).getNextStartedActivity().getDataString());
	}

	@Test
	public void supportMailCarriesTheVersionAndHelpExplainsTheCodes() {
		Intent mail = tap("pref_key_app_email");
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mail text must hold the version line followed directly by the device model.
		assertTrue(text, text.contains("ExcelSMS V2.6.1.2\n" + Build.MODEL));
		HelpSendResultActivity help = open("pref_key_help_send_result_code", HelpSendResultActivity.class);
		// The help screen must show the text for result code 58.
		assertTrue(Screens.shows(help.getWindow().getDecorView(), "58: the Google Voice account reached its limit"));
	}
}
