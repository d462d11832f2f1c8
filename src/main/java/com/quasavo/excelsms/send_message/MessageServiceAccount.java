/*
 * Defines the contract each sending channel implements: quota check, connect, send, disconnect,
 * and whether a failure came from hitting a limit. The base class keeps the type and account
 * string that MessageService uses to detect duplicates and account switches. It also keeps the
 * last error that MessageService copies after a failed send, and gets the shared database helper
 * that records send counts.
 */
package com.quasavo.excelsms.send_message;

import android.content.Context;

import java.util.Map;

public abstract class MessageServiceAccount
{
	public static final int TYPE_CARRIER = 0;
	public static final int TYPE_GOOGLE_VOICE = 1;
	
	int mType;
	String mAccount;
	Boolean mIsDefault;
	
	/**
	 * Set by MessageService after a limit failure; it only matters for subclasses that read it in
	 * exceedLimit.
	 */
	protected Boolean mExceedLimit;
	protected int mLastErrorCode;
	protected String mLastError;
	
	Context mContext;
	MessageServiceDBHelper mDBHelper;
	
	public MessageServiceAccount(Context _context, int _type, String _account)
	{
		mContext = _context;
		mType = _type;
		mAccount = _account;
		mDBHelper = MessageServiceDBHelper.Shared(_context);
		mIsDefault = false;
		mExceedLimit = false;
	}
	
	public void setDefault(Boolean isDefault)
	{
		mIsDefault = isDefault;
	}

	public abstract Boolean exceedLimit(String nextMessage);
	public abstract Boolean startConnection();
	public abstract Boolean endConnection();
	public abstract Boolean sendMessage(String destAddr, String text, Map<String, Object> extras);
	public abstract Boolean sendFailWithExceedLimit();
	public abstract int sendMessageTimeOut();
	
	public int getLastErrorCode()
	{
		return mLastErrorCode;
	}
	
	public String getLastError()
	{
		return mLastError;
	}
	
	public String getAccount()
	{
		return mAccount;
	}
	
	public int getAccountType()
	{
		return mType;
	}
	
	public void setExceedLimit(Boolean flag)
	{
		mExceedLimit = flag;
	}
	
	public static String getLocalizedAccountType(int type)
	{
		if (type == TYPE_GOOGLE_VOICE)
		{
			return "GoogleVoice";
		}
		return "";
	}
	
	
}
