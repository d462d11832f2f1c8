/*
 * Loads .xls sheets into the import screen and checks the parsed result in the static
 * ImportSMSActivity.mGroupMessages. It also checks the header line, previews, edits, sends, saved
 * result sheets and the error toasts. Screens.writeSheet builds each sheet from a table of rows.
 * Marker rows read Define, Message and To, a header row names the columns, and then come the
 * recipient rows. load, setPref and send are shared with ContactsTest and ScheduleTest. load
 * returns once a toast appears or the header shows a non-empty count, so callers that expect a
 * failure read the latest toast.
 */
package com.quasavo.excelsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.excelsms.stubs.Phone;
import com.quasavo.excelsms.stubs.Radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImportSMSActivityTest {

	/**
	 * The Define block sets {Shop} to "Acme Store". The first group covers Ann and Bob, and Bob's
	 * cell holds two numbers on separate lines. The second group's Cid has his own Message cell
	 * instead of the group text.
	 */
	static final String[][] TWO_GROUPS = {
			{ "Define" },
			{ "", "Shop", "Acme Store" },
			{ "Message", "Hello {Name}, from {Shop}" },
			{ "To" },
			{ "Name", "Mobile", "Message" },
			{ "Ann", "5551001", "" },
			{ "Bob", "5551002\n5551003", "" },
			{ "Message", "Group two for {name}" },
			{ "To" },
			{ "Name", "Mobile", "Message" },
			{ "Cid", "5552001", "Own text for {Name}" },
	};

	static ImportSMSActivity load(String name) throws Exception {
		MainActivity main = Screens.launch();
		final ImportSMSActivity importer = Screens.tab(main, "import");
		ListView list = importer.getListView();
		list.performItemClick(null, 1, 1);
		Screens.tapRow(Screens.dialogList(), name);
		// && binds tighter than ||. The wait ends on any toast, or on a header that contains
		// "SMS," and does not start with "0 SMS".
		Phone.waitUntil(() -> ShadowToast.getLatestToast() != null || header(importer).contains("SMS,")
				&& !header(importer).startsWith("0 SMS"), 10000);
		return importer;
	}

	static String header(ImportSMSActivity importer) {
		return ((TextView) importer.getListView().findViewById(R.id.headerNote)).getText().toString();
	}

	static void setPref(String key, String value) {
		// commit() stores the value synchronously, so the next screen or service that reads the
		// preference sees it.
		Phone.app().getSharedPreferences(AppSharedPrefs.PREFS_NAME, 0).edit().putString(key, value).commit();
	}

	/** Step 4, then waits until the send thread has ended. */
	static void send(ImportSMSActivity importer) throws Exception {
		// Clears the record of earlier sends so that the counts below cover this send only.
		Radio.sent.clear();
		importer.getListView().performItemClick(null, 4, 4);
		// Row 4 starts the send thread. The header shows the word "unsent" only once it reports
		// its counts.
		Phone.waitUntil(() -> Screens.shows(importer.getListView(), "unsent"), 20000);
	}

	/**
	 * The fee "C:\\" checks that a backslash reaches the text unchanged. The "no number" row gives
	 * the failing recipient.
	 */
	static final String[][] ONE_FAILS = {
			{ "Message", "Hi {Name}, {Fee (USD)}" },
			{ "To" },
			{ "Name", "Mobile", "Fee (USD)" },
			{ "Ann", "5551001", "C:\\" },
			{ "Bad", "no number", "0" },
	};

	@Test
	public void sendsRecordsEachResultAndTheResultFileResendsOnlyFailures() throws Exception {
		setPref("pref_key_sms_transmission_speed", "0.1");
		Screens.writeSheet("list.xls", ONE_FAILS);
		ImportSMSActivity importer = load("list.xls");
		send(importer);
		RawGroupSMSObject group = ImportSMSActivity.mGroupMessages.get(0);
		// Each contact keeps its own result code: RESULT_OK for Ann and
		// RESULT_ERROR_GENERIC_FAILURE for the bad number.
		assertEquals(Activity.RESULT_OK, group.rawContacts.get(0).resultCode);
		assertEquals(SmsManager.RESULT_ERROR_GENERIC_FAILURE, group.rawContacts.get(1).resultCode);
		assertEquals("Hi Ann, C:\\", Radio.sent.get(0).text());
		assertTrue(Screens.shows(importer.getListView(), "1 sent, 1 failed, 0 unsent"));
		Cursor sentBox = Phone.app().getContentResolver().query(Uri.parse("content://sms/sent"), null, null, null, null);
		// Both messages are in the sent box, including the one that failed.
		assertEquals(2, sentBox.getCount());

		File result = new File(Screens.exportFolder(), "list_result.xls");
		// A directory with the result file's name makes the save fail with "Could not create".
		// Deleting it lets the second save succeed.
		assertTrue(result.mkdir());
		importer.getListView().performItemClick(null, 5, 5);
		Phone.waitUntil(() -> "Could not create list_result.xls".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(result.delete());
		importer.getListView().performItemClick(null, 5, 5);
		Phone.waitUntil(() -> "list_result.xls was created".equals(ShadowToast.getTextOfLatestToast()), 10000);

		assertTrue(result.exists());
		importer.getListView().performItemClick(null, 1, 1);
		Screens.tapRow(Screens.dialogList(), "list_result.xls");
		// Loading a result sheet shows the save-result note in the list.
		assertTrue(Screens.shows(importer.getListView(), importer.getString(R.string.detail_save_result_message)));
		// Only 1 SMS is counted, because the row that already reads OK keeps RESULT_OK. The resend
		// below goes to "no number" alone.
		Phone.waitUntil(() -> header(importer).startsWith("1 SMS"), 10000);
		group = ImportSMSActivity.mGroupMessages.get(0);
		assertTrue(group.columnHeaders.contains("SendResult"));
		assertEquals(Activity.RESULT_OK, group.rawContacts.get(0).resultCode);
		send(importer);
		assertEquals(1, Radio.sent.size());
		assertEquals("no number", Radio.sent.get(0).destination);
	}

	@Test
	public void loadsGroupsDefinesAndEveryNumberOfACell() throws Exception {
		Screens.writeSheet("groups.xls", TWO_GROUPS);
		ImportSMSActivity importer = load("groups.xls");
		// The two Message rows make two groups.
		assertEquals(2, ImportSMSActivity.mGroupMessages.size());
		RawGroupSMSObject first = ImportSMSActivity.mGroupMessages.get(0);
		assertEquals("Acme Store", first.rawDefines.get(0).value);
		assertEquals("Hello {Name}, from {Shop}", first.rawMessage);
		// Bob's two numbers become two recipients. The third recipient is 5551003 and repeats
		// Bob's field values.
		assertEquals(3, first.numberOfRecipients());
		assertEquals("5551003", first.rawContacts.get(2).mobile);
		assertEquals("Bob", first.rawContacts.get(2).fieldValues.get(0));
		// 3 recipients in the first group plus Cid in the second gives 4 SMS.
		assertTrue(header(importer), header(importer).startsWith("4 SMS"));
	}

	static String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void previewFillsEachTagFromDefinesAndColumns() throws Exception {
		Screens.writeSheet("groups.xls", TWO_GROUPS);
		ImportSMSActivity importer = load("groups.xls");
		// Row 3 opens the preview on the first SMS, with the number above the filled text.
		importer.getListView().performItemClick(null, 3, 3);
		Phone.idle();
		assertTrue(dialogMessage(), dialogMessage().contains("5551001\nHello Ann, from Acme Store"));
		AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
		// Three presses of the positive button move from the first of the four SMS to the fourth,
		// Cid's, which uses his own text.
		for (int i = 0; i < 3; i++) {
			preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Phone.idle();
		}
		assertTrue(dialogMessage(), dialogMessage().contains("5552001\nOwn text for Cid"));
	}

	@Test
	public void aSheetOpenedFromAnotherAppIsCopiedAndLoaded() throws Exception {
		File sheet = Screens.writeSheet("list.xls", ONE_FAILS);
		// Moves the ONE_FAILS sheet into the cache directory. A different list.xls is then written
		// in the export folder, so the copy has to take a new name.
		File download = new File(Phone.app().getCacheDir(), "list.xls");
		assertTrue(sheet.renameTo(download));
		Screens.writeSheet("list.xls", TWO_GROUPS);
		Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(download), "application/vnd.ms-excel")
				.setClassName(Phone.app(), MainActivity.class.getName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		// The ACTION_VIEW intent alone leads to the sheet being loaded, with no tap on the import
		// tab.
		Phone.waitUntil(() -> ImportSMSActivity.mGroupMessages != null && !ImportSMSActivity.mGroupMessages.isEmpty(), 10000);
		assertTrue(new File(Screens.exportFolder(), "list(1).xls").exists());
		// The loaded message comes from ONE_FAILS, which shows that the copy was loaded and not
		// the TWO_GROUPS file of the same name.
		assertEquals(ONE_FAILS[0][1], ImportSMSActivity.mGroupMessages.get(0).rawMessage);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof ImportSMSActivity);
	}

	@Test
	public void anEditedMessageIsSavedAsANewSheet() throws Exception {
		Screens.writeSheet("groups.xls", TWO_GROUPS);
		ImportSMSActivity importer = load("groups.xls");
		importer.getListView().performItemClick(null, 2, 2);
		Intent editGroups = shadowOf(importer).getNextStartedActivityForResult().intent;
		ActivityController<EditGroupMessagesActivity> groupsRun = Robolectric.buildActivity(EditGroupMessagesActivity.class, editGroups).setup();
		EditGroupMessagesActivity groups = groupsRun.get();
		// The editor's result intent is handed back as the data, so the new text travels with it.
		groups.onChildClick(groups.getExpandableListView(), null, 1, 0, 0);
		Intent editMessage = shadowOf(groups).getNextStartedActivityForResult().intent;
		EditCustomMessageActivity editor = Robolectric.buildActivity(EditCustomMessageActivity.class, editMessage).setup().get();
		((EditText) editor.findViewById(R.id.EditMessageBody)).setText("Dear {Name} at {Shop}");
		editor.findViewById(R.id.ButtonDone).performClick();
		shadowOf(groups).receiveResult(editMessage, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		groups.onChildClick(groups.getExpandableListView(), null, 2, 0, 0);
		Screens.tapRow(Screens.dialogList(), "Name");
		// The field editor's result is faked by adding "textValue" to the intent that started it.
		Intent editField = shadowOf(groups).getNextStartedActivityForResult().intent.putExtra("textValue", "Anna");
		// The groups activity is recreated before the result arrives, so the new value must still
		// be applied to the first contact's first field afterwards.
		groupsRun.recreate();
		shadowOf(groupsRun.get()).receiveResult(editField, Activity.RESULT_OK, editField);
		assertEquals("Anna", ImportSMSActivity.mGroupMessages.get(0).rawContacts.get(0).fieldValues.get(0));
		shadowOf(importer).receiveResult(editGroups, Activity.RESULT_OK, null);

		// After the edits, returning to the import screen asks whether to save. The positive
		// answer then asks for a file name.
		Phone.waitUntil(() -> ShadowDialog.getLatestDialog().isShowing()
				&& dialogMessage().equals(importer.getString(R.string.groupmessages_save_ornot)), 10000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.EditFileName)).setText("edited");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		Phone.waitUntil(() -> "edited.xls was created".equals(ShadowToast.getTextOfLatestToast()), 10000);

		// The sheet saved as "edited" keeps the new message, the define and all three recipients
		// of the first group.
		load("edited.xls");
		assertEquals("Dear {Name} at {Shop}", ImportSMSActivity.mGroupMessages.get(0).rawMessage);
		assertEquals("Acme Store", ImportSMSActivity.mGroupMessages.get(0).rawDefines.get(0).value);
		assertEquals(3, ImportSMSActivity.mGroupMessages.get(0).numberOfRecipients());
	}

	static String loadFails(String name) throws Exception {
		load(name);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aBadSheetGivesItsError() throws Exception {
		// Each broken sheet is loaded in turn, and its toast must name the file or give the row or
		// cell at fault.
		Screens.writeSheet("empty.xls", new String[0][]);
		assertEquals("The file empty.xls is empty.", loadFails("empty.xls"));
		Files.write(new File(Screens.exportFolder(), "text.xls").toPath(), "Name,Mobile\n".getBytes());
		assertEquals("text.xls is not an Excel 97-2003 (.xls) file.", loadFails("text.xls"));
		Screens.writeSheet("nomobile.xls", new String[][] { { "Message", "Hi" }, { "To" }, { "Name", "Phone" }, { "Ann", "5551001" } });
		assertEquals("No Mobile column found in row 3.", loadFails("nomobile.xls"));
		Screens.writeSheet("gap.xls", new String[][] { { "Message", "Hi" }, { "To" }, {}, { "Ann", "5551001" } });
		assertEquals("No column headers found in row 3.", loadFails("gap.xls"));
		Screens.writeSheet("noto.xls", new String[][] { { "Message", "Hi" }, { "Name", "Mobile" } });
		assertEquals("Cell A2 should contain 'To'.", loadFails("noto.xls"));
	}

	@Test
	public void theLiteBuildLoadsAtMost120Recipients() throws Exception {
		// 3 marker rows and 122 number rows. Loading keeps 120 of the numbers.
		String[][] rows = new String[125][];
		rows[0] = new String[] { "Message", "Hi" };
		rows[1] = new String[] { "To" };
		rows[2] = new String[] { "Mobile" };
		for (int i = 3; i < rows.length; i++) {
			rows[i] = new String[] { String.valueOf(5550000 + i) };
		}
		Screens.writeSheet("many.xls", rows);
		load("many.xls");
		assertEquals(120, ImportSMSActivity.mGroupMessages.get(0).numberOfRecipients());
	}

	@Test
	public void sendingPastTheForegroundLimitIsRefusedAndPastTheHourlyCapSlowed() throws Exception {
		// With a limit of 2 and 4 SMS loaded, row 4 answers with the dialog that points to
		// scheduling, instead of sending.
		setPref("pref_key_sms_send_foreground_max_count", "2");
		Screens.writeSheet("groups.xls", TWO_GROUPS);
		ImportSMSActivity importer = load("groups.xls");
		importer.getListView().performItemClick(null, 4, 4);
		assertEquals(importer.getString(R.string.should_send_via_shedule), dialogMessage());

		setPref("pref_key_sms_send_foreground_max_count", "200");
		// Sets the system's outgoing-SMS limit to 3. With speed "1", row 6 starts the schedule
		// screen with a sendspeed extra of 1200000, and nothing is sent.
		Settings.Global.putInt(Phone.app().getContentResolver(), "sms_outgoing_check_max_count", 3);
		setPref("pref_key_sms_transmission_speed", "1");
		importer.getListView().performItemClick(null, 6, 6);
		assertEquals(1200000, shadowOf(importer).getNextStartedActivity().getIntExtra("sendspeed", 0));
		assertTrue(Radio.sent.isEmpty());
	}

	@Test
	public void aSheetThatAnotherProgramWroteLoads() throws Exception {
		File sheet = new File(Screens.exportFolder(), "other.xls");
		// Writes the sheet with Perl's Spreadsheet::WriteExcel, which must be installed, so the
		// test reads a file this app did not write. The text has non-ASCII characters and the
		// mobile is written as a number.
		Process perl = new ProcessBuilder("perl", "-MSpreadsheet::WriteExcel", "-e",
				"my $w = Spreadsheet::WriteExcel->new($ARGV[0]); my $s = $w->add_worksheet();"
						+ " $s->write(0, 0, 'Message'); $s->write(0, 1, \"Hi {Name}! \\x{e9}\\x{4e2d}\");"
						+ " $s->write(1, 0, 'To'); $s->write(2, 0, 'Name'); $s->write(2, 1, 'Mobile');"
						+ " $s->write(3, 0, 'Zoe'); $s->write(3, 1, 13800138000); $w->close();",
				sheet.getAbsolutePath()).inheritIO().start();
		assertEquals(0, perl.waitFor());
		ImportSMSActivity importer = load("other.xls");
		RawGroupSMSObject group = ImportSMSActivity.mGroupMessages.get(0);
		assertEquals("Hi {Name}! \u00e9\u4e2d", group.rawMessage);
		// The mobile was stored as a number, yet it must load as the plain digit string.
		assertEquals("13800138000", group.rawContacts.get(0).mobile);
		assertTrue(header(importer), header(importer).startsWith("1 SMS"));
	}
}
