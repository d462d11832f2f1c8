/*
 * Robolectric tests of sending a sheet's messages: over the phone's radio, through plugin apps
 * once the carrier's hourly limit is reached, and through Google Voice accounts served by a local
 * GoogleVoiceServer. Each test sets a transmission speed of 0.1, points the app's Google Voice URL
 * at a fresh server, and tearDown stops that server. sendSheet writes the sheet, loads and sends
 * it through ImportSMSActivityTest's helpers, and returns the per-recipient results of the first
 * group message. assertSentThrough then checks each result's account and result code.
 */
package com.quasavo.excelsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.provider.Settings;

import com.quasavo.excelsms.send_message.GVMessageHelper;
import com.quasavo.excelsms.send_message.MessageService;
import com.quasavo.excelsms.send_message.MessageServiceDBHelper;
import com.quasavo.excelsms.stubs.GoogleVoiceServer;
import com.quasavo.excelsms.stubs.Phone;
import com.quasavo.excelsms.stubs.PluginApp;
import com.quasavo.excelsms.stubs.Radio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SendingTest {
	GoogleVoiceServer voice;

	/**
	 * A Message row holding a template, a To row, a header row and three recipients; "{Name}" is
	 * filled from each row, giving "Hi Bob" for the second recipient.
	 */
	static final String[][] THREE = {
			{ "Message", "Hi {Name}" },
			{ "To" },
			{ "Name", "Mobile" },
			{ "Ann", "5551001" },
			{ "Bob", "5551002" },
			{ "Cid", "5551003" },
	};

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		ImportSMSActivityTest.setPref("pref_key_sms_transmission_speed", "0.1");
		voice = new GoogleVoiceServer(1);
		ImportSMSActivityTest.setPref(GVMessageHelper.PREF_GOOGLE_VOICE_URL, voice.url());
	}

	@After
	public void tearDown() {
		voice.stop();
	}

	static void addGoogleAccount(GoogleVoiceServer voice, String name) {
		Account account = new Account(name, "com.google");
		AccountManager manager = AccountManager.get(Phone.app());
		shadowOf(manager).addAccount(account);
		// The same token is given to the phone's AccountManager under "grandcentral" and
		// registered with the server, so the server accepts this account when the app presents its
		// token.
		manager.setAuthToken(account, "grandcentral", "token-" + name);
		voice.addAccount(name, "token-" + name);
	}

	static List<RawContactObject> sendSheet(String[][] rows) throws Exception {
		Screens.writeSheet("send.xls", rows);
		ImportSMSActivity importer = ImportSMSActivityTest.load("send.xls");
		ImportSMSActivityTest.send(importer);
		return ImportSMSActivity.mGroupMessages.get(0).rawContacts;
	}

	/** Each row was sent OK, through the account given for it. */
	static void assertSentThrough(List<RawContactObject> rows, String... accounts) {
		// Only as many rows as accounts are given are checked; any further rows are not asserted.
		for (int i = 0; i < accounts.length; i++) {
			assertEquals(accounts[i], rows.get(i).serviceAccount);
			assertEquals(Activity.RESULT_OK, rows.get(i).resultCode);
		}
	}

	@Test
	public void linksAndUnlinksAGoogleAccountFromSettings() throws Exception {
		addGoogleAccount(voice, "ann@gmail.com");
		AppPreferencesActivity settings = Screens.tab(Screens.launch(), "settings");
		Preference pref = settings.findPreference("pref_key_google_voice_accounts");
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		Intent open = shadowOf(settings).getNextStartedActivity();
		GVAccountsListActivity accounts = Robolectric.buildActivity(GVAccountsListActivity.class, open).setup().get();

		Screens.tapRow(accounts.getListView(), accounts.getString(R.string.add_googlevoice_account));
		Screens.tapRow(Screens.dialogList(), "ann@gmail.com");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Linking completes asynchronously, so the test polls, with a limit of 10000, until the
		// stored account list is no longer null.
		Phone.waitUntil(() -> AppSharedPrefs.getGoogleVoiceAccounts(Phone.app()) != null, 10000);
		assertEquals("ann@gmail.com", AppSharedPrefs.getGoogleVoiceAccounts(Phone.app())[0]);
		// The expected rnrSe is derived from the account name's hash, so it matches only a value
		// fetched for this account.
		assertEquals("se" + Integer.toHexString("ann@gmail.com".hashCode()),
				MessageServiceDBHelper.Shared(Phone.app()).getGoogleVoiceAccount("ann@gmail.com").rnrSe);

		Screens.tapRow(accounts.getListView(), "ann@gmail.com");
		Screens.tapRow(Screens.dialogList(), accounts.getString(R.string.action_unchoose_googlevoice_account));
		// Unlinking the only account leaves the stored list as null, not as an empty array.
		assertEquals(null, AppSharedPrefs.getGoogleVoiceAccounts(Phone.app()));
		assertFalse(Screens.shows(accounts.getListView(), "ann@gmail.com"));
	}

	@Test
	public void aGoogleAccountWithoutVoiceIsNotLinked() throws Exception {
		Account account = new Account("bob@gmail.com", "com.google");
		shadowOf(AccountManager.get(Phone.app())).addAccount(account);
		AccountManager.get(Phone.app()).setAuthToken(account, "grandcentral", "not-known");
		// The token "not-known" was never registered with the server, so link must return false.
		assertFalse(new GVMessageHelper(Phone.app(), "bob@gmail.com", "").link());
	}

	@Test
	public void aPluginCarriesMessagesPastTheCarriersHourlyLimit() throws Exception {
		// A carrier limit of 2 per hour sends Ann and Bob over the radio (account "0") and Cid
		// through the plugin (account "1"). All three messages still reach Radio.sent.
		Settings.Global.putInt(Phone.app().getContentResolver(), "sms_outgoing_check_max_count", 2);
		PluginApp.install(1);
		List<RawContactObject> rows = sendSheet(THREE);
		assertSentThrough(rows, "0", "0", "1");
		assertEquals(3, Radio.sent.size());
	}

	@Test
	public void googleVoiceSendsAndMovesOnAtItsLimit() throws Exception {
		addGoogleAccount(voice, "ann@gmail.com");
		addGoogleAccount(voice, "bob@gmail.com");
		AppSharedPrefs.setGoogleVoiceAccounts(Phone.app(), new String[] { "ann@gmail.com", "bob@gmail.com" });
		Phone.app().getSharedPreferences(AppSharedPrefs.PREFS_NAME, 0).edit()
				.putBoolean("pref_key_enable_google_voice", true).commit();
		List<RawContactObject> rows = sendSheet(THREE);
		// Ann's account takes the first message and Bob's the second, and Cid falls back to the
		// radio. Hence voice.sent's second entry has the form "account: number: text".
		assertSentThrough(rows, "ann@gmail.com", "bob@gmail.com", "0");
		assertEquals("bob@gmail.com: 5551002: Hi Bob", voice.sent.get(1));
		assertEquals("Hi Cid", Radio.sent.get(0).text());
	}

	@Test
	public void theHourlyCountWorksUnderALocaleWithOtherDigits() throws Exception {
		// Under the "fa" locale, formatted numbers use Persian digits, and sending must still pass
		// through the hourly count without error.
		Locale.setDefault(new Locale("fa"));
		assertSentThrough(sendSheet(THREE), "0", "0", "0");
	}

	@Test
	public void aFailedSendKeepsItsCodeAndMessage() throws Exception {
		// An empty Message cell makes the send fail; the row keeps the error code and the
		// exception's text.
		List<RawContactObject> rows = sendSheet(new String[][] { { "Message", "" }, { "To" }, { "Mobile" }, { "5551001" } });
		assertEquals(MessageService.SMS_RESULT_ERROR_SEND_EXCEPTION, rows.get(0).resultCode);
		assertEquals("Invalid message body", rows.get(0).resultMessage);
	}

	@Test
	public void thePluginEntryCountsInstalledPluginsAndListsTheOthers() throws Exception {
		PluginApp.install(1);
		AppPreferencesActivity settings = Screens.tab(Screens.launch(), "settings");
		Preference pref = settings.findPreference("pref_key_download_group_sms_plugin");
		// The summary starts with the count of installed plugins, here 1.
		assertTrue(pref.getSummary().toString(), pref.getSummary().toString().startsWith("1 send plugins installed"));
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals(29, Screens.dialogList().getCount());
		// The trailing newline stops "plugin 1" from also matching the rows of plugins 10 to 19,
		// so only plugin 1's own row would match.
		assertFalse(Screens.shows(Screens.dialogList(), "ExcelSMS send plugin 1\n"));
		Screens.tapRow(Screens.dialogList(), "ExcelSMS send plugin 2");
		// Tapping an uninstalled plugin opens its store page, with a package name that ends in the
		// plugin's number.
		assertEquals("market://details?id=com.quasavo.excelsms.sendplugin2",
				shadowOf(settings).getNextStartedActivity().getDataString());
	}
}
