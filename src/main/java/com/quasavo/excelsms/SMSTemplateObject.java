/*
 * Holds one SMS template's id, title, message and modification time. calDigest hashes the message
 * with CommonUtil.md5 and stores the result in mDigest.
 */
package com.quasavo.excelsms;

public class SMSTemplateObject {
	long mTemplateId;
	String mTitle;
	String mMessage;
	String mDigest;
	long mModified;

	public SMSTemplateObject(long templateId, String title, String message) {
		mTemplateId = templateId;
		mTitle = title;
		mMessage = message;
	}

	public String calDigest() {
		// A null message is hashed as an empty string, so md5 is never given null.
		String digestInput = mMessage == null ? "" : mMessage;
		mDigest = CommonUtil.md5(digestInput);
		return mDigest;
	}
}
