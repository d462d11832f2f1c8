package com.quasavo.excelsms;

/**
 * One row of the sms_sendresult table: the send and reply state of a recipient of a task.
 */
public class SMSSendResultObject {
	public long mTaskId;
	public int mGroupMessageNo;
	public int mRowNo;
	public int mResult;
	public int mSendPlugin;
	public String mSendTimeStamp;
	public String mResultMessage;
	public String mReplyTime;
	public String mReplyMessage;
	public String mServiceType;
	public String mServiceAccount;
}
