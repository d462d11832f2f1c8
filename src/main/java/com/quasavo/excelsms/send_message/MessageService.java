/*
 * Routes outgoing SMS through one of several registered accounts. It picks the first account whose
 * quota still allows the message, and falls back to the one flagged default. It keeps a single
 * current account whose connection stays open between sends. Switching accounts ends the old
 * connection before starting the new one, and end() closes whatever is still open. After a failed
 * send, the chosen account's error code and text are copied here. Static members hold one
 * sent-status receiver shared by all instances, and the account subclasses register it under their
 * own actions.
 */
package com.quasavo.excelsms.send_message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageService {
    public static final String TAG = "MessageService";
    /**
     * Error codes shared with the account classes: the carrier account sets 101 and 102, while 103
     * is set here when no account can be chosen.
     */
    public static final int SMS_RESULT_ERROR_SEND_EXCEPTION = 101;
    public static final int SMS_RESULT_ERROR_SENDSERVICE_EXCEPTION = 102;
    public static final int SMS_RESULT_ERROR_NOT_CHOOSE_ACCOUNT = 103;
    
    private Context mContext;
    private List<MessageServiceAccount> mAccounts;
    private MessageServiceAccount mCurrentAccount;
    
    private int mLastErrorCode;
    private String mLastError;
    
    /**
     * Static so every service and account instance registers the same receiver; if it is never
     * set, registration is skipped.
     */
    public static BroadcastReceiver mMessageSentBroadcast;
    public static Boolean mMessageSentBroadcastRegistered = false;
    
    public static void setMessageSentBoardcast(BroadcastReceiver broadcast)
    {
    	mMessageSentBroadcast = broadcast;
    }
    
    public static void registerMessageSentBoardcast(Context context, String action)
    {
    	if (mMessageSentBroadcast != null)
    	{
    		// Repeated calls add more actions to the same receiver, and the flag only records that
    		// at least one registration happened.
    		context.registerReceiver(mMessageSentBroadcast, new IntentFilter(action));
    		mMessageSentBroadcastRegistered = true;
    	}
    }
    
    public static Boolean messageSentBoardcastIsRegistered()
    {
    	return mMessageSentBroadcastRegistered;
    }
    
    public static void unregisterMessageSentBoardcast(Context context)
    {
    	// The flag guards the call because the platform throws IllegalArgumentException when
    	// unregistering a receiver that is not registered; one call removes the receiver for all
    	// of its actions.
    	if (mMessageSentBroadcastRegistered)
    	{
    		context.unregisterReceiver(mMessageSentBroadcast);
    		mMessageSentBroadcastRegistered = false;
    	}
    }
    
    public MessageService(Context ctx)
    {
    	mContext = ctx;
    	mAccounts = new ArrayList<MessageServiceAccount>();
    	mCurrentAccount = null;
    	
    }
    
    public void start()
    {
    	
    }
    
	/**
	 * Duplicates are matched by type plus a case-insensitive account name and are dropped, so the
	 * first instance added, with its default flag, is the one kept.
	 */
	public void addServiceAccount(MessageServiceAccount account)
	{
		for (MessageServiceAccount _account : mAccounts)
		{
			if (_account.mType == account.mType && _account.mAccount.equalsIgnoreCase(account.mAccount))
			{
				return;
			}
		}
		mAccounts.add(account);
	}
	
	/**
	 * Scans in insertion order and returns the first account whose exceedLimit says nextMessage
	 * still fits; returns null when all are at their limit or none were added.
	 */
	public MessageServiceAccount getAvailableAccount(String nextMessage)
	{
		for (MessageServiceAccount _account : mAccounts)
		{
			if (!_account.exceedLimit(nextMessage))
				return _account;
		}
		return null;
	}
	
	public MessageServiceAccount getDefaultAccount()
	{
		for (MessageServiceAccount _account : mAccounts)
		{
			if (_account.mIsDefault)
			{
				return _account;
			}
		}
		return null;
	}
	
	public int getLastErrorCode()
	{
		return mLastErrorCode;
	}
	
	public String getLastError()
	{
		return mLastError;
	}
	
	public Boolean sendMessage(String destAddr, String text, Map<String, Object> extras)
	{
		// Accounts with quota left are preferred; the default account is used even when over its
		// limit, as a last resort.
		MessageServiceAccount account = getAvailableAccount(text);
		if (account == null)
		{
			account = getDefaultAccount();
		}
		
		if (account == null)
		{
			mLastErrorCode = SMS_RESULT_ERROR_NOT_CHOOSE_ACCOUNT;
			mLastError = "The SMS limit is reached or no account available.";
			return false;
		}
		
		if (mCurrentAccount != null)
		{
			// The open connection is reused only when type and account string both match;
			// otherwise it is ended first, so this service never holds two connections.
			if (mCurrentAccount.getAccountType() != account.getAccountType() || !mCurrentAccount.getAccount().equals(account.getAccount()))
			{
				mCurrentAccount.endConnection();
				mCurrentAccount = account;
				Boolean result = mCurrentAccount.startConnection();
				if (!result)
				{
					// If the new account cannot connect, the default account is tried instead;
					// with no default the send returns false.
					account = getDefaultAccount();
					if (account == null)
					{
						return false;
					}
					mCurrentAccount = account;
					mCurrentAccount.startConnection();
				}
			}
		}else
		{
			mCurrentAccount = account;
			Boolean result = mCurrentAccount.startConnection();
			if (!result)
			{
				account = getDefaultAccount();
				if (account == null)
				{
					return false;
				}
				mCurrentAccount = account;
				mCurrentAccount.startConnection();
			}
		}
				
		Boolean bres = mCurrentAccount.sendMessage(destAddr, text, extras);
		if (!bres)
		{
			mLastErrorCode = mCurrentAccount.getLastErrorCode();
			mLastError = mCurrentAccount.getLastError();
		}
		// After a limit failure the current account is flagged so getAvailableAccount skips it,
		// and the whole send is retried through this method, which switches connections. Example:
		// GV accounts A and B, A fails with its limit error, A is flagged, B is returned, B
		// differs from A, so the send recurses and goes through B.
		if (mCurrentAccount.sendFailWithExceedLimit())
		{
			Log.d(TAG, "Send Fail with Exceed Limit.");
			mCurrentAccount.setExceedLimit(true);
			account = getAvailableAccount(text);
			if (account == null) account = getDefaultAccount();
			// Compares by reference, so retries stop once the only fallback left is the current
			// account itself.
			if (account != null && mCurrentAccount != account)
			{
				Log.d(TAG, "Send Message with another account.");
				bres = sendMessage(destAddr, text, extras);
			}
		}
		return bres;
		
	}
	
	public MessageServiceAccount getCurrentAccount()
	{
		return mCurrentAccount;
	}
	
	/**
	 * Call when sending is done to close the current connection; the next sendMessage starts a new
	 * one.
	 */
	public void end()
	{
		if (mCurrentAccount != null)
		{
			mCurrentAccount.endConnection();
			mCurrentAccount = null;
		}
	}
}
