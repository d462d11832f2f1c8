package com.quasavo.excelsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.excelsms.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportSMSActivityTest {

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
		Phone.waitUntil(() -> ShadowToast.getLatestToast() != null || header(importer).contains("SMS,")
				&& !header(importer).startsWith("0 SMS"), 10000);
		return importer;
	}

	static String header(ImportSMSActivity importer) {
		return ((TextView) importer.getListView().findViewById(R.id.headerNote)).getText().toString();
	}

	@Test
	public void loadsGroupsDefinesAndEveryNumberOfACell() throws Exception {
		Screens.writeSheet("groups.xls", TWO_GROUPS);
		ImportSMSActivity importer = load("groups.xls");
		assertEquals(2, ImportSMSActivity.mGroupMessages.size());
		RawGroupSMSObject first = ImportSMSActivity.mGroupMessages.get(0);
		assertEquals("Acme Store", first.rawDefines.get(0).value);
		assertEquals("Hello {Name}, from {Shop}", first.rawMessage);
		assertEquals(3, first.numberOfRecipients());
		assertEquals("5551003", first.rawContacts.get(2).mobile);
		assertEquals("Bob", first.rawContacts.get(2).fieldValues.get(0));
		assertTrue(header(importer), header(importer).startsWith("4 SMS"));
	}
}
