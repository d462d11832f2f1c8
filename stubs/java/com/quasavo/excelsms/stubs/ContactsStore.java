/*
 * Keeps contacts in an SQLite database built through SmsStore.memoryDatabase, and only answers
 * queries.
 */
package com.quasavo.excelsms.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the phone's contacts store (authority "com.android.contacts"). It answers the
 * queries of the recipient screens over SQLite, with ContactsContract's column names:
 * contacts (display name, starred), data rows of every kind, data/phones (phone rows with their
 * contact's name), groups and groups_summary (with each group's member and phone counts).
 * Contacts are put on the phone with the add methods.
 */
public class ContactsStore extends ContentProvider {
	static final String PHONE = "vnd.android.cursor.item/phone_v2";
	static final String NAME = "vnd.android.cursor.item/name";
	static final String NICKNAME = "vnd.android.cursor.item/nickname";
	static final String ORGANIZATION = "vnd.android.cursor.item/organization";
	static final String MEMBERSHIP = "vnd.android.cursor.item/group_membership";
	private SQLiteOpenHelper db;

	@Override
	public boolean onCreate() {
		db = SmsStore.memoryDatabase(getContext(),
				"create table contacts (_id integer primary key autoincrement, display_name text,"
						+ " sort_key text, sort_key_alt text, starred integer default 0)",
				"create table data_rows (_id integer primary key autoincrement, contact_id integer,"
						+ " mimetype text, data1 text, data2 text, data3 text, data4 text, data5 text)",
				"create table groups (_id integer primary key autoincrement, title text)",
				"create view data as select d._id as _id, d.contact_id as contact_id,"
						+ " d.contact_id as raw_contact_id, d.mimetype as mimetype, d.data1 as data1, d.data2 as data2,"
						+ " d.data3 as data3, d.data4 as data4, d.data5 as data5, c.display_name as display_name,"
						+ " c.sort_key as sort_key, c.sort_key_alt as sort_key_alt, c.starred as starred"
						+ " from data_rows d join contacts c on d.contact_id = c._id",
				"create view phones as select * from data where mimetype = '" + PHONE + "'",
				"create view groups_summary as select g._id as _id, g.title as title,"
						+ " (select count(*) from data_rows m where m.mimetype = '" + MEMBERSHIP + "' and m.data1 = g._id)"
						+ " as summ_count, (select count(*) from data_rows m where m.mimetype = '" + MEMBERSHIP + "'"
						+ " and m.data1 = g._id and exists (select 1 from data_rows p where p.contact_id = m.contact_id"
						+ " and p.mimetype = '" + PHONE + "')) as summ_phones from groups g");
		return true;
	}

	private static String table(Uri uri) {
		String path = uri.getPath();
		return path.equals("/data/phones") ? "phones" : path.equals("/data") ? "data"
				: path.equals("/contacts") ? "contacts" : path.equals("/groups_summary") ? "groups_summary"
				: path.equals("/groups") ? "groups" : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String table = table(uri);
		if (table == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return db.getReadableDatabase().query(table, projection, selection, args, null, null, sortOrder);
	}

	/** Puts a contact with its first and last name on the phone; its id. */
	public long addContact(String first, String middle, String last, boolean starred) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", (first + " " + last).trim());
		contact.put("sort_key", (first + " " + last).trim());
		contact.put("sort_key_alt", (last + ", " + first).trim());
		contact.put("starred", starred ? 1 : 0);
		long id = db.getWritableDatabase().insert("contacts", null, contact);
		addData(id, NAME, null, first, last, null, middle);
		return id;
	}

	/** A phone number of a type of ContactsContract's Phone (2 is mobile). */
	public void addPhone(long contactId, String number, int type) {
		addData(contactId, PHONE, number, String.valueOf(type), null, null, null);
	}

	public void addNickname(long contactId, String nickname) {
		addData(contactId, NICKNAME, nickname, null, null, null, null);
	}

	public void addOrganization(long contactId, String company, String title) {
		addData(contactId, ORGANIZATION, company, null, null, title, null);
	}

	/** A contact group; its id. */
	public long addGroup(String title) {
		ContentValues group = new ContentValues();
		group.put("title", title);
		return db.getWritableDatabase().insert("groups", null, group);
	}

	public void addToGroup(long contactId, long groupId) {
		addData(contactId, MEMBERSHIP, String.valueOf(groupId), null, null, null, null);
	}

	private void addData(long contactId, String mimeType, String... values) {
		ContentValues row = new ContentValues();
		row.put("contact_id", contactId);
		row.put("mimetype", mimeType);
		for (int i = 0; i < values.length; i++) {
			row.put("data" + (i + 1), values[i]);
		}
		db.getWritableDatabase().insert("data_rows", null, row);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// All writes throw here, unlike the phone's contacts provider, which accepts inserts,
		// updates and deletes; tests fill the store through the add methods instead.
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, whereas the phone's contacts provider returns the MIME type of
		// the URI's rows.
		return null;
	}
}
