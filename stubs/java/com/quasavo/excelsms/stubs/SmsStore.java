package com.quasavo.excelsms.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the phone's SMS store (authority "sms"): content://sms holds every message,
 * content://sms/inbox the received ones (type 1) and content://sms/sent the sent ones (type 2).
 * Dates are in milliseconds.
 */
public class SmsStore extends ContentProvider {
	public static final int TYPE_INBOX = 1;
	public static final int TYPE_SENT = 2;
	private SQLiteOpenHelper db;

	@Override
	public boolean onCreate() {
		db = memoryDatabase(getContext(), "create table sms (_id integer primary key autoincrement,"
				+ " thread_id integer default 0, address text, person text, date integer, type integer,"
				+ " read integer default 0, status integer default -1, body text)");
		return true;
	}

	/** A database in memory, made with the given statements, for a stand-in store. */
	static SQLiteOpenHelper memoryDatabase(Context context, final String... schema) {
		return new SQLiteOpenHelper(context, null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				for (String statement : schema) {
					d.execSQL(statement);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int from, int to) {
			}
		};
	}

	/** The folder's type for content://sms/inbox and content://sms/sent, else 0. */
	private static int folder(Uri uri) {
		String path = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		return "inbox".equals(path) ? TYPE_INBOX : "sent".equals(path) ? TYPE_SENT : 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		int type = folder(uri);
		if (type != 0) {
			selection = "type=" + type + (selection == null ? "" : " and (" + selection + ")");
		}
		return db.getReadableDatabase().query("sms", projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		if (folder(uri) != 0) {
			row.put("type", folder(uri));
		}
		if (!row.containsKey("date")) {
			row.put("date", System.currentTimeMillis());
		}
		long id = db.getWritableDatabase().insert("sms", null, row);
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Update and delete ignore the URI: neither a folder nor a trailing id limits the rows, unlike
	 * the phone's provider.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.getWritableDatabase().update("sms", values, selection, args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.getWritableDatabase().delete("sms", selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android-dir/mms-sms";
	}
}
