/*
 * Keeps two tables in one private SQLite database. The send log holds one row per send, with a
 * service type, an account, a send time in epoch seconds and a part count. The other table holds
 * the stored credentials for each GV account. Send quotas come from summing the part counts of
 * rows at or after a cutoff, and old rows can be purged by age. Shared hands out one process-wide
 * instance and close resets it, so every account object uses the same connection.
 */
package com.quasavo.excelsms.send_message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessageServiceDBHelper 
{
	private static MessageServiceDBHelper shared = null;
	/**
	 * Later calls return the same instance whatever context they pass, until close() clears it.
	 */
	public static MessageServiceDBHelper Shared(Context ctx)
	{
		if (shared == null)
		{
			shared = new MessageServiceDBHelper(ctx);
		}
		return shared;
	}
	
	private static final String DATABASE_NAME = "MessageServiceDB";
	
	private static final String SMS_TIMESTAMP_TABLE = "sms_timestamp";
	
	private static final String GOOGLE_VOICE_ACCOUNT_TABLE = "gv_account";
	
    private SQLiteDatabase db;
    
	private static final String CREATE_SMS_TIMESTAMP_TABLE = "create table if not exists " + SMS_TIMESTAMP_TABLE + 
			"(_id integer primary key autoincrement, servicetype integer," +
			"serviceaccount text,sendtime integer,messages integer);";
	
	private static final String CREATE_GV_ACCOUNT_TABLE = "create table if not exists " + GOOGLE_VOICE_ACCOUNT_TABLE + 
			"(account text primary key, authtoken text,rnrse text);";
	
	public MessageServiceDBHelper(Context ctx)
	{
		try
		{
			// Tables are created only if absent, so opening an existing database keeps its rows.
			db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			db.execSQL(CREATE_SMS_TIMESTAMP_TABLE);
			db.execSQL(CREATE_GV_ACCOUNT_TABLE);	
		}
		catch(SQLiteException e) 
		{
			e.printStackTrace();
		}
	}
	
	public void close()
	{
		db.close();
		// Clearing the instance makes the next Shared call reopen the database.
		shared = null;
	}
	
	public void addSMSTimeStamp(int serviceType, String serviceAccount, int messagesCount)
	{
		Date current = new Date();
		// Seconds, to match the cutoffs computed by getSMSCountInHours and
		// deleteSMSTimeStampDaysAgo.
		long sendtime = current.getTime() / 1000;
		ContentValues initialValues = new ContentValues();
		initialValues.put("servicetype", serviceType);
		initialValues.put("serviceaccount", serviceAccount);
		initialValues.put("sendtime", sendtime);
		initialValues.put("messages", messagesCount);
		db.insert(SMS_TIMESTAMP_TABLE, null, initialValues);
	}
	
	public int getSMSCountAfter(int serviceType, String serviceAccount, long starttime)
	{
		int count = 0;
		// Only the account is a bound argument; the type and cutoff are formatted with Locale.US
		// so the digits stay ASCII, and the cutoff is inclusive.
		String sqlStr = String.format(Locale.US, "SELECT SUM(messages) FROM %s where servicetype=%d and serviceaccount=? and sendtime>=%d", 
				SMS_TIMESTAMP_TABLE, serviceType, starttime);
		Cursor cursor = db.rawQuery(sqlStr, 
				new String[] { serviceAccount });
		if (cursor != null && cursor.moveToFirst()) 
		{
			count = cursor.getInt(0);
		}
		if (cursor != null) cursor.close();
		return count;
	}
	
	public int getSMSCountInHours(int serviceType, String serviceAccount, int hours)
	{
		
		Date current = new Date();
		// Example: hours 1 at now = 1,700,000,000 s gives a cutoff of 1,699,996,400, so rows sent
		// at or after that time count.
		long starttime = current.getTime() / 1000 - hours * 3600;
		
		return getSMSCountAfter(serviceType, serviceAccount, starttime);
		
	}
	
	public void deleteSMSTimeStampBefore(long beforetime)
	{
		// Deletes across all service types and accounts.
		String deleteStr = String.format(Locale.US, "sendtime < %d", beforetime);
		int deletedrows = db.delete(SMS_TIMESTAMP_TABLE, deleteStr, null);
		
		Log.d("ExcelSMSDBHelper", deleteStr + " deletedrows=" + deletedrows);
	}
	
	public void deleteSMSTimeStampDaysAgo(int days)
	{
		Date current = new Date();
		// Example: days 2 gives a cutoff 172,800 seconds before now.
		long beforetime = current.getTime() / 1000 - 3600 * 24 * days;
		deleteSMSTimeStampBefore(beforetime);
	
	}
	
	/**
	 * A null account returns every stored row; otherwise only the row for that account, since
	 * account is the primary key. An SQLException is swallowed and the rows read so far are
	 * returned.
	 */
	public List<GoogleVoiceAccount> fetchGoogleVoiceAccount(String account)
	{
		ArrayList<GoogleVoiceAccount> ret = new ArrayList<GoogleVoiceAccount>();
		try {
			Cursor cursor;
			if (account == null)
			{
				cursor = db.query(GOOGLE_VOICE_ACCOUNT_TABLE, new String[] {"account", "authtoken", "rnrse"}, 
						null, null, null, null, null);
			}
			else
			{
				cursor = db.query(GOOGLE_VOICE_ACCOUNT_TABLE, new String[] {"account", "authtoken", "rnrse"}, "account=?", 
						new String[] { account }, null, null, null);
			}
				
			if (cursor != null && cursor.moveToFirst()) 
			{
				do 
				{
					GoogleVoiceAccount gvAccount = new GoogleVoiceAccount(cursor.getString(0));
					gvAccount.authToken = cursor.getString(1);
					gvAccount.rnrSe = cursor.getString(2);
					ret.add(gvAccount);
				} while (cursor.moveToNext());
			}
			
			if (cursor != null) cursor.close();
		} catch (SQLException e) {
		}
		return ret;
	}
	
	public List<GoogleVoiceAccount> getAllGoogleVoiceAccount()
	{
		return fetchGoogleVoiceAccount(null);
	}
	
	public GoogleVoiceAccount getGoogleVoiceAccount(String account)
	{
		List<GoogleVoiceAccount> accounts = fetchGoogleVoiceAccount(account);
		// Returns the first match, or null when the account is not stored.
		if (accounts != null && accounts.size() >= 1)
		{
			return accounts.get(0);
		}
		return null;
	}
	
	/**
	 * Works as an upsert: an existing row has its credentials overwritten, otherwise a new row is
	 * inserted, so the account key stays unique.
	 */
	public void addGoogleVoiceAccount(GoogleVoiceAccount account) 
	{
		List<GoogleVoiceAccount> accounts = fetchGoogleVoiceAccount(account.account);
		if (accounts != null && accounts.size() > 0)
		{
			GoogleVoiceAccount gvAccount = accounts.get(0);
			gvAccount.authToken = account.authToken;
			gvAccount.rnrSe = account.rnrSe;
			updateGoogleVoiceAccount(gvAccount);
		}else
		{
			ContentValues initialValues = new ContentValues();
	        initialValues.put("account", account.account);
	        initialValues.put("authtoken", account.authToken);
	        initialValues.put("rnrse", account.rnrSe);
	        db.insert(GOOGLE_VOICE_ACCOUNT_TABLE, null, initialValues);
		}
    }

    /**
     * Matches by account key only and changes nothing when no row exists.
     */
    public void updateGoogleVoiceAccount(GoogleVoiceAccount account) 
    {
        ContentValues args = new ContentValues();
        args.put("authtoken", account.authToken);
        args.put("rnrse", account.rnrSe);

        db.update(GOOGLE_VOICE_ACCOUNT_TABLE, args, "account=?", new String[] { account.account });
    }

    public void deleteGoogleVoiceAccount(String account)
    {
    	// Removes only the credentials; send-log rows for the account remain.
    	db.delete(GOOGLE_VOICE_ACCOUNT_TABLE, "account=?", new String[] { account });
    }
    
}
