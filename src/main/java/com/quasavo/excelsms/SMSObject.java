package com.quasavo.excelsms;

/**
 * One message of the phone's SMS store, as copied into the sms_all table; mSmsTime is in
 * milliseconds and mFolderType 1 is the inbox.
 */
public class SMSObject {
	public long mSmsId;
	public long mThreadId;
	public String mAddress;
	public String mPerson;
	public String mBody;
	public long mSmsTime;
	public int mFolderType;
	public boolean mIsRead;
}
