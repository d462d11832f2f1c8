/*
 * Sends messages through a helper class, using credentials stored per account in the database.
 * Quota is enforced only through a flag that MessageService sets after a limit failure.
 * startConnection loads or creates the stored account, registers a receiver that saves a refreshed
 * rnr_se token whenever one is broadcast, and builds the helper. endConnection unregisters that
 * receiver. Successful sends add their SMS part count to the shared timestamp table, as the
 * carrier account does.
 */
package com.quasavo.excelsms.send_message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Map;

public class MessageServiceAccountGV extends MessageServiceAccount 
{
	public static final String TAG = "MessageServiceAccountGV";
	public String mRnrSe = "";
	public String mAuthToken = "";
	public int mLimitPerDay = 50;
	private GVMessageHelper mGVMessage;
	
	public MessageServiceAccountGV(Context _context, int _type, String _account)
	{
		super(_context, _type, _account);
	}
	
	/**
	 * Updates the token in memory and saves it together with the current auth token; broadcasts
	 * without the extra are ignored.
	 */
	private BroadcastReceiver mVoiceTokenBroadcast = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context _context, Intent _intent) 
		{
			String rnrSe = _intent.getStringExtra("_rnr_se");
			if (rnrSe != null)
			{
				mRnrSe = rnrSe;	
				GoogleVoiceAccount gvAccount = new GoogleVoiceAccount(mAccount, mAuthToken, mRnrSe);
				mDBHelper.updateGoogleVoiceAccount(gvAccount);
			}
		}
	};	
	
	/**
	 * Nothing is counted here: the account stays available until a limit failure flags it.
	 */
	public Boolean exceedLimit(String nextMessage)
	{
		if (mExceedLimit)
			return true;
		return false;
	}
	
	public Boolean startConnection()
	{
		mContext.registerReceiver(mVoiceTokenBroadcast, new IntentFilter("com.quasavo.excelsms.googlevoice_message.RNRSE"));
		MessageService.registerMessageSentBoardcast(mContext, "com.quasavo.excelsms.googlevoice_message.SENT");
		GoogleVoiceAccount gvAccount = mDBHelper.getGoogleVoiceAccount(mAccount);
		// A first-time account is stored with blank credentials, so later token updates have a row
		// to update.
		if (gvAccount == null)
		{
			gvAccount = new GoogleVoiceAccount(mAccount, "", "");
			mDBHelper.addGoogleVoiceAccount(gvAccount);
		}
		mRnrSe = gvAccount.rnrSe;
		mAuthToken = gvAccount.authToken;
		mGVMessage = new GVMessageHelper(mContext, 
				mAccount, 
				mRnrSe);
		return true;
	}
	
	public Boolean endConnection()
	{
		// Needs an earlier startConnection on the same object; otherwise the receiver is not
		// registered and the platform throws.
		mContext.unregisterReceiver(mVoiceTokenBroadcast);
		return true;
	}
	
	public Boolean sendMessage(String destAddr, String text, Map<String, Object> extras)
	{
		Boolean result = mGVMessage.sendVoiceMessage(destAddr, text, extras);
		if (result)
		{
			SmsManager smsMgr = SmsManager.getDefault();
			ArrayList<String> divideMessages = smsMgr.divideMessage(text);
			// The part count uses the platform's SMS splitting, so usage is recorded in the same
			// unit as the carrier account.
			mDBHelper.addSMSTimeStamp(mType, mAccount, divideMessages.size());
		}
		else
		{
			mLastErrorCode = mGVMessage.getLastErrorCode();
			mLastError = mGVMessage.getLastError();
		}
		return result;
	}
	
	public Boolean sendFailWithExceedLimit()
	{
		// error code 58: the account's sending limit was exceeded
		if (mGVMessage.getLastErrorCode() == 58)
		{
			return true;
		}else
		{
			return false;
		}
	}
	
	public int sendMessageTimeOut()
	{
		return 6;
	}
	
}
