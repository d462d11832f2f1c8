package com.quasavo.excelsms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's SMS store. Addresses are stripped of dashes, parentheses and spaces, the
 * form in which ExcelSMSDBHelper.fetchFirstReply compares them.
 */
public class SMSDBHelper {
	private static final Uri SMS_URI = Uri.parse("content://sms");
	private static SMSDBHelper sShared;
	private final Context mContext;

	public static synchronized SMSDBHelper Shared(Context ctx) {
		if (sShared == null || sShared.mContext != ctx.getApplicationContext()) {
			sShared = new SMSDBHelper(ctx.getApplicationContext());
		}
		return sShared;
	}

	private SMSDBHelper(Context ctx) {
		mContext = ctx;
	}

	/** Every message dated at or after startTimeMillis, oldest first. */
	public List<SMSObject> getAllSMSes(long startTimeMillis) {
		ArrayList<SMSObject> smses = new ArrayList<SMSObject>();
		Cursor cursor = mContext.getContentResolver().query(SMS_URI,
				new String[] { "_id", "thread_id", "address", "person", "body", "date", "type", "read" },
				"date >= ?", new String[] { String.valueOf(startTimeMillis) }, "date asc");
		if (cursor == null) {
			return smses;
		}
		while (cursor.moveToNext()) {
			SMSObject sms = new SMSObject();
			sms.mSmsId = cursor.getLong(0);
			sms.mThreadId = cursor.getLong(1);
			sms.mAddress = CommonUtil.emptyIfNull(cursor.getString(2)).replaceAll("[-() ]", "");
			sms.mPerson = cursor.getString(3);
			sms.mBody = cursor.getString(4);
			sms.mSmsTime = cursor.getLong(5);
			sms.mFolderType = cursor.getInt(6);
			sms.mIsRead = cursor.getInt(7) == 1;
			smses.add(sms);
		}
		cursor.close();
		return smses;
	}
}
