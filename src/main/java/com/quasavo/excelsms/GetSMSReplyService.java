/*
 * Builds a spreadsheet of SMS replies for one send task, on a background thread started per start
 * command. The thread loads the task and checks that it is in status 2. It reads the task's
 * serialized group messages and copies the SMS messages received since the task's start date into
 * the task's own SMS store. It then attaches to each successful send the first reply from that
 * mobile number after the send time. Progress and results go through mHandler: the generation end
 * message starts SaveThread, which writes an .xls file through the native XlsFuncJNI calls. The
 * save end or error message updates the task and sends a refresh broadcast.
 */
package com.quasavo.excelsms;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.quasavo.excelcontacts.XlsFuncJNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GetSMSReplyService extends Service {
	public static final String TAG = "GetSMSReplyService";
	
	@Override
	public IBinder onBind(Intent i) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.e(TAG,"start onStart~~~");
		// A missing extra gives -1, which fetchTask is then asked for.
		long taskid = intent.getLongExtra("taskid", -1);
		
		Log.e(TAG,"taskid="+taskid);
		// START_REDELIVER_INTENT makes the system restart the service with this same intent if it
		// is killed, so the taskid extra is still there.
		int ret = Service.START_REDELIVER_INTENT;
		GetReplyInBackGroundThread getReplyInBKTread = new GetReplyInBackGroundThread(taskid);
		getReplyInBKTread.start();
		return ret;
	}
	
	/**
	 * Every call uses notification id 1, so a new message replaces the previous one rather than
	 * stacking. Tapping it opens MainActivity.
	 */
	public void toastOnStatusBar(String title, String content)
	{
		Context context = getApplicationContext();

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		// PendingIntent fired when the user selects this notification
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.smallicon,
				content, System.currentTimeMillis());
		notification.setLatestEventInfo(context, title, content, contentIntent);

		mNotificationManager.notify(1, notification);
	}

	class GetReplyInBackGroundThread extends Thread
	{
		/**
		 * Only GENREPLY_END, SAVEREPLY_END and ERROR have cases in mHandler; the other codes reach
		 * it and fall out of the switch with no effect.
		 */
		static final int HANDLER_GENREPLY_BEGIN = 1;
		static final int HANDLER_GENREPLY_END = 2;
		static final int HANDLER_SAVEREPLY_BEGIN = 7;
		static final int HANDLER_SAVEREPLY = 8;
		static final int HANDLER_SAVEREPLY_END = 9;
		static final int HANDLER_ERROR = 100;

		private long mTaskId;
		
		/**
		 * Listeners for this action reload task status; the ordered broadcast carries RESULT_OK as
		 * its initial code and needs no permission.
		 */
		public void sendRefreshBoardcast()
		{
			String EXCELSMS_SENDTASK_NAME = "ExcelSMSSendTask_Status";
			Intent mIntent = new Intent();
			mIntent.setAction(EXCELSMS_SENDTASK_NAME);
			sendOrderedBroadcast(mIntent, null, null, null, Activity.RESULT_OK, null, null);
		}
		
		public GetReplyInBackGroundThread(long id) {
			
			mTaskId = id;
		}

		/**
		 * runMe returns false only for a missing task or a task not in status 2. That ERROR
		 * message carries no text, so the handler only broadcasts. Every other failure posts its
		 * own message with text and returns true.
		 */
		public void run() {
			Log.d(TAG,"begin run");
			Boolean OK = runMe();
			Log.d(TAG,"end run");
			if (!OK)
			{
				Message msg = new Message();
				msg.what = HANDLER_ERROR;
				mHandler.sendMessage(msg);
			}
		}

		private XlsFuncJNI xlsFunc;
		private Boolean mStopNow;
		private ScheduleObject mTask;
		private String mImportFileName;
		private String mReplyFileName;
		private int mRowNum;
		private int mColNum;
		private int mRowNo;
		private int mColNo;
		private String mFilePath;
		private String mGroupMessagesDataFilePath;

		private ArrayList<RawGroupSMSObject> mGroupMessages;
		
		/**
		 * The field initializer runs when the thread object is constructed in onStartCommand, so
		 * the Handler binds to the main looper. Database updates, the notification and the start
		 * of SaveThread therefore run on the main thread, not this one.
		 */
		Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case HANDLER_GENREPLY_END:
				{
					SaveThread saveThread = new SaveThread();
					saveThread.start();
				
				}
					break;
				case HANDLER_SAVEREPLY_END:
				{
					ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(GetSMSReplyService.this);
					// Status 4 marks the reply file as written; mTask already holds the reply file
					// path set in genSMSResult.
					mTask.mStatus = 4;
					dbHelper.updateTaskReply(mTask);
					sendRefreshBoardcast();
				}
					break;
				case HANDLER_ERROR:
				{
					ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(GetSMSReplyService.this);
					// A null text means run reported a missing or wrong-status task; then the task
					// is not updated and no notification is shown.
					String errmsg = (String)msg.obj;
					if (errmsg != null)
					{
						toastOnStatusBar(getString(R.string.title_error_message), errmsg);
						
						mTask.mErrorMessage = errmsg;
						mTask.mStatus = -1; // error status
						dbHelper.updateTaskStatus(mTask);
					}
					sendRefreshBoardcast();
				}
					break;
				}
		
			}
		};

		public Boolean runMe() {
			// The native library must be loaded before XlsFuncJNI is created or any of its methods
			// are called.
			System.loadLibrary("javaXlsFunc");
			xlsFunc = new XlsFuncJNI();

			mStopNow = false;
			ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(GetSMSReplyService.this);
			mTask = dbHelper.fetchTask(mTaskId);
			if (mTask == null)
			{
				Log.d(TAG,"taskId="+mTaskId+" null task");
				return false;
			}
			if (mTask.mStatus != 2)
			{
				Log.d(TAG,"taskId="+mTaskId+" Status="+mTask.mStatus+" exit");
				return false;
			}
			Log.d(TAG,"taskName="+mTask.mTaskName);

			mImportFileName = mTask.mTaskName;
			File sourceFile = new File(mTask.mSMSSourceFilePath);
			if (sourceFile.exists() == false) {
				
				String errmsg = String.format(getString(R.string.error_file_not_found), mImportFileName);
				
				Message msg = new Message();
				msg.what = HANDLER_ERROR;
				msg.obj = errmsg;
				mHandler.sendMessage(msg);
				// Returns true because the error with its text is already posted; false would make
				// run post a second, textless error.
				return true;
			}
			sendRefreshBoardcast();
			mReplyFileName = null;
			// The reply file is later created in this same directory as the source file.
			mFilePath = sourceFile.getParent();
			Boolean readObjectOK = false;
			File dataFile = new File(mTask.getGroupMessagesDataFilePath());
			
			mGroupMessagesDataFilePath = dataFile.getAbsolutePath();
			if (dataFile.exists())
			{
				
				try {
					FileInputStream fs = new FileInputStream(mGroupMessagesDataFilePath);
					ObjectInputStream ois = new ObjectInputStream(fs);
					// Any read failure leaves readObjectOK false, so the else branch below reports
					// the data file as not found.
					mGroupMessages = (ArrayList<RawGroupSMSObject>)ois.readObject();
					ois.close();
					readObjectOK = true;
				}
				catch ( ClassNotFoundException e ) {
					e.printStackTrace();
				}
				catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		
			if (readObjectOK)
			{
				Message msg = new Message();
				msg.what = HANDLER_GENREPLY_BEGIN;
				mHandler.sendMessage(msg);

				// Clears SMS rows saved for this task by an earlier run, so the copy below does
				// not duplicate them.
				dbHelper.deleteTaskSMS(mTaskId); // clear old data

				long startTime = mTask.mStartDate.getTime();
				SMSDBHelper smsDbHelper = SMSDBHelper.Shared(GetSMSReplyService.this);
				// Every message since the task's start date is copied into the task's store, which
				// fetchFirstReply then searches.
				ArrayList<SMSObject> mySMSes = (ArrayList<SMSObject>)smsDbHelper.getAllSMSes(startTime);
				for (int i = 0; i < mySMSes.size(); i++) {

					SMSObject sms = mySMSes.get(i);
					dbHelper.createSMS(mTaskId, sms);
				}

				
				mTask.mTotalReplies = 0;
				// get the sent results for the task
				List<SMSSendResultObject> sendResults = dbHelper.fetchAllSendResults(mTask.mTaskId);
				if (sendResults != null)
				{

					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					
					// Each send result points at a group index and a row index in mGroupMessages.
					// Indexes past the end of either list are skipped, so stale results cannot
					// throw here.
					for (int iSendResult = 0; iSendResult < sendResults.size(); iSendResult ++)
					{
						
						SMSSendResultObject sendResult = sendResults.get(iSendResult);
						int sourceGroupId = sendResult.mGroupMessageNo;
						int sourceRowId = sendResult.mRowNo;
						
						if (sourceGroupId < mGroupMessages.size())
						{
							if (sourceRowId < mGroupMessages.get(sourceGroupId).rawContacts.size())
							{
								mGroupMessages.get(sourceGroupId).rawContacts.get(sourceRowId).resultCode = sendResult.mResult;
								mGroupMessages.get(sourceGroupId).rawContacts.get(sourceRowId).sendPlugin = sendResult.mSendPlugin;
								mGroupMessages.get(sourceGroupId).rawContacts.get(sourceRowId).sendTimeStamp = sendResult.mSendTimeStamp;
								java.util.Date sendDate = null;
								try {
									// A timestamp that does not match the pattern leaves sendDate
									// null, which skips the reply lookup for this row.
									sendDate = formatter.parse(sendResult.mSendTimeStamp);
								}
								catch( Exception e )
								{
								}

								String mobile = mGroupMessages.get(sourceGroupId).rawContacts.get(sourceRowId).mobile;
								// Only a result of -1, printed as OK in the SendResult column, is
								// matched with a reply. Failed or unsent rows keep no reply time
								// or message.
								if (sendResult.mResult == -1 && mobile != null && sendDate != null)
								{
									// first reply from this number after the message was sent
									long fromDate = sendDate.getTime();
									SMSObject smsObj = dbHelper.fetchFirstReply(mTaskId, mobile, fromDate);
									if (smsObj != null)
									{
										// Formatted with the same pattern as send timestamps, for
										// example 2 replies give mTotalReplies 2 and two filled
										// ReplyTime cells.
										mGroupMessages.get(sourceGroupId).rawContacts.get(sourceRowId).replyTime = formatter.format(new java.util.Date(smsObj.mSmsTime));
										mGroupMessages.get(sourceGroupId).rawContacts.get(sourceRowId).replyMessage = smsObj.mBody;
										mTask.mTotalReplies ++;									

									}
								}
							}
						}
					}
				}
				// Sent after every row has been updated, so SaveThread, started from the handler,
				// sees the complete list.
				msg = new Message();
				msg.what = HANDLER_GENREPLY_END;
				mHandler.sendMessage(msg);
				
				return true;
			}
			else
			{
				String errmsg = String.format(getString(R.string.error_file_not_found), mTask.getGroupMessagesDataFilePath());
				
				Message msg = new Message();
				msg.what = HANDLER_ERROR;
				msg.obj = errmsg;
				mHandler.sendMessage(msg);
				return true;
			}
		}

		/**
		 * Runs after generation and reads the outer thread's mGroupMessages, mTask and file
		 * fields; it does not start until GENREPLY_END has been handled.
		 */
		class SaveThread extends Thread {
			
			/**
			 * Pads the current row with empty cells at columns from to to-1, so every row has
			 * mColNum cells; for example from 3 to 10 writes 7 empty cells.
			 */
			public void appendEmptyColumns(int from, int to)
			{
				for (int colNo = from; colNo < to; colNo ++)
				{
					String value = "";
					xlsFunc.genExcelFileARowCell(mColNum, colNo, "unicode", value);
				}
			}
			
			public SaveThread() {
			}

			public void run() {
				Message msg = new Message();
				msg.what = HANDLER_SAVEREPLY_BEGIN;
				mHandler.sendMessage(msg);

				int ret = genSMSResult();
				
				if (ret != 0) {
					msg = new Message();
					msg.what = HANDLER_ERROR;
					String formatString = getString(R.string.gen_file_fail);
					String errmsg = String.format(formatString, mReplyFileName);
					msg.obj = errmsg;
					mHandler.sendMessage(msg);
				} else {

					msg = new Message();
					msg.what = HANDLER_SAVEREPLY_END;
					String formatString = getString(R.string.gen_file_succeed);
					String errmsg = String.format(formatString, mReplyFileName);
					msg.obj = errmsg;
					mHandler.sendMessage(msg);
				}
			}

			/**
			 * Rows per group are its contacts plus 3 for the Message, To and header rows, plus
			 * defines plus 1 for the Define row when any exist. For example, 5 contacts and 2
			 * defines give 11 rows.
			 */
			public int genSMSResult() {
				
				mRowNum = 0;
				mColNum = 0;
				Boolean sendResultExist = false;
				for (int i = 0; i < mGroupMessages.size(); i ++)
				{
					mRowNum += mGroupMessages.get(i).rawContacts.size() + 3;
					
					if (mGroupMessages.get(i).rawDefines != null && mGroupMessages.get(i).rawDefines.size() > 0)
						mRowNum += mGroupMessages.get(i).rawDefines.size() + 1;
					for (int j=0; j < mGroupMessages.get(i).columnHeaders.size(); j++)
					{
						String columnTitle = mGroupMessages.get(i).columnHeaders.get(j);
						if (columnTitle.equalsIgnoreCase("SendResult"))
						{
							sendResultExist = true;
						}
					}
					if (mGroupMessages.get(i).columnHeaders.size() > mColNum)
						mColNum = mGroupMessages.get(i).columnHeaders.size();
				}
				
				// If any group already has a SendResult header, no group gets the five result
				// columns. Columns are the largest header count plus 5 when added, plus 2 for
				// replies; 4 headers give 4+5+2=11.
				if (!sendResultExist)
				{
					mColNum += 5;
					for (int i = 0; i < mGroupMessages.size(); i ++)
					{
						// Headers are appended to the loaded lists in place, so the original
						// columns keep their indexes and fieldValues stays aligned with them.
						mGroupMessages.get(i).columnHeaders.add("SendResult");
						mGroupMessages.get(i).columnHeaders.add("ResultCode");
						mGroupMessages.get(i).columnHeaders.add("ResultMessage");
						mGroupMessages.get(i).columnHeaders.add("SendPlugin");
						mGroupMessages.get(i).columnHeaders.add("SendTimeStamp");
					}
				}
				mColNum += 2;
				for (int i = 0; i < mGroupMessages.size(); i ++)
				{
					mGroupMessages.get(i).columnHeaders.add("ReplyTime");
					mGroupMessages.get(i).columnHeaders.add("ReplyMessage");
				}

				mRowNo = 0;
				int seqno =0;
				File retFile;
				// Drops the last four characters of the task name, so list.xls becomes
				// list_reply.xls, then list_1_reply.xls, list_2_reply.xls while those exist.
				mReplyFileName = mImportFileName.substring(0, mImportFileName.length() - 4) + "_reply.xls";
				// pick a reply file name that does not exist yet
				while(true)
				{
					retFile = new File(mFilePath, mReplyFileName);
					if (retFile.exists())
					{
						seqno ++;
						mReplyFileName = mImportFileName.substring(0, mImportFileName.length() - 4) + "_" + seqno + "_reply.xls";
					}
					else
						break;
				}
				mTask.mSMSReplyFilePath = retFile.getAbsolutePath();
				
				int ret = xlsFunc.genExcelFileBegin(mTask.mSMSReplyFilePath, mRowNum, mColNum);
				// A nonzero code goes back to run, which posts the gen_file_fail error with this
				// file name.
				if (ret != 0) {
					return ret;
				}

				// Counts contacts across all groups, so each SAVEREPLY message carries a running
				// index, not one per group.
				int recipientNo = 0;
				for (int i = 0; i < mGroupMessages.size(); i ++) 
				{
					String rowValue;
					// The Define title row comes first, then one row per define with an empty
					// first cell, the label in column 1 and the value in column 2.
					if (mGroupMessages.get(i).rawDefines != null && mGroupMessages.get(i).rawDefines.size() > 0)
					{
						rowValue = "Define";
						xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", rowValue);
						appendEmptyColumns(1, mColNum);
						
						for (int j = 0; j < mGroupMessages.get(i).rawDefines.size(); j++) {
							rowValue = "";
							xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", rowValue);
							
							rowValue = mGroupMessages.get(i).rawDefines.get(j).label;

							xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", rowValue);
							
							rowValue = mGroupMessages.get(i).rawDefines.get(j).value;
							xlsFunc.genExcelFileARowCell(mColNum, 2, "unicode", rowValue);
							
							appendEmptyColumns(3, mColNum);
							
						}
					}
					rowValue = "Message";
					xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", rowValue);
					
					rowValue = mGroupMessages.get(i).rawMessage;
					xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", rowValue);
					
					appendEmptyColumns(2, mColNum);
					
					rowValue = "To";
					xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", rowValue);
					
					appendEmptyColumns(1, mColNum);

					int colNo;
					for (colNo = 0; colNo < mGroupMessages.get(i).columnHeaders.size(); colNo ++) {
						rowValue = mGroupMessages.get(i).columnHeaders.get(colNo);
						xlsFunc.genExcelFileARowCell(mColNum, colNo, "unicode", rowValue);
					}
					appendEmptyColumns(colNo, mColNum);

					for (int rowNo = 0; rowNo < mGroupMessages.get(i).rawContacts.size(); rowNo++) {
						int colNo2;
						for (colNo2 = 0; colNo2 < mGroupMessages.get(i).columnHeaders.size(); colNo2 ++)
						{
							String columnTitle = mGroupMessages.get(i).columnHeaders.get(colNo2);
							String value = "";
							
							if (columnTitle.equalsIgnoreCase("SendResult"))
							{
								int code = mGroupMessages.get(i).rawContacts.get(rowNo).resultCode;
								// -1 prints OK, 0 prints Unsent and any other code prints Failed;
								// ResultCode below shows only that other code, for example 5.
								switch(code)
								{
								case -1:
									value = "OK";
									break;
								case 0:
									value = "Unsent";
									break;
								default:
									value = "Failed";
									break;
								}
							}
							else if (columnTitle.equalsIgnoreCase("ResultCode"))
							{
								int code = mGroupMessages.get(i).rawContacts.get(rowNo).resultCode;
								switch(code)
								{
								case -1:
									value = "";
									break;
								case 0:
									value = "";
									break;
								default:
									value = String.format("%d", code);
									break;
								}
							}
							else if (columnTitle.equalsIgnoreCase("ResultMessage"))
							{
								value = mGroupMessages.get(i).rawContacts.get(rowNo).resultMessage;
								if (value == null)
								{
									value = "";
								}
							}
							else if (columnTitle.equalsIgnoreCase("SendPlugin"))
							{
								int code = mGroupMessages.get(i).rawContacts.get(rowNo).sendPlugin;
								// Plugin 0 is left blank; any other plugin number is printed as a
								// decimal.
								if (code == 0)
								{
									value = "";
								}
								else
								{
									value = String.format("%d", code);
								}
							}
							else if (columnTitle.equalsIgnoreCase("SendTimeStamp"))
							{
								value = mGroupMessages.get(i).rawContacts.get(rowNo).sendTimeStamp;
								if (value == null)
								{
									value = "";
								}
							}
							else if (columnTitle.equalsIgnoreCase("ReplyTime"))
							{
								value = mGroupMessages.get(i).rawContacts.get(rowNo).replyTime;
								if (value == null)
								{
									value = "";
								}
							}
							else if (columnTitle.equalsIgnoreCase("ReplyMessage"))
							{
								value = mGroupMessages.get(i).rawContacts.get(rowNo).replyMessage;
								if (value == null)
								{
									value = "";
								}
							}
							else
							{
								// Any column that is not one of the appended result or reply
								// titles reads the contact's field value at the same index.
								value = mGroupMessages.get(i).rawContacts.get(rowNo).fieldValues.get(colNo2);
							}
							xlsFunc.genExcelFileARowCell(mColNum, colNo2, "unicode", value);
						}
						appendEmptyColumns(colNo2, mColNum);
						
						Message msg = new Message();
						msg.what = HANDLER_SAVEREPLY;
						msg.arg1 = recipientNo++;
						mHandler.sendMessage(msg);

					}
				
				}
				// Finishes the file whose name genExcelFileBegin was given; a zero return then
				// makes run post SAVEREPLY_END.
				xlsFunc.genExcelFileEnd();

				return 0;
			}
		}

	
	}

}
