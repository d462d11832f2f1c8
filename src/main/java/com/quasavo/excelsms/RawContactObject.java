package com.quasavo.excelsms;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One recipient row of a group message: a single mobile number, the row's cells by column, and
 * its send and reply state (resultCode 0 is unsent, Activity.RESULT_OK is sent).
 */
public class RawContactObject implements Serializable {
	private static final long serialVersionUID = 1L;

	public String mobile;
	public ArrayList<String> fieldValues;
	public int resultCode;
	public String serviceType;
	public String serviceAccount;
	public String sendTimeStamp;
	public String resultMessage;
	public int sendPlugin;
	public String replyTime;
	public String replyMessage;
}
