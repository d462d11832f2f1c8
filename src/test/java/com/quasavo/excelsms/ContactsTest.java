/*
 * Drives the contacts screen of the sender under Robolectric. setUp fills the phone book with
 * three contacts and one group, then opens the "contacts" tab. The tests pick recipients in the
 * SelectRecipientsActivity tabs, write a tagged message, preview it, send it and save the results
 * sheet. The chooser and the editor are started by the sender for a result, so the helpers build
 * those activities from the recorded intent and hand a result back with receiveResult. The
 * selection itself is the static object on SendSMSFromContactsActivity, so it carries over from
 * one chooser session to the next and chosen() reads it directly.
 */
package com.quasavo.excelsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.excelsms.stubs.ContactsStore;
import com.quasavo.excelsms.stubs.Phone;
import com.quasavo.excelsms.stubs.Radio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	SendSMSFromContactsActivity sender;
	/**
	 * Contact ids from addContact. Cid's only phone is "no number". It shows up among the chosen
	 * keys as "nonumber", and every send to it is expected to fail.
	 */
	long ann, bob, cid;

	@Before
	public void setUp() {
		Phone.setUp();
		ImportSMSActivityTest.setPref("pref_key_sms_transmission_speed", "0.1");
		ContactsStore book = Phone.contacts;
		// The fourth argument is true only for Ann. In the favourites tab, choosing or unchoosing
		// all touches only her 5551001.
		ann = book.addContact("Ann", "", "Lee", true);
		// Numbers of type 2 stay listed under the "amobile" recipient choice. Bob's type 1 number
		// 5552001 does not, as mobileOnlyLastNameFirstAndTheLiteCap asserts.
		book.addPhone(ann, "5551001", 2);
		// The nickname and the job title fill {NickOrFirstName} and {JobTitle}, so the preview for
		// Ann reads "Hi Annie, CEO".
		book.addNickname(ann, "Annie");
		book.addOrganization(ann, "Acme", "CEO");
		bob = book.addContact("Bob", "J", "Ray", false);
		book.addPhone(bob, "5552001", 1);
		book.addPhone(bob, "5552002", 2);
		cid = book.addContact("Cid", "", "Moe", false);
		book.addPhone(cid, "no number", 2);
		// Team holds Ann and Cid. Clicking group 0, child 0 therefore selects both of their
		// numbers at once.
		long team = book.addGroup("Team");
		book.addToGroup(ann, team);
		book.addToGroup(cid, team);
		sender = Screens.tab(Screens.launch(), "contacts");
	}

	ActivityController<SelectRecipientsActivity> pickerRun;

	/**
	 * Row 1 of the sender's list starts the chooser for a result. Robolectric only records that
	 * intent, so the activity is built from it here. pickerRun is kept so that closePicker can run
	 * the rest of its lifecycle.
	 */
	SelectRecipientsActivity openPicker() {
		sender.getListView().performItemClick(null, 1, 1);
		Intent open = shadowOf(sender).getNextStartedActivityForResult().intent;
		pickerRun = Robolectric.buildActivity(SelectRecipientsActivity.class, open).setup().windowFocusChanged(true);
		return pickerRun.get();
	}

	/** Back from the chooser, as a user leaves it. */
	void closePicker(SelectRecipientsActivity picker) {
		picker.onBackPressed();
		pickerRun.pause().stop().destroy();
		// No data intent comes back. What the sender shows next is read from the shared selection.
		shadowOf(sender).receiveResult(picker.getIntent(), Activity.RESULT_OK, null);
	}

	static void menu(SelectRecipientsActivity picker, int itemId) {
		// A bare ActionMenuItem carrying only the item id stands in for tapping that menu entry.
		picker.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(picker, 0, itemId, 0, 0, ""));
		Phone.idle();
	}

	static String[] chosen() {
		// The keys are sorted so the assertions do not depend on the order in which recipients
		// were added.
		String[] keys = SendSMSFromContactsActivity.getSelectedRecipientsObject().getKeys();
		Arrays.sort(keys);
		return keys;
	}

	void writeMessage(String text) {
		sender.getListView().performItemClick(null, 2, 2);
		Intent open = shadowOf(sender).getNextStartedActivityForResult().intent;
		EditMessageActivity editor = Robolectric.buildActivity(EditMessageActivity.class, open).setup().get();
		((EditText) editor.findViewById(R.id.EditMessageBody)).setText(text);
		editor.findViewById(R.id.ButtonDone).performClick();
		// The typed text reaches the sender through the editor's Done button, not through this
		// result, which carries no data.
		shadowOf(sender).receiveResult(open, Activity.RESULT_OK, null);
		Phone.idle();
	}

	/** Step 5 under the given name; the text of the sheet that was written last. */
	String save(String name, final String last) throws Exception {
		// Row 5 asks for a file name and writes the sheet. The file that ends up written
		// ("team_result.xls" for "team") is not simply the typed name plus ".xls", so the caller
		// passes it separately as last.
		sender.getListView().performItemClick(null, 5, 5);
		Phone.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.EditFileName)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.waitUntil(() -> (last + " was created").equals(ShadowToast.getTextOfLatestToast()), 10000);
		return ScheduleTest.readSheet(new File(Screens.exportFolder(), last));
	}

	@Test
	public void recipientsComeFromAGroupASearchAndTheFavourites() throws Exception {
		SelectRecipientsActivity picker = openPicker();
		final SelectFromAllGroupsActivity groups = (SelectFromAllGroupsActivity) picker.mLam.getActivity("groups");
		// Waits until the groups tab has set its adapter, because a child view is needed before a
		// click can be made.
		Phone.waitUntil(() -> groups.getExpandableListAdapter() != null, 10000);
		ExpandableListView groupList = groups.getExpandableListView();
		groups.onChildClick(groupList, groups.getExpandableListAdapter().getChildView(0, 0, false, null, groupList), 0, 0, 0);
		assertEquals(Arrays.asList("5551001", "nonumber"), Arrays.asList(chosen()));

		picker.mTabHost.setCurrentTabByTag("contacts");
		SelectFromAllContactsActivity contacts = (SelectFromAllContactsActivity) picker.mLam.getActivity("contacts");
		Phone.idle();
		// Keeps the cursor from before the search so the test can check that submitting "Ray"
		// closes it.
		Cursor all = ((CursorAdapter) contacts.getListAdapter()).getCursor();
		picker.onQueryTextSubmit("Ray");
		Phone.idle();
		assertTrue(all.isClosed());
		// "Ray" matches only Bob, and each of his two numbers takes a row.
		assertEquals(2, contacts.getListView().getCount());
		Screens.tapRow(contacts.getListView(), "5552002");
		// After tapping 5552002, unchoose-all removes only it and leaves 5551001 and nonumber.
		// Choose-all then adds both of Bob's numbers, which gives four keys.
		menu(picker, SelectRecipientsActivity.MENU_ID_UNCHOOSE_ALL);
		assertEquals(Arrays.asList("5551001", "nonumber"), Arrays.asList(chosen()));
		menu(picker, SelectRecipientsActivity.MENU_ID_CHOOSE_ALL);
		assertEquals(Arrays.asList("5551001", "5552001", "5552002", "nonumber"), Arrays.asList(chosen()));

		picker.mTabHost.setCurrentTabByTag("favorites");
		// On the favourites tab, unchoose-all drops only Ann's 5551001 and choose-all restores
		// her.
		menu(picker, SelectRecipientsActivity.MENU_ID_UNCHOOSE_ALL);
		assertEquals(Arrays.asList("5552001", "5552002", "nonumber"), Arrays.asList(chosen()));
		menu(picker, SelectRecipientsActivity.MENU_ID_CHOOSE_ALL);
		assertEquals(4, chosen().length);
		// This is the search cursor. Closing the chooser must close it too.
		Cursor found = ((CursorAdapter) contacts.getListAdapter()).getCursor();
		closePicker(picker);
		assertTrue(found.isClosed());
		Phone.waitUntil(() -> Screens.shows(sender.getListView(), "4 recipient(s) selected"), 10000);

		// A new chooser session starts from the kept four keys. The search "Lee" shows only Ann,
		// so unchoose-all removes just 5551001.
		picker = openPicker();
		picker.mTabHost.setCurrentTabByTag("contacts");
		picker.onQueryTextSubmit("Lee");
		Phone.idle();
		menu(picker, SelectRecipientsActivity.MENU_ID_UNCHOOSE_ALL);
		assertEquals(Arrays.asList("5552001", "5552002", "nonumber"), Arrays.asList(chosen()));
	}

	@Test
	public void aTaggedMessageIsPreviewedSentAndSavedWithResults() throws Exception {
		SelectRecipientsActivity picker = openPicker();
		picker.mTabHost.setCurrentTabByTag("favorites");
		menu(picker, SelectRecipientsActivity.MENU_ID_CHOOSE_ALL);
		// Adds Cid next to the favourite Ann, so the send below gives one success and one failure.
		// The long id is cast to the int this method takes.
		SendSMSFromContactsActivity.getSelectedRecipientsObject().addRecipient((int) cid, "no number");
		closePicker(picker);
		writeMessage("Hi {NickOrFirstName}, {JobTitle}");

		sender.getListView().performItemClick(null, 3, 3);
		Phone.idle();
		String preview = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		// The preview may open on either recipient. Cid has no nickname or job title, so his line
		// is "Hi Cid, ".
		assertTrue(preview, preview.contains("Hi Annie, CEO") || preview.contains("Hi Cid, "));

		sender.getListView().performItemClick(null, 4, 4);
		// Row 4 sends. The wait ends once the header reports both outcomes.
		Phone.waitUntil(() -> Screens.shows(sender.getListView(), "1 sent, 1 failed"), 20000);
		RecipientObject failed = SendSMSFromContactsActivity.getSelectedRecipientsObject().getRecipient("nonumber");
		assertEquals("errorCode is 1", failed.sendResultMessage);

		// Writing the message again must not reset the failure that was recorded on the recipient.
		writeMessage("Hi {NickOrFirstName}, {JobTitle}");
		assertEquals(android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE, failed.sendMessageResultCode);

		String saved = save("team", "team_result.xls");
		// The saved row keeps Ann's name parts, the nickname twice, her company and title, her
		// number, and the status "OK".
		assertTrue(saved, saved.contains("Ann||Lee|Annie|Annie|Acme|CEO|5551001|OK|||0|"));
		assertTrue(saved, saved.contains("|no number|Failed|1|errorCode is 1|0|"));
		assertTrue(Radio.sent.get(0).text().startsWith("Hi "));
	}

	@Test
	public void mobileOnlyLastNameFirstAndTheLiteCap() throws Exception {
		// Restricts the lists to mobile numbers and sorts by last name.
		ImportSMSActivityTest.setPref("pref_key_recipient_choice", "amobile");
		ImportSMSActivityTest.setPref("pref_key_recipients_sortorder", "lastname");
		// Adds 125 contacts, each with one type 2 number. With Ann's, Bob's 5552002 and Cid's,
		// choose-all gives 128 keys.
		for (int i = 0; i < 125; i++) {
			Phone.contacts.addPhone(Phone.contacts.addContact("N" + i, "", "Many", false), String.valueOf(5560000 + i), 2);
		}
		SelectRecipientsActivity picker = openPicker();
		picker.mTabHost.setCurrentTabByTag("contacts");
		SelectFromAllContactsActivity contacts = (SelectFromAllContactsActivity) picker.mLam.getActivity("contacts");
		assertFalse(Screens.shows(contacts.getListView(), "5552001"));
		menu(picker, SelectRecipientsActivity.MENU_ID_CHOOSE_ALL);
		assertEquals(128, chosen().length);
		closePicker(picker);
		writeMessage("Hello");
		// 128 chosen recipients are shown as 120 SMS.
		assertTrue(Screens.shows(sender.getListView(), "120 SMS"));

		String saved = save("many", "many.xls");
		assertTrue(saved, saved.contains("LastName|MiddleName|FirstName|"));
		// readSheet ends every row with a newline, and split drops the trailing empty piece. So
		// 123 is the saved sheet's row count, with the header row starting
		// "LastName|MiddleName|FirstName|".
		assertEquals(123, saved.split("\n").length);
	}
}
