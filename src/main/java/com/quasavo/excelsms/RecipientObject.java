package com.quasavo.excelsms;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

/**
 * A chosen contact's phone number, its names and organisation from the contacts store, and the
 * result of sending to it (sendMessageResultCode 0 is unsent, Activity.RESULT_OK is sent).
 */
public class RecipientObject {
	public int mContactId;
	public String mPhoneNumber;
	public String mFirstName = "";
	public String mMiddleName = "";
	public String mLastName = "";
	public String mNickName = "";
	public String mCompany = "";
	public String mJobTitle = "";
	public int sendMessageResultCode;
	public String sendTimeStamp;
	public String sendResultMessage;
	public String serviceType;
	public String serviceAccount;
	private boolean mInfoLoaded;

	public RecipientObject(int contactId, String phoneNumber) {
		mContactId = contactId;
		mPhoneNumber = phoneNumber;
	}

	/** Loads the names, nickname, company and job title once; absent ones stay "". */
	public synchronized void getRecipientInfo(Context ctx) {
		if (mInfoLoaded) {
			return;
		}
		Cursor cursor = ctx.getContentResolver().query(Data.CONTENT_URI,
				new String[] { Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5 },
				Data.CONTACT_ID + "=?", new String[] { String.valueOf(mContactId) }, null);
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			String mimeType = cursor.getString(0);
			if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
				mFirstName = CommonUtil.emptyIfNull(cursor.getString(2));
				mLastName = CommonUtil.emptyIfNull(cursor.getString(3));
				mMiddleName = CommonUtil.emptyIfNull(cursor.getString(5));
			} else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
				mNickName = CommonUtil.emptyIfNull(cursor.getString(1));
			} else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
				mCompany = CommonUtil.emptyIfNull(cursor.getString(1));
				mJobTitle = CommonUtil.emptyIfNull(cursor.getString(4));
			}
		}
		cursor.close();
		mInfoLoaded = true;
	}

	public static String getFullName(Context ctx, int contactId) {
		Cursor cursor = ctx.getContentResolver().query(Contacts.CONTENT_URI,
				new String[] { Contacts.DISPLAY_NAME }, Contacts._ID + "=?",
				new String[] { String.valueOf(contactId) }, null);
		return firstValue(cursor);
	}

	public static String getNickName(Context ctx, int contactId) {
		return getDataValue(ctx, contactId, Nickname.CONTENT_ITEM_TYPE, Nickname.NAME);
	}

	public static String getJobTitle(Context ctx, int contactId) {
		return getDataValue(ctx, contactId, Organization.CONTENT_ITEM_TYPE, Organization.TITLE);
	}

	private static String getDataValue(Context ctx, int contactId, String mimeType, String column) {
		Cursor cursor = ctx.getContentResolver().query(Data.CONTENT_URI, new String[] { column },
				Data.CONTACT_ID + "=? and " + Data.MIMETYPE + "=?",
				new String[] { String.valueOf(contactId), mimeType }, null);
		return firstValue(cursor);
	}

	private static String firstValue(Cursor cursor) {
		String value = "";
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				value = CommonUtil.emptyIfNull(cursor.getString(0));
			}
			cursor.close();
		}
		return value;
	}

	public static String phoneNumberType2Label(int type, String label) {
		switch (type) {
		case Phone.TYPE_CUSTOM:
			return label;
		case Phone.TYPE_HOME:
			return "Home";
		case Phone.TYPE_MOBILE:
			return "Mobile";
		case Phone.TYPE_WORK:
			return "Work";
		case Phone.TYPE_FAX_WORK:
			return "Work fax";
		case Phone.TYPE_FAX_HOME:
			return "Home fax";
		case Phone.TYPE_PAGER:
			return "Pager";
		case Phone.TYPE_MAIN:
			return "Main";
		default:
			return "Other";
		}
	}
}
