/*
 * Runs one scheduled bulk-SMS task from a spreadsheet as a started service. onStartCommand takes a
 * wake lock and starts a SendInBackGroundThread for the task id. That thread checks the task
 * record, then loads the recipient groups, from a serialized cache or by parsing the .xls through
 * XlsFuncJNI. It sends each group through MessageService and collects per-contact results from a
 * broadcast receiver. Finally it writes a "_result.xls" workbook. Each stage posts a message to
 * mHandler, which starts the next stage, updates the database and the status-bar notification, and
 * schedules reply checks and the next run of a recurring task.
 */
package com.quasavo.excelsms;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.util.Log;

import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.send_message.MessageService;
import com.quasavo.excelsms.send_message.MessageServiceAccount;
import com.quasavo.excelsms.send_message.MessageServiceAccountCarrier;
import com.quasavo.excelsms.send_message.MessageServiceAccountGV;
import com.quasavo.excelsms.sendplugin.IBinarySendMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A started service only; it runs a separate worker thread for each start command, and all of that
 * thread's state lives in SendInBackGroundThread.
 */
public class SendSMSService extends Service {
	
	public static final String TAG = "SendSMSService";
	/**
	 * Plugin categories indexed by position; SendThread adds one extra carrier account for every
	 * non-null entry from index 1 upward.
	 */
	private String[] mAppsCategory;
	private int mCurrentAppId;
	/**
	 * Reset to null at the start of each send pass; nothing in this service binds with it.
	 */
	private SendServiceConnection mSendServiceConnection;
	/**
	 * Set from the binder in SendServiceConnection.onServiceConnected and cleared on disconnect
	 * and at the start of each send pass.
	 */
	private IBinarySendMessage mSendService;

	/**
	 * Every call replaces the same ongoing, non-clearable notification; tapping it opens the main
	 * activity class with the extra "tabname" set to "schedule".
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void toastOnStatusBar(String title, String text) {
    	// A fixed id, so progress updates, results and errors all overwrite one notification entry
    	// instead of stacking up.
    	int NOTIFICATION_ID = 1;

			Context context = getApplicationContext();
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			@SuppressWarnings("rawtypes")
			Class klass = CommonUtil.mainActivityClass;
			Intent notificationIntent = new Intent(context, klass);
			notificationIntent.putExtra("tabname", "schedule");
			// A unique action makes each Intent differ under filterEquals, so FLAG_CANCEL_CURRENT
			// yields a fresh PendingIntent with the current extras.
			notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			Notification notification = null;
			// Notification.Builder.build() exists only from API 16, the level right after
			// ICE_CREAM_SANDWICH_MR1; older devices use NotificationCompat and getNotification().
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				Notification.Builder builder = new Notification.Builder(context);
				builder.setAutoCancel(false)
						.setContentIntent(pendingIntent)
						.setContentText(text)
						.setContentTitle(title)
						.setOngoing(true)
						.setSmallIcon(CommonUtil.appIcon)
						.setWhen(System.currentTimeMillis());

				notification = builder.build();
				// Ensures the notification can't be swiped away, on top of setOngoing.
				notification.flags |= Notification.FLAG_NO_CLEAR
						| Notification.FLAG_ONGOING_EVENT;

				mNotificationManager.notify(NOTIFICATION_ID, notification);
			} else {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				builder.setAutoCancel(false)
						.setContentIntent(pendingIntent)
						.setContentText(text)
						.setContentTitle(title)
						.setOngoing(true)
						.setSmallIcon(R.drawable.icon)
						.setWhen(System.currentTimeMillis());

				notification = builder.getNotification();
				notification.flags |= Notification.FLAG_NO_CLEAR
						| Notification.FLAG_ONGOING_EVENT;

				mNotificationManager.notify(NOTIFICATION_ID, notification);
			}
	 }

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}

	@Override
	public void onCreate() {
		Log.e(TAG, "start onCreate~~~");

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Keeps the CPU awake for the whole load/send/save pipeline; the handler releases the lock
		// on save end, on error, or when the task status reads -2.
		WakeLocker.acquire(this);

		Log.e(TAG, "start onStart~~~");

		long taskid = intent.getLongExtra("taskid", -1);
		Log.e(TAG, "taskid=" + taskid);

		// If the process dies, the system restarts the service with the same intent, so the task
		// id comes back and LoadThread re-applies the send results already stored.
		int ret = START_REDELIVER_INTENT;

		// Every start command gets its own worker; when two workers handle the same task, the
		// service-id check in SendThread stops the older one.
		SendInBackGroundThread sendInBKTread = new SendInBackGroundThread(taskid);
		sendInBKTread.start();

		return ret;
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "start onDestroy~~~");
		WakeLocker.release();
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.e(TAG, "start onUnbind~~~");

		return super.onUnbind(intent);
	}

	/**
	 * Owns one task's run: runMe → LoadThread → handler → SendThread → handler → SaveThread →
	 * handler, with all stages sharing the fields below.
	 */
	class SendInBackGroundThread extends Thread {

		private long mTaskId;

		public SendInBackGroundThread(long taskId) {
			mTaskId = taskId;

			// Starts the retry budget at zero for this run; LOADSMS_END resets it again before
			// each fresh send pass.
			mRetrySendFailedTimes = 0;
		}

		/**
		 * Maps a result code to notification text: RESULT_OK gives the success string,
		 * RESULT_CANCELED (0, the "not yet sent" code used throughout) gives "", and any other
		 * code gives the failure string.
		 */
		String getSendResult(int resultCode) {
			String sendResult = "";
			if (resultCode == Activity.RESULT_OK)
				sendResult = getString(R.string.smsresult_success);
			else if (resultCode != Activity.RESULT_CANCELED) {
				sendResult = getString(R.string.smsresult_fail);
			}
			return sendResult;
		}

		/**
		 * Native workbook reader and writer, created in runMe; the readers call readExcelFileACell
		 * to position on a cell and then getCellValue/getCellType to read it.
		 */
		private XlsFuncJNI xlsFunc;

		/**
		 * While loading these bound the sheet cursor; SaveThread reuses them as the row and column
		 * counts of the output workbook.
		 */
		private int mRowNum;
		private int mColNum;
		/**
		 * Shared cursor moved by every LoadThread helper; importGroupSMSGetCurrentCell can advance
		 * mRowNo past unreadable rows.
		 */
		private int mRowNo;
		private int mColNo;

		private ScheduleObject mTask;
		private String mImportFileName;
		/**
		 * Set by genSMSResult to the first free result file name; also used as the title of the
		 * final notification.
		 */
		private String mSendResultFileName;
		/**
		 * Delay in milliseconds per SMS part, taken from the task's send speed.
		 */
		private int mSpeedPerMessage;
		/**
		 * Directory of the source file; both the import file and the result workbook are resolved
		 * in it.
		 */
		private String mFilePath;

		/**
		 * Updated by the send loop and by ReceiveTask as results arrive, then recomputed from the
		 * stored result codes once the pass ends.
		 */
		private int mSentSucceed;
		private int mSentFail;
		private String mMessagePhoneNumber;
		private String mMessageBody;
		private String mIdentifier;
		/**
		 * Cleared before each send and set again either by ReceiveTask, when the result belongs to
		 * the awaited contact, or at once when sendMessage fails; SendThread polls it.
		 */
		private volatile Boolean mCanSendNext;
		/**
		 * Group and contact index of the message the send loop is waiting on, so results for
		 * earlier contacts don't release the wait.
		 */
		private int mCurrentMessageNo;
		private int mCurrentContactNo;
		/**
		 * Set when the task status in the database reads -2; it ends the load and send loops and
		 * skips the late-result wait.
		 */
		private Boolean mStopNow;
		/**
		 * Read from preferences at the start of each send pass; when false, per-message progress
		 * notifications are skipped.
		 */
		private Boolean mSendProgressNotification = true;
		/**
		 * Message codes for mHandler; each stage posts BEGIN, progress and END codes, and only the
		 * END codes and errors trigger work.
		 */
		static final int HANDLER_LOADSMS_BEGIN = 1;
		static final int HANDLER_LOADSMS = 2;
		static final int HANDLER_LOADSMS_END = 3;

		
		static final int HANDLER_SENDSMS_BEGIN = 4;
		static final int HANDLER_SENDSMS = 5;
		static final int HANDLER_SENDSMS_END = 6;

		static final int HANDLER_SAVERESULT_BEGIN = 7;
		static final int HANDLER_SAVERESULT = 8;
		static final int HANDLER_SAVERESULT_END = 9;

		/**
		 * Both error codes get the same handling.
		 */
		static final int HANDLER_ERROR = 100;
		static final int HANDLER_IMPORT_ERROR = 101;
		
		/**
		 * Returned when column A of a header row holds text other than a message heading; the load
		 * treats it like "no header here".
		 */
		private static final int IMPORTERROR_INVALID_TEXTMESSAGE = -104;


    	/**
    	 * One entry per block of the sheet: defines, message template, column headers and
    	 * contacts. Each (group index, contact index) pair keys that contact's send-result row in
    	 * the database, and the list is serialized to the data file.
    	 */
    	private ArrayList<RawGroupSMSObject> mGroupMessages;
    	/**
    	 * Path of the serialized mGroupMessages cache, taken from the task.
    	 */
    	private String mGroupMessagesDataFilePath;

		/**
		 * Sends an ordered broadcast with action "ExcelSMSSendTask_Status" so receivers registered
		 * for it can reload the task's state.
		 */
		public void sendRefreshBoardcast() {
			String action = "ExcelSMSSendTask_Status";
			Intent intent = new Intent();
			intent.setAction(action);

			sendOrderedBroadcast(intent, null, null, null, Activity.RESULT_OK, null, null);
		}

		/**
		 * Counts progress messages handled in the current send pass; reset by SENDSMS_BEGIN.
		 */
		private int mSendNo;
		/**
		 * Allows one automatic resend pass: the first SENDSMS_END raises it to 1 and resends, the
		 * second raises it to 2 and saves.
		 */
		private int mRetrySendFailedTimes;

		/**
		 * Created in the field initializer, so it binds to the looper of the thread that
		 * constructs SendInBackGroundThread, the service's main thread in onStartCommand. Handling
		 * on that thread serializes the stage transitions and the database status updates.
		 */
		Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_SENDSMS_END: {
					sendRefreshBoardcast();

					// When the resend preference is on, failed and still-unsent contacts get one
					// more pass before the results are saved.
					if (Boolean.valueOf(AppSharedPrefs.getResendFailedMessages(getApplicationContext())) == true) {
						// Counts every contact not RESULT_OK, so contacts left unsent (code 0)
						// count too.
						int i = getFailedCount();
						if (i>0) {
							mRetrySendFailedTimes++;
							if (mRetrySendFailedTimes < 2) {
								Log.d(TAG, "resend " + i + " failed messages");
								// Turns failures back into unsent contacts so the new SendThread
								// sends them; the break skips SaveThread until that pass posts its
								// own SENDSMS_END.
								resetFailedMessages();
								SendThread sendThread = new SendThread();
								sendThread.start();
								break;
							}
						}
					}

					SaveThread saveThread = new SaveThread();
					saveThread.start();
					break;
				}
				
				// msg.obj carries the formatted "file generated" text from SaveThread.run.
				case HANDLER_SAVERESULT_END: {
					sendRefreshBoardcast();

					String message = (String) msg.obj;
					toastOnStatusBar(mSendResultFileName, message);

					mTask.mErrorMessage = null;

					ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
					// With status -2 the task record is left as it is and only the wake lock is
					// released; otherwise the counters are stored and status becomes 2.
					int status = dbHelper.getTaskStatus(mTask.mTaskId);
					if (status != -2) {
						dbHelper.endHeartBeat(mTask.mTaskId);

						mTask.mSentFail = mSentFail;
						mTask.mSentSucceed = mSentSucceed;
						// Both branches set status 2, so a finished run is marked 2 whether or not
						// every recipient got a result.
						if (mTask.mTotalMessages == mTask.mSentSucceed + mTask.mSentFail) {
							mTask.mStatus = 2;
						} else {
							mTask.mStatus = 2;
						}

						dbHelper.updateTaskStatus(mTask);

						// Releases the wake lock taken in onStartCommand once results are saved;
						// the error path and a stopped task release it as well.
						WakeLocker.release();

						// Reply collection starts mMinutesWaitForReply minutes after the save;
						// with 5 minutes, mReplyStart = now + 300000 ms, and an alarm starts
						// GetSMSReplyService with the task id as request code.
						if (mTask.mGetReplies) {
							// set get reply start
							Date firstStart = new Date();
							mTask.mReplyStart = new Date(
									firstStart.getTime() + 60 * 1000 * mTask.mMinutesWaitForReply);
							dbHelper.updateTaskReply(mTask);

							/* schedule the reply check alarm */
							AlarmManager am = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
							Intent intent = new Intent(SendSMSService.this, GetSMSReplyService.class);

							intent.putExtra("taskid", mTask.mTaskId);

							PendingIntent sender = PendingIntent.getService(SendSMSService.this,
									(int) mTask.mTaskId, intent, 0);

							Calendar currentDateTime = Calendar.getInstance();

							// Only year to minute are set, so the seconds and milliseconds of
							// "now" stay. For a reply start of 10:05:40 checked at 10:00:20, the
							// delay works out to about 300000 ms.
							Calendar pickerDateTime = Calendar.getInstance();
							pickerDateTime.set(mTask.mReplyStart.getYear() + 1900, mTask.mReplyStart
									.getMonth(), mTask.mReplyStart.getDate(), mTask.mReplyStart.getHours(),
									mTask.mReplyStart.getMinutes());

							long occurInMill = pickerDateTime.getTimeInMillis()
									- currentDateTime.getTimeInMillis();
							// A start time already past, or less than a second away, still fires
							// one second from now rather than immediately.
							if (occurInMill < 1000) {
								occurInMill = 1000;
							}

							Log.d("ExcelSMS Get Reply", "start at " + pickerDateTime.getTime());

							// The alarm time is "now" plus the clamped delay, not the picker time
							// itself.
							currentDateTime.setTimeInMillis(currentDateTime.getTimeInMillis() + occurInMill);

							am.set(AlarmManager.RTC_WAKEUP, currentDateTime.getTimeInMillis(), sender);
						}

						// Recurring tasks that have an end date get a new task row for the next
						// occurrence; a null next start means no occurrence remains.
						if (mTask.mStatus != 1
								&& mTask.mStatus == 2
								&& mTask.mFrequency != ScheduleObject.RecurrenceFrequencyNone && mTask.mEndDate != null) {
							Date nextStartDateTime = mTask.getRecurrenceStartDateTime();
							if (nextStartDateTime != null) {
								mTask.mStartDate = nextStartDateTime;

								// add a new task for the next occurrence
								mTask.mStatus = 0;

								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								mTask.mModified = new Date();
								mTask.mTaskId = dbHelper.createTask(mTask);

								sendRefreshBoardcast();

								/* add next time schedule alarm */
								AlarmManager am = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
								// The alarm restarts this same service with the new task id, which
								// begins the whole pipeline again.
								Intent intent = new Intent(SendSMSService.this, SendSMSService.class);

								intent.putExtra("taskid", mTask.mTaskId);

								PendingIntent sender = PendingIntent.getService(SendSMSService.this,
										(int) mTask.mTaskId, intent, 0);

								Calendar currentDateTime = Calendar.getInstance();

								Calendar pickerDateTime = Calendar.getInstance();
								pickerDateTime.set(nextStartDateTime.getYear() + 1900, nextStartDateTime
										.getMonth(), nextStartDateTime.getDate(), nextStartDateTime
										.getHours(), nextStartDateTime.getMinutes());

								long occurInMill = pickerDateTime.getTimeInMillis()
										- currentDateTime.getTimeInMillis();
								if (occurInMill < 1000) {
									occurInMill = 1000;
								}

								Log.d("ExcelSMS", "start at " + pickerDateTime.getTime());

								currentDateTime.setTimeInMillis(currentDateTime.getTimeInMillis() + occurInMill);

								am.set(AlarmManager.RTC_WAKEUP, currentDateTime.getTimeInMillis(), sender);
							}
						}
					} else {
						WakeLocker.release();
					}
					break;
				}

				case HANDLER_SAVERESULT_BEGIN:
					break;

				case HANDLER_SAVERESULT:
					break;

				case HANDLER_LOADSMS_BEGIN:

					break;

				case HANDLER_LOADSMS:
					break;

				// Loading is done; the task total becomes the sum of contacts over all groups.
				// With groups of 3 and 5 contacts it is 8, and multi-number cells already count
				// once per number.
				case HANDLER_LOADSMS_END: {
					ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);

					int recipientsCount = 0;
					for (int i = 0; i < mGroupMessages.size(); i++) {
						recipientsCount += mGroupMessages.get(i).rawContacts.size();
					}
					// The database is written only when the total changed, for example after the
					// lite limit cut the list short.
					if (mTask.mTotalMessages != recipientsCount) {
						mTask.mTotalMessages = recipientsCount;
						dbHelper.updateTaskStatus(mTask);
					}

					// A fresh load starts with the full retry budget before the first send pass.
					mRetrySendFailedTimes = 0;
					SendThread sendThread = new SendThread();
					sendThread.start();
					break;
				}

				case HANDLER_SENDSMS_BEGIN: {
					// Reads the progress preference once per pass, so changing it mid-pass takes
					// effect on the next pass.
					mSendProgressNotification = Boolean.valueOf(AppSharedPrefs.getSendProgressNotification(getApplicationContext()));
					mSendNo = 0;
					break;
				}
				// Handles one result, from the receiver or from an immediate failure: it refreshes
				// the heartbeat, keeps status 9 if the database holds it and otherwise sets 1,
				// then stores the counters.
				case HANDLER_SENDSMS: {
					sendRefreshBoardcast();

					mSendNo++;
					// Sampled when the message is handled; with 3 sent and 1 failed out of 10 the
					// notification reads "4/10 <mobile> <body> <result>".
					int statNum = mSentSucceed + mSentFail;

					ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);

					dbHelper.heartBeat(mTask.mTaskId);
					int status = dbHelper.getTaskStatus(mTask.mTaskId);
					if (status == 9) {
						mTask.mStatus = 9;
					} else {
						mTask.mStatus = 1;
					}

					mTask.mSentSucceed = mSentSucceed;
					mTask.mSentFail = mSentFail;
					mTask.mErrorMessage = "";
					dbHelper.updateTaskStatus(mTask);
					
					@SuppressWarnings("unchecked")
					Map<String, String> mObj = (Map<String, String>) msg.obj;
					String mobile = mObj.get("mobile");
					String body = mObj.get("body");
				
					// arg1 carries the send result code put there by notifySendResult.
					int resultCode = msg.arg1;
					String action = getSendResult(resultCode);

					if (mSendProgressNotification) {
						toastOnStatusBar(mTask.mTaskName, statNum + "/" + mTask.mTotalMessages + " "
								+ mobile + " " + body+ " " + action);
					}
					

					break;
				}
				case HANDLER_IMPORT_ERROR:
				// Errors from runMe arrive with a null obj and leave the task record as it is;
				// mTask may then be null because the task wasn't found, hence the check before
				// endHeartBeat.
				case HANDLER_ERROR: {
					sendRefreshBoardcast();

					ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
					String errorMessage = (String) msg.obj;
					if (errorMessage != null) {
						toastOnStatusBar(getString(R.string.title_error_message), errorMessage);

						mTask.mErrorMessage = errorMessage;
						mTask.mStatus = -1;
						dbHelper.updateTaskStatus(mTask);
					}

					// The heartbeat is ended for any known task, and the wake lock released,
					// whether or not an error text was given.
					if (mTask != null) {
						dbHelper.endHeartBeat(mTask.mTaskId);
					}
					WakeLocker.release();

					break;
				}
				default:
					break;
				}
			}
		};

		/**
		 * One send pass over every contact whose result code is still 0, followed by a wait for
		 * late results and a recount.
		 */
		class SendThread extends Thread {

			/**
			 * Sleeps the given time and swallows interruption, so a wait can't be cut short from
			 * outside; always returns 0.
			 */
			private int doSomeWork(int milliseconds) {
				try {
					Thread.sleep(milliseconds);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return 0;
			}

			/**
			 * Posts a HANDLER_SENDSMS message whose obj maps "mobile" and "body" and whose arg1 is
			 * the result code.
			 */
			private void notifySendResult(String mobile, String body, int resultCode)
			{
				Message msg = new Message();
				msg.what = HANDLER_SENDSMS;

				Map<String, String> mObj = new HashMap<String, String>();
				mObj.put("mobile", mobile);
				mObj.put("body", body);
				msg.obj = mObj;
				
				msg.arg1 = resultCode;

				mHandler.sendMessage(msg);
			}
			
			/**
			 * Receives the per-message sent broadcasts; handed to MessageService before sending
			 * and unregistered after the late-result wait.
			 */
			private BroadcastReceiver mBroadcast;
			public void run() {

				// onReceive only gathers the extras and the result code, then hands the
				// bookkeeping to an AsyncTask so database and content-provider writes happen off
				// the thread that delivers the broadcast.
				mBroadcast = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// Group and contact indexes; the send loop puts the same keys into the
						// extras map it passes to sendMessage.
						int i = intent.getIntExtra("messageNo", 0);
						int j = intent.getIntExtra("contactNo", 0);
						String errorMessage = intent.getStringExtra("errorMessage");
						int resultCode = getResultCode();
						// The number comes from the in-memory contact, not from the broadcast, and
						// the body from the "message" extra.
						String phoneNumber = mGroupMessages.get(i).rawContacts.get(j).mobile;
						String messageBody = intent.getStringExtra("message");
						int errorCode = 0;

						// An intent with no extras throws here; the catch then treats it as
						// errorCode 0, the same value a missing key gives.
						try {
							errorCode = intent.getExtras().getInt("errorCode");
						} catch (Exception e) {
							errorCode = 0;
						}
						
						// Copies the values taken in onReceive so the background work doesn't read
						// the broadcast after onReceive returns.
						class ReceiveTask extends AsyncTask<Object, Integer, Object> {
							private int mTaskResultCode;
							private int mTaskErrorCode;
							private int mTaskMessageNo;
							private int mTaskContactNo;
							private String mTaskErrorMessage;
							private String mTaskPhoneNumber;
							private String mTaskMessageBody;
							public ReceiveTask(int messageNo, int contactNo, int resultCode, int errorCode, String errorMessage, String phoneNumber, String messageBody) {
								mTaskMessageNo = messageNo;
								mTaskContactNo = contactNo;
								mTaskErrorCode = errorCode;
								mTaskErrorMessage = errorMessage;
								mTaskResultCode = resultCode;
								mTaskPhoneNumber = phoneNumber;
								mTaskMessageBody = messageBody;
							}

							/**
							 * Updates counters, the optional sent-box copy, the contact's code,
							 * timestamp and message, and its database row, then notifies the
							 * handler. The contact's stored code is the last result reported for
							 * it.
							 */
							@Override
							protected Object doInBackground(Object... params) {
								ContentValues smsValues;
								int i = mTaskMessageNo;
								int j = mTaskContactNo;
								int resultCode = mTaskResultCode;
								int errorCode = mTaskErrorCode;
								String phoneNumber = mTaskPhoneNumber;
								String messageBody = mTaskMessageBody;
								String errorMessage = mTaskErrorMessage;
								Log.d("ExcelSMS", "onReceive messageNo=" + i + ",contactNo=" + j
										+ " resultCode=" + resultCode + " errorMessage=" + errorMessage);
								Log.d("ExcelSMS", "onReceive originalResult="
										+ mGroupMessages.get(i).rawContacts.get(j).resultCode);

								smsValues = new ContentValues();
								smsValues.put("address", phoneNumber);
								smsValues.put("body", messageBody);

								Boolean saveSms = Boolean.valueOf(AppSharedPrefs.getSaveSMSInSent(SendSMSService.this));
								ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);

								// Counters change only when the code differs from the stored one.
								// For a contact stored as 0, a failure report (1) raises mSentFail
								// to 1, and a later OK report lowers it again and raises
								// mSentSucceed; a repeated OK changes nothing.
								if (resultCode == Activity.RESULT_OK) {
									if (mGroupMessages.get(i).rawContacts.get(j).resultCode != resultCode) {
										if (mGroupMessages.get(i).rawContacts.get(j).resultCode != 0) {
											mSentFail--;
										}
										mSentSucceed++;
										if (saveSms) {
											smsValues.put("status", "0");
											getContentResolver().insert(Uri.parse("content://sms/sent"),
													smsValues);
										}
									}
								} else {
									// A new failure code counts as a failure only if the contact
									// had no result yet; switching from one failure code to
									// another doesn't count twice.
									if (mGroupMessages.get(i).rawContacts.get(j).resultCode != resultCode) {
										if (mGroupMessages.get(i).rawContacts.get(j).resultCode == 0) {
											mSentFail++;
										}
										if (saveSms) {
											smsValues.put("status", "128");
											getContentResolver().insert(Uri.parse("content://sms/sent"),
													smsValues);
										}
									}
								}
								// Only the result for the contact the loop is waiting on releases
								// it; results for earlier contacts just update their records.
								if (mCurrentMessageNo == i && mCurrentContactNo == j) {
									mCanSendNext = true;
								}
								mGroupMessages.get(i).rawContacts.get(j).resultCode = resultCode;
								Log.d("ExcelSMS", "sendSuccess=" + mSentSucceed + ",sendFail=" + mSentFail);

								// Local time in "yyyy-MM-dd HH:mm:ss" form; the same text goes to
								// the contact and to the database row.
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								Date currentDateTime = new Date();
								String value = dateFormat.format(currentDateTime);

								mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp = value;
								mGroupMessages.get(i).rawContacts.get(j).resultMessage = "";

								// A generic failure with a nonzero carrier error code gets
								// "errorCode is N" as its message, for example "errorCode is 17".
								if (resultCode == SmsManager.RESULT_ERROR_GENERIC_FAILURE && errorCode != 0) {
									mGroupMessages.get(i).rawContacts.get(j).resultMessage = String
											.format("errorCode is %d", errorCode);
								}

								// A message sent by the account in the broadcast takes precedence
								// over the error-code text.
								if (errorMessage != null && errorMessage.length() > 0) {
									mGroupMessages.get(i).rawContacts.get(j).resultMessage = errorMessage;
								}
															

								// Updates the existing row for (task, group, contact) if there is
								// one, otherwise creates it, so repeated reports never duplicate
								// rows.
								List<SMSSendResultObject> sendResults = dbHelper.fetchSendResults(mTaskId,
										i, j);
								if (sendResults != null && sendResults.size() > 0) {
									SMSSendResultObject aDetail = sendResults.get(0);
									aDetail.mResult = resultCode;
									aDetail.mServiceAccount = mGroupMessages.get(i).rawContacts
											.get(j).serviceAccount;
									aDetail.mServiceType = mGroupMessages.get(i).rawContacts
											.get(j).serviceType;
									aDetail.mSendTimeStamp = value;
									aDetail.mResultMessage = mGroupMessages.get(i).rawContacts
											.get(j).resultMessage;
									dbHelper.updateSendResult(aDetail);
								} else {
									dbHelper.createSendResult(mTaskId, i, j, resultCode,
											mGroupMessages.get(i).rawContacts.get(j).serviceType,
											mGroupMessages.get(i).rawContacts
													.get(j).serviceAccount, value,
											mGroupMessages.get(i).rawContacts
													.get(j).resultMessage);
								}

								notifySendResult(phoneNumber, messageBody, resultCode);
								
								return null;
							}
						}
						
						ReceiveTask task = new ReceiveTask(i, j, resultCode, errorCode, errorMessage, phoneNumber, messageBody);
						task.execute();
					}
				};

				// Posts BEGIN first so the handler resets mSendNo and reads the progress
				// preference before results start arriving.
				Message sendMsg = new Message();
				sendMsg.what = HANDLER_SENDSMS_BEGIN;
				mHandler.sendMessage(sendMsg);

				ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
				dbHelper.deleteSMSTimeStampADayAgo();

				// Fetches the plugin categories anew for each pass; their indexes become the
				// carrier account names "1", "2", and so on.
				mAppsCategory = CommonUtil.getPluginAppsCategory(SendSMSService.this);
				mCurrentAppId = 0;

				// Passed to every carrier account as its outgoing limit.
				int limit = CommonUtil.getSMSOutgoingCheckMaxCount(SendSMSService.this);
				
				mSendServiceConnection = null;
				mSendService = null;

				int speedPerMessage = mSpeedPerMessage;

				// Must run before any send so the sent broadcasts reach mBroadcast; it is
				// unregistered after the late-result wait.
				MessageService.setMessageSentBoardcast(mBroadcast);
				
				MessageService messageService = new MessageService(SendSMSService.this);

				// Carrier sending is on by default; enabling Google Voice switches it off unless
				// the "send remains via carrier" preference turns it back on.
				Boolean enableCarrier = true;
				
				Boolean enableGV = Boolean.valueOf(AppSharedPrefs.getEnableGoogleVoice(SendSMSService.this));
				if (enableGV) {
					Log.d(TAG, "Enable Google Voice");
					
					String[] gvAccounts = AppSharedPrefs.getGoogleVoiceAccounts(SendSMSService.this);
					if (gvAccounts != null) {
						for (String gvAccount: gvAccounts) {
							MessageServiceAccountGV accountGV = new MessageServiceAccountGV(SendSMSService.this, MessageServiceAccount.TYPE_GOOGLE_VOICE, gvAccount); 
							messageService.addServiceAccount(accountGV);
							
							Log.d(TAG, "Will use Google Voice account : " + gvAccount);
						}
					}
					
					enableCarrier = AppSharedPrefs.getSendRemainsViaCarrier(SendSMSService.this);
				}

				// Account "0" is the default carrier account, plus one account for each non-null
				// category from index 1.
				if (enableCarrier) {
					Log.d(TAG, "Enable Carrier");

					MessageServiceAccountCarrier accountRoot = new MessageServiceAccountCarrier(SendSMSService.this, MessageServiceAccount.TYPE_CARRIER, "0", limit);
					accountRoot.setDefault(true);
					messageService.addServiceAccount(accountRoot);
					for (int i = 1; i < mAppsCategory.length; i++) {
						if ((mAppsCategory[i] != null) || (i == 0) ) {
							MessageServiceAccountCarrier account1 = new MessageServiceAccountCarrier(SendSMSService.this, MessageServiceAccount.TYPE_CARRIER, String.format("%d", i), limit);
							account1.setCategory(mAppsCategory[i]);
		
							messageService.addServiceAccount(account1);
						}
					}
				}
				
				messageService.start();

				
				// Becomes true when the task's stored service id no longer equals mIdentifier,
				// meaning a later worker has taken the task; then this pass stops and posts no
				// SENDSMS_END.
				boolean bDuplicatedService = false;

				mCanSendNext = true;
				mSentFail = 0;
				mSentSucceed = 0;
				// Contacts with a stored result are counted rather than resent, so a resumed task
				// starts with counters matching its earlier results.
				for (int i = 0; !mStopNow && !bDuplicatedService
						&& i < mGroupMessages.size(); i++) {
					for (int j = 0; !mStopNow
							&& j < mGroupMessages.get(i).rawContacts.size(); j++) {
						if (mGroupMessages.get(i).rawContacts.get(j).resultCode == Activity.RESULT_OK) {
							mSentSucceed++;

							continue;
						} else if (mGroupMessages.get(i).rawContacts.get(j).resultCode != 0) {
							mSentFail++;

							continue;
						}

						// The ownership check runs only before contacts that are actually sent,
						// against the id written by runMe.
						bDuplicatedService = true;
						String serviceId = dbHelper.getTaskSendServiceId(mTask.mTaskId);
						if (null != serviceId && null != mIdentifier
								&& serviceId.compareTo(mIdentifier) == 0) {
							bDuplicatedService = false;
						}

						if (bDuplicatedService) {
							/* another service instance has taken over this task */
							Log.d(TAG, "Duplicated SendSMSService, exit.");
							break;
						}

						// While the status reads 9 the loop waits, polling every 4 s and keeping
						// the heartbeat fresh until the status changes.
						int status = dbHelper.getTaskStatus(mTask.mTaskId);
						while (status == 9) {
							doSomeWork(4000);
							dbHelper.heartBeat(mTask.mTaskId);

							status = dbHelper.getTaskStatus(mTask.mTaskId);
						}

						// Status -2 ends both loops; the late-result wait is skipped, but the
						// recount and SENDSMS_END still follow.
						if (status == -2) {
							mStopNow = true;

							break;
						}

						// A per-row "Message" column overrides the group template when non-empty;
						// if several headers are named Message, the last one wins.
						String personalMessage = "";
						for (int k = 0; k < mGroupMessages.get(i).columnHeaders
								.size(); k++) {
							String aHeading = mGroupMessages
									.get(i).columnHeaders.get(k);
							if (aHeading.equalsIgnoreCase("Message")) {
								personalMessage = mGroupMessages.get(i).rawContacts
										.get(j).fieldValues.get(k);
							}
						}

						String messageBody;
						if (personalMessage.length() > 0) {
							messageBody = new String(personalMessage);
						} else {
							messageBody = new String(mGroupMessages.get(i).rawMessage);
						}

						// Placeholders are filled first from defines and then from this contact's
						// columns, so a define wins. With template "Hi {Name}", define Name=Friend
						// and column Name=Ann, the result is "Hi Friend". Label matching ignores
						// spaces.
						String[] tagLabels = CommonUtil.getAllTags(messageBody);
						for (int n = 0; n < tagLabels.length; n++) {
							if (mGroupMessages.get(i).rawDefines.size() > 0) {
								for (int m = 0; m < mGroupMessages.get(i).rawDefines.size(); m++) {
									if (0 == CommonUtil.spaceInsensitiveCompare(
													mGroupMessages.get(i).rawDefines.get(m).label,
													tagLabels[n])) {
										// Placeholders are written as {label}; the match ignores
										// case, and the label is quoted into the pattern.
										String tagValue = "(?i)\\{" + Pattern.quote(tagLabels[n]) + "\\}";
										String replaceValue = mGroupMessages
												.get(i).rawDefines.get(m).value;
										// Quotes $ and backslashes so replaceAll takes the value
										// literally instead of as a group reference.
										replaceValue = Matcher.quoteReplacement(replaceValue);
										messageBody = messageBody.replaceAll(tagValue,
												replaceValue);
									}
								}
							}

							for (int m = 0; m < mGroupMessages.get(i).columnHeaders
									.size(); m++) {
								if (0 == CommonUtil.spaceInsensitiveCompare(mGroupMessages
										.get(i).columnHeaders.get(m),
										tagLabels[n])) {
									String tagValue = "(?i)\\{" + Pattern.quote(tagLabels[n]) + "\\}";
									String replaceValue = mGroupMessages
											.get(i).rawContacts.get(j).fieldValues.get(m);
									replaceValue = Matcher.quoteReplacement(replaceValue);
									messageBody = messageBody.replaceAll(tagValue,
											replaceValue);
								}
							}
						}
						// The body and number of the message just built, the one the result wait
						// refers to.
						mMessageBody=messageBody;
						mMessagePhoneNumber=mGroupMessages
								.get(i).rawContacts.get(j).mobile;

						// Set before sendMessage so a fast result broadcast already sees the right
						// indexes and can set mCanSendNext back.
						mCanSendNext = false;
						mCurrentMessageNo = i;
						mCurrentContactNo = j;
						
						Map<String, Object> extras = new HashMap<String, Object>();
						extras.put("messageNo", i);
						extras.put("contactNo", j);
						extras.put("message", messageBody);

						Boolean sendResult = messageService.sendMessage(mMessagePhoneNumber, messageBody, extras);
						// Records which account took the message; the account type and name are
						// saved with the result and shown in the SendPlugin column.
						MessageServiceAccount account = messageService.getCurrentAccount();
						if (null != account) {
							mGroupMessages.get(i).rawContacts.get(j).serviceType =
									String.format("%d", account.getAccountType());
							mGroupMessages.get(i).rawContacts.get(j).serviceAccount = account.getAccount();
						}
						
						// An immediate refusal records the account's last error code and text,
						// creates a result row with no timestamp and notifies, so there's nothing
						// to wait for.
						if (sendResult == false) {
							mCanSendNext = true;

							mGroupMessages.get(i).rawContacts.get(j).resultCode = messageService.getLastErrorCode();
							mGroupMessages.get(i).rawContacts.get(j).resultMessage = messageService.getLastError();

							mSentFail++;
							dbHelper.createSendResult(mTaskId, i, j, mGroupMessages
									.get(i).rawContacts.get(j).resultCode,
									mGroupMessages.get(i).rawContacts.get(j).serviceType,
									mGroupMessages.get(i).rawContacts.get(j).serviceAccount,
									null, 
									mGroupMessages.get(i).rawContacts.get(j).resultMessage);
							
							notifySendResult(mGroupMessages
									.get(i).rawContacts.get(j).mobile, messageBody, mGroupMessages
									.get(i).rawContacts.get(j).resultCode);
						}

						// Result wait in seconds, 6 unless the account gives its own; the loop
						// polls every 100 ms, so 6 means at most 60 polls, about 6 s.
						int timeOut = 6; 
						if (null != account) {
							timeOut = account.sendMessageTimeOut();
						}
						
						int mcount = 0;

						// Pacing scales with the SMS part count: at 1000 ms per message, a
						// 200-character GSM text splits into 2 parts and waits 2000 ms before the
						// result wait.
						SmsManager mng = SmsManager.getDefault();
						ArrayList<String> msgArray = mng.divideMessage(messageBody);
						if (msgArray != null && msgArray.size() > 0) {
							Log.d(TAG, "wait " + speedPerMessage * msgArray.size() + "ms");
							doSomeWork(speedPerMessage * msgArray.size());
						} else {
							Log.d(TAG, "wait " + speedPerMessage + "ms");
							doSomeWork(speedPerMessage);
						}
						
						Log.d(TAG, "wait for send result");
						// A timeout leaves the contact's code at 0, so it counts as unsent and is
						// covered by the late-result wait below.
						while (!mCanSendNext && mcount < timeOut * 10) {
							mcount++;
							doSomeWork(100);
						}
						if (!mCanSendNext) {
							Log.d(TAG, "wait for send result timeout");
						}

						dbHelper.heartBeat(mTask.mTaskId);
					}
				}

				// Closes the accounts, but the receiver stays registered so results still arriving
				// are recorded.
				messageService.end();

				// Waits for late results up to max(100, unsent) rounds of 18 s, refreshing the
				// heartbeat and stopping as soon as nothing is unsent; with 5 unsent that is up to
				// 30 minutes.
				if (MessageService.messageSentBoardcastIsRegistered()) {
					if (!mStopNow) {
						int unsentCount = getUnsentCount();
						if (unsentCount > 0) {
							int count = 100;
							if (unsentCount > count)
								count = unsentCount;
							
							for (int n = 0; !mStopNow && n < count;  n++) {
								doSomeWork(18000);
								dbHelper.heartBeat(mTask.mTaskId);
								
								if (getUnsentCount() == 0)
									break;
							}
						}
					}
					
					MessageService.unregisterMessageSentBoardcast(SendSMSService.this);
				}
				
				// After a further 30 s pause, the counters are rebuilt from the stored codes, so
				// the handler stores totals that match the per-contact results.
				if (!bDuplicatedService) {
					doSomeWork(30000);

					mSentFail = 0;
					mSentSucceed = 0;
					for (int i = 0; i < mGroupMessages.size(); i++) {
						for (int j = 0; j < mGroupMessages.get(i).rawContacts
								.size(); j++) {
							if (mGroupMessages.get(i).rawContacts.get(j).resultCode == Activity.RESULT_OK) {
								mSentSucceed++;
							} else if (mGroupMessages.get(i).rawContacts.get(j).resultCode != 0) {
								mSentFail++;
							}
						}
					}

					Message msg = new Message();
					msg.what = HANDLER_SENDSMS_END;
					mHandler.sendMessage(msg);
				}
			}
		}

		/**
		 * Counts contacts not RESULT_OK, including those with no result yet.
		 */
		private int getFailedCount()
		{
			int count = 0;
			for (int i = 0; i < mGroupMessages.size(); i++) {
				for (int j = 0; j < mGroupMessages.get(i).rawContacts.size(); j++) {
					if (mGroupMessages.get(i).rawContacts.get(j).resultCode != Activity.RESULT_OK)
						count++;
				}
			}

			return count;
		}
		
		/**
		 * Turns every contact that isn't RESULT_OK back into an unsent one, with no service or
		 * timestamp. It drops the matching send-result rows and zeroes the task's failure count
		 * and error text, so the resend pass starts clean.
		 */
		private void resetFailedMessages() {
			for (int i = 0; i < mGroupMessages.size(); i++) {
				for (int j = 0; j < mGroupMessages.get(i).rawContacts.size(); j++) {
					if (mGroupMessages.get(i).rawContacts.get(j).resultCode != Activity.RESULT_OK) {
						mGroupMessages.get(i).rawContacts.get(j).resultCode = 0;
						mGroupMessages.get(i).rawContacts.get(j).serviceType = null;
						mGroupMessages.get(i).rawContacts.get(j).serviceAccount = null;
						mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp = null;
					}
				}
			}
			
			ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
			// RESULT_OK is passed as the code whose rows this helper call works against.
			dbHelper.deleteFailedSendResult(mTaskId, Activity.RESULT_OK);
			
			mTask.mSentFail = 0;
			mTask.mErrorMessage = "";
			dbHelper.updateTaskStatus(mTask);
		}
		
		/**
		 * Unsent means code 0 with no timestamp; a contact whose result was reported keeps a
		 * timestamp even when the report failed.
		 */
		private int getUnsentCount()
		{
			int unsent = 0;
			for (int i = 0; i < mGroupMessages.size(); i++) {
				for (int j = 0; j < mGroupMessages.get(i).rawContacts.size(); j++) {
					if ((mGroupMessages.get(i).rawContacts.get(j).resultCode == 0)
							&& (mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp == null))
						unsent++;
				}
			}
			
			Log.d(TAG, "unsent count = " + unsent);
			return unsent;
		}
		
		
		/**
		 * Writes the groups with their result columns to a new workbook beside the source file,
		 * then reports success or failure to the handler.
		 */
		class SaveThread extends Thread {

			/**
			 * Pads the current row with empty cells from fromCol up to toCol - 1, so every row
			 * written has mColNum cells.
			 */
			public void appendEmptyColumns(int fromCol, int toCol)
			{
				for (int i = fromCol; i < toCol; i ++) {
					String value = "";
					xlsFunc.genExcelFileARowCell(mColNum,  i, "unicode", value);
				}
			}
			
			/**
			 * Returns 0 after writing the whole workbook, or the nonzero code from
			 * genExcelFileBegin, in which case nothing is written.
			 */
			public int genSMSResult()
			{
				mRowNum  = 0;
				mColNum = 0;
				boolean existColumn = false;
				for (int i=0; i<mGroupMessages.size(); i++) {
					// Rows per group: one each for the Message, To and header rows, one per
					// contact, and a Define row plus one per define. 2 defines and 10 contacts
					// give 16.
					mRowNum += mGroupMessages.get(i).rawContacts.size() + 3;
					if ((mGroupMessages.get(i).rawDefines != null)&&(mGroupMessages.get(i).rawDefines.size() > 0)) {
						mRowNum += mGroupMessages.get(i).rawDefines.size() + 1;
					}
					for (int k=0; k<mGroupMessages.get(i).columnHeaders.size(); k++) {
						String aHeading = mGroupMessages.get(i).columnHeaders.get(k);
						if (aHeading.equalsIgnoreCase("SendResult")) {
							existColumn = true;
						}
					}
					if (mGroupMessages.get(i).columnHeaders.size() > mColNum) {
						mColNum = mGroupMessages.get(i).columnHeaders.size();
					}
				}
				// The five result headers are appended to every group only when no group already
				// has a SendResult column; the width grows by 5.
				if (!existColumn) {
					mColNum += 5;
					for (int i=0; i<mGroupMessages.size(); i++) {
						mGroupMessages.get(i).columnHeaders.add("SendResult");
						mGroupMessages.get(i).columnHeaders.add("ResultCode");
						mGroupMessages.get(i).columnHeaders.add("ResultMessage");
						mGroupMessages.get(i).columnHeaders.add("SendPlugin");
						mGroupMessages.get(i).columnHeaders.add("SendTimeStamp");
					}
				}
				
				mRowNo = 0;
				int smsno = 0;

				// Drops the last four characters (the extension) of the task name: "list.xls"
				// becomes "list_result.xls", then "list_1_result.xls", "list_2_result.xls" until a
				// name is free.
				mSendResultFileName = mImportFileName.substring(0, mImportFileName.length() - 4)
						+ "_result.xls";
				int index = 0;

				File mSendResultFilePath = null;
				while (true) {
					File testFile = new File(mFilePath, mSendResultFileName);
					if (!testFile.exists()) {
						mSendResultFilePath = testFile;

						break;
					}

					index++;

					mSendResultFileName = mImportFileName.substring(0, mImportFileName.length() - 4)
							+ "_" + index + "_result.xls";
				}

				mTask.mSMSResultFilePath = mSendResultFilePath.getAbsolutePath();
				// The chosen path is stored on the task before writing, and the handler saves it
				// with the final status.
				int ret = xlsFunc.genExcelFileBegin(mTask.mSMSResultFilePath, mRowNum, mColNum);
				if  (ret != 0)
					return ret;
					
				for (int i=0; i<mGroupMessages.size(); i++) {

					// fill defines
					String value;
					// Define block: a "Define" row, then one row per define with column A empty,
					// the label in B and the value in C, which is the layout importGroupSMSDefine
					// reads back.
					if ((mGroupMessages.get(i).rawDefines != null)&&(mGroupMessages.get(i).rawDefines.size() > 0)) {
						value = "Define";
						xlsFunc.genExcelFileARowCell(mColNum,  0, "unicode", value);
						appendEmptyColumns(1, mColNum);
						for (int k=0; k<mGroupMessages.get(i).rawDefines.size(); k++) {
							value = "";
							xlsFunc.genExcelFileARowCell(mColNum,  0, "unicode", value);
							value = mGroupMessages.get(i).rawDefines.get(k).label;
							xlsFunc.genExcelFileARowCell(mColNum,  1, "unicode", value);
							value = mGroupMessages.get(i).rawDefines.get(k).value;
							xlsFunc.genExcelFileARowCell(mColNum,  2, "unicode", value);
							appendEmptyColumns(3, mColNum);
						}
					}

					// fill message
					value = "Message";
					// Message row: "Message" in A and the template in B; then a row with "To" in
					// A, then the headers.
					xlsFunc.genExcelFileARowCell(mColNum,  0, "unicode", value);
					value = mGroupMessages.get(i).rawMessage;
					xlsFunc.genExcelFileARowCell(mColNum,  1, "unicode", value);
					appendEmptyColumns(2, mColNum);
					
					// fill columns
					value = "To";
					xlsFunc.genExcelFileARowCell(mColNum,  0, "unicode", value);
					appendEmptyColumns(1, mColNum);
					int l = 0;
					for (l=0; l<mGroupMessages.get(i).columnHeaders.size(); l++) {
						String heading = mGroupMessages.get(i).columnHeaders.get(l);
						xlsFunc.genExcelFileARowCell(mColNum,  l, "unicode", heading);
					}
					appendEmptyColumns(l, mColNum);

                    // fill contacts
					for (int j=0; j<mGroupMessages.get(i).rawContacts.size(); j++) {
						
						int k;
	                    for (k=0; k<mGroupMessages.get(i).columnHeaders.size(); k++) {
	                    	String aHeading = mGroupMessages.get(i).columnHeaders.get(k);
	                    	// Result columns come from the in-memory contact: code 0 is written as
	                    	// "Unsent", RESULT_OK as "OK" and any other code as "Failed".
	                    	if (aHeading.equalsIgnoreCase("SendResult")) {
								int result =mGroupMessages.get(i).rawContacts.get(j).resultCode;
								if (result == Activity.RESULT_OK) {
									value = "OK";
								} else if (result != Activity.RESULT_CANCELED) {
									value = "Failed";
								} else {
									value = "Unsent";
								}
							} else if (aHeading.equalsIgnoreCase("ResultCode")) {
								// The numeric code is written only for failures, so a re-import
								// maps only "OK" rows back to a stored success.
								int result =mGroupMessages.get(i).rawContacts.get(j).resultCode;
								if (result == Activity.RESULT_OK || result == Activity.RESULT_CANCELED) {
									value = "";
								} else {
									value = String.format("%d", result); 
								}
							} else if (aHeading.equalsIgnoreCase("ResultMessage")) {
								String errorMessage =mGroupMessages.get(i).rawContacts.get(j).resultMessage;
								if (errorMessage == null) {
									value = "";
								} else {
									value = errorMessage;
								}
							} else if (aHeading.equalsIgnoreCase("SendPlugin")) {
								value = mGroupMessages.get(i).rawContacts.get(j).serviceAccount;
								if (value == null) {
									value = "";
								}
							} else if (aHeading.equalsIgnoreCase("SendTimeStamp")) {
								String sendTimeStamp =mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp;
								if (sendTimeStamp == null) {
									value = "";
								} else {
									value = sendTimeStamp;
								}
							} else if (aHeading.equalsIgnoreCase("Mobile") ||
									aHeading.equalsIgnoreCase(AppSharedPrefs.getMobileColumnTitle(SendSMSService.this))) {
								// Each number of a multi-number cell has its own row.
								value = mGroupMessages.get(i).rawContacts.get(j).mobile;
							} else {
								// Appended result headers are all matched above, so fieldValues is
								// read only for columns that came from the sheet.
								value = mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
							}
							
	                    	xlsFunc.genExcelFileARowCell(mColNum,  k, "unicode", value);
	                    }
	                    
						appendEmptyColumns(k, mColNum);

						// Progress only; arg1 is the running row count across groups, and the
						// handler ignores it.
						Message msg = new Message();
						msg.what = HANDLER_SAVERESULT;
						msg.arg1 = smsno;

						smsno++;

						mHandler.sendMessage(msg);
					}
				}
				xlsFunc.genExcelFileEnd();
				
				return 0;
			}

			/**
			 * Reports the file name in either outcome: a failed write goes through HANDLER_ERROR,
			 * which marks the task -1.
			 */
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = HANDLER_SAVERESULT_BEGIN;

				mHandler.sendMessage(msg);

				int ret = genSMSResult();
				if (ret != 0) {
					String errorMessage;

					msg = new Message();
					msg.what = HANDLER_ERROR;

					errorMessage = getString(R.string.gen_file_fail);
					errorMessage = String.format(errorMessage, mSendResultFileName);
					msg.obj = errorMessage;

					mHandler.sendMessage(msg);
				} else {
					msg = new Message();
					msg.what = HANDLER_SAVERESULT_END;

					String errorMessage;
					errorMessage = getString(R.string.gen_file_succeed);
					errorMessage = String.format(errorMessage, mSendResultFileName);
					msg.obj = errorMessage;

					mHandler.sendMessage(msg);
				}
			}

		}

		
		/**
		 * Fills mGroupMessages from the cache or the workbook, re-applies stored send results,
		 * then posts LOADSMS_END.
		 */
		class LoadThread extends Thread {
			
			/**
			 * The handler shows the text, sets the task status to -1 and releases the wake lock.
			 */
			public void importFailed(String errorMessage)
			{
				Message msg = new Message();
				msg.what = HANDLER_IMPORT_ERROR;
				msg.obj = errorMessage;
				
				mHandler.sendMessage(msg);
			}
			
			/**
			 * Turns a 0-based column into letters: 0 → "A", 25 → "Z", 26 → "AA", 52 → "BA"; two
			 * letters reach only up to 701 → "ZZ".
			 */
			public String colNameInExcel(int colNo)
			{
				String AZ = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

				int index = colNo % 26;
				int pre = colNo / 26;
				String colName = "";
				if (pre > 0) {
					colName += AZ.substring(pre - 1, pre);
				}
				colName += AZ.substring(index, index+1);
								
				return colName;
			}
			
			/**
			 * Returns 1 and appends the trimmed text of the cursor cell, 0 when there is nothing
			 * to read, or -1 after reporting a read error. A -1 from the reader moves mRowNo down
			 * to the next row it can read, which callers detect by watching mRowNo.
			 */
			public int importGroupSMSGetCurrentCell(StringBuilder theValue) {
				int retValue = 0;

				if ((mRowNo >= mRowNum) || (mColNo >= mColNum)) {
					return 0;
				}

				retValue = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if (retValue == -1) {
					mRowNo++;
					while (mRowNo < mRowNum) {
						retValue = xlsFunc.readExcelFileACell(mRowNo, mColNo);
						if (retValue != -1) {
							break;
						}
						mRowNo++;
					} 
				}
				if ((retValue == 0) || (retValue == -2) || (retValue == -1)) {
					// eof or empty
					return 0;
				} else if (retValue != 1) {
					// invalid file format
					String colName = colNameInExcel(mColNo) + (mRowNo + 1);
					String message = getString(R.string.error_get_cellvalue);
					message = String.format(message, colName, -1 * retValue);
					importFailed(message);

					return -1;
				}

				String value;

				value = xlsFunc.getCellValue();
				String aType;
				aType = xlsFunc.getCellType();
				// Numeric cells are printed with no decimals, so a phone number stored as
				// 4155550123.0 becomes "4155550123".
				if (aType.compareToIgnoreCase("decimal") == 0) {
					double aDouble = new Double(value);
					value = String.format("%.0f", aDouble);
				}

				// A cell holding only spaces counts as empty.
				value = value.trim();
				if (value.length() == 0) {
					// empty string
					return 0;
				}

				theValue.append(value);

				// other valid value
				return 1;
			}

			/**
			 * Checks that the cursor cell equals value, ignoring case and surrounding spaces;
			 * returns 0 on a match and -1 after reporting any mismatch, missing cell or read
			 * error.
			 */
			public int importGroupSMSCurrentCellIs(String value) {
				int retValue = 0;

				if ((mRowNo >= mRowNum) || (mColNo >= mColNum)) {
					// eof or empty
					String colName = colNameInExcel(mColNo) + (mRowNo + 1);
					String message = getString(R.string.error_invalid_fileformat);
					message = String.format(message, value, colName);
					importFailed(message);
					return -1;
				}

				// Skips unreadable rows in the same way as importGroupSMSGetCurrentCell.
				retValue = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if (retValue == -1) {
					mRowNo++;
					while (mRowNo < mRowNum) {
						retValue = xlsFunc.readExcelFileACell(mRowNo, mColNo);
						if (retValue != -1) {
							break;
						}
						mRowNo++;
					} 
				}
				if ((retValue == 0) || (retValue == -2) || (retValue == -1)) {
					// eof or empty
					String colName = colNameInExcel(mColNo) + (mRowNo + 1);
					String message = getString(R.string.error_value_should_be);
					message = String.format(message, value, colName);
					importFailed(message);
					return -1;
				} else if (retValue != 1) {
					// invalid file format
					String colName = colNameInExcel(mColNo) + (mRowNo + 1);
					String message = getString(R.string.error_get_cellvalue);
					message = String.format(message, colName, -1 * retValue);
					importFailed(message);

					return -1;
				}

				String currentValue;

				currentValue = xlsFunc.getCellValue();

				currentValue = currentValue.trim();
				// Any text other than the expected one, such as "Phone" where "To" is required,
				// stops the import.
				if (!currentValue.equalsIgnoreCase(value)) {
					// not equal
					String colName = colNameInExcel(mColNo) + (mRowNo + 1);
					String message = getString(R.string.error_value_should_be);
					message = String.format(message, value, colName);
					importFailed(message);
					return -1;
				}

				return 0;
			}

			/**
			 * Returns 1 with the text after a "Message" header, 0 at end of sheet or on an empty
			 * row, IMPORTERROR_INVALID_TEXTMESSAGE when column A holds other text, and -1 after a
			 * reported error.
			 */
			public int importGroupSMSMessage(StringBuilder theMessage) {
				int retValue = 0;

				String value;

				// read message head
				mColNo = 0;
				// Scans column A from the current row, skipping rows the reader rejects with -1;
				// three spellings count as a message heading.
				while (mRowNo < mRowNum) {
					retValue = xlsFunc.readExcelFileACell(mRowNo, mColNo);
					if (retValue == -1) {
						mRowNo++;
						continue;
					}
					if (retValue == -2) {
						// empty
						break;
					}
					if (retValue != 1) {
						// invalid file format
						String colName = colNameInExcel(mColNo) + (mRowNo + 1);
						String message = getString(R.string.error_get_cellvalue);
						message = String.format(message, colName, -1 * retValue);
	
						importFailed(message);
						return -1;
					}
	
					String aType;
					aType = xlsFunc.getCellType();
					value = xlsFunc.getCellValue();
					value = value.trim();
					if ((value.equalsIgnoreCase("Message")) 
							|| (value.equalsIgnoreCase("Short Message"))
							|| (value.equalsIgnoreCase("ShortMessage"))) {
						break;
					}
					// doesn't match
					return IMPORTERROR_INVALID_TEXTMESSAGE;
				}

				if (mRowNo >= mRowNum) {
					return 0;
				}

				// read message
				mColNo = 1;
				// The text in column B of the heading row becomes the template; mRowNo is left on
				// the heading row for the caller to advance.
				retValue = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if ((retValue == 0) || (retValue == 1)) {
					value = xlsFunc.getCellValue();
					value = value.trim();
					
					theMessage.append(value);
				} else {
					// invalid file format
					String colName = colNameInExcel(mColNo) + (mRowNo + 1);
					String message = getString(R.string.error_get_cellvalue);
					message = String.format(message, colName, -1 * retValue);

					importFailed(message);
					return -1;
				}

				return 1;
			}

			/**
			 * Returns the label/value pairs of a "Define" block starting at mRowNo, or an empty
			 * list. Every problem just ends the block, so this never reports an error. With no
			 * Define heading, mRowNo stays on that row.
			 */
			public ArrayList<LabelValueObject> importGroupSMSDefine() {
				int retValue = 0;

				ArrayList<LabelValueObject> rawDefines = new ArrayList<LabelValueObject>();
				String value;

				// read define head
				mColNo = 0;
				while (mRowNo < mRowNum) {
					retValue = xlsFunc.readExcelFileACell(mRowNo, mColNo);
					if (retValue == -1) {
						mRowNo++;
						continue;
					}
					if (retValue == -2) {
						// bypass empty line
						break;
					}
					if (retValue != 1) {
						// invalid file format
						return rawDefines;
					}

					value = xlsFunc.getCellValue();
					value = value.trim();
					// Any other text in column A ends the check without moving the cursor, so the
					// message parser reads the same row next.
					if (!value.equalsIgnoreCase("Define")) {
						// doesn't match
						return rawDefines;
					}
					break;
				}
				if (mRowNo >= mRowNum) {
					return rawDefines;
				}

				// read defines
				mRowNo++;
				// Each define row needs at least three columns, no text in column A (which would
				// start the next block) and none in column D.
				while (mRowNo < mRowNum) {

					retValue = xlsFunc.readExcelFileARowColNum(mRowNo);

					if (retValue != 1) {
						// invalid file format
						return rawDefines;
					}

					int startCol = xlsFunc.getFirstCol();
					int endCol = xlsFunc.getLastCol();

					if (endCol < 3) {
						// invalid file format
						return rawDefines;
					}
					
					mColNo = 0;
					retValue = xlsFunc.readExcelFileACell(mRowNo, mColNo);

					if (retValue == 1) {
						return rawDefines;
					}

					mColNo = 3;
					retValue = xlsFunc.readExcelFileACell(mRowNo, mColNo);
					if (retValue == 1) {
						return rawDefines;
					}
					// Narrows the row to columns B and C: B holds the label and C the value. The
					// load loop later resets mColNum from the header row.
					mColNum = 3;
					
					int lastrow = mRowNo;
					String aHeading = "";
					for (mColNo = 1; mColNo < mColNum; mColNo++) {
						StringBuilder aValue = new StringBuilder();
						retValue = importGroupSMSGetCurrentCell(aValue);
						// If reading the cell skipped ahead to a later row, this steps back one so
						// the mRowNo++ below lands on that row and it is examined as a define row.
						if (lastrow != mRowNo) {
							// next row
							mRowNo--;
							break;
						}
						if (retValue == 1) {
							// valid text
							if ((aValue.length() == 0)&&(mColNo == 1)) {
								// doesn't have define
								break;
							}
							
							if (mColNo == 1){
								aHeading = aValue.toString();
							} else {
								LabelValueObject aLabelValue = new LabelValueObject();
								aLabelValue.label = aHeading;
								aLabelValue.value = aValue.toString();
								rawDefines.add(aLabelValue);
							}
						} else {
							// invalid
							break;
						}
					}
					
					// A row with a missing label or value still advances; the block ends only at
					// one of the conditions above or at the end of the sheet.
					mRowNo++;
				}
				return rawDefines;
			}


			/**
			 * Opens the workbook and reads blocks until the end of the sheet, each made of
			 * optional defines, an optional Message row followed by a "To" row, a header row, and
			 * contact rows. Returns 0 or a negative code after an error has been reported.
			 */
			public int importRawGroupSMSBegin() {
				int retValue = 0;

				File importFile = new File(mFilePath, mImportFileName);
				retValue = xlsFunc.readExcelFileBegin(importFile.getAbsolutePath());
				if (retValue != 0) {
					String message = getString(R.string.error_not_97_2003_excel);
					message = String.format(message, mImportFileName);
					importFailed(message);
					return -1;
				}

				int rows;
				// Only the last row is used as the row count.
				rows = xlsFunc.getFirstRow();
				rows = xlsFunc.getLastRow();

				mRowNum = rows;
				// A provisional width for the cell-reading bounds before any header row has been
				// measured.
				mColNum = 8;

				if (mRowNum == 0) {
					String message = getString(R.string.error_file_is_empty);
					message = String.format(message, mImportFileName);
					importFailed(message);
					return -1;
				}

				Message msg = new Message();
				msg.what = HANDLER_LOADSMS_BEGIN;
				msg.arg1 = mRowNum;
				mHandler.sendMessage(msg);

				/* load sms */
				int totalCount = 0;
				mGroupMessages = new ArrayList<RawGroupSMSObject>();

				String rawMessage = "";

				// A custom mobile header from preferences is accepted beside the literal "Mobile".
				String mobileColumnTitle = AppSharedPrefs.getMobileColumnTitle(SendSMSService.this);
				if (null == mobileColumnTitle) {
					mobileColumnTitle = "Mobile";
				}
				
				ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
				while (mRowNo < mRowNum) {
					if (mStopNow) {
						break;
					}

					msg = new Message();
					msg.what = HANDLER_LOADSMS;
					msg.arg1 = mRowNo;

					mHandler.sendMessage(msg);

					/* read message and define */
					mColNo = 0;
					
					// The defines of this block; a block without a Define heading gets an empty
					// list.
					ArrayList<LabelValueObject> rawDefines = importGroupSMSDefine();

					// read message
					StringBuilder aRawMessage = new StringBuilder();
					// Without a message heading, the previous block's template is kept and the
					// current row is read as the header row, so a sheet can start directly with
					// headers and a per-row Message column.
					retValue = importGroupSMSMessage(aRawMessage);
					if ((retValue == 0) || (retValue == IMPORTERROR_INVALID_TEXTMESSAGE)) {
						// no message header here, keep the previous message
					} else if (retValue != 1) {
						return retValue;
					} else {
					    rawMessage = aRawMessage.toString().trim();
						// The template row is followed by a row with "To" in column A, and the
						// header row comes after that.
						mRowNo++;
						
						mColNo = 0;
						retValue = importGroupSMSCurrentCellIs("To");
						if (retValue != 0) {
							return retValue;
						}

						mRowNo++;
					}
					
					// The header row's last column sets mColNum for the header and contact reads
					// of this block.
					retValue = xlsFunc.readExcelFileARowColNum(mRowNo);

					if (retValue != 1) {
						// invalid file format
						String message = getString(R.string.error_not_97_2003_excel_errorcode);
						message = String.format(message, mImportFileName, retValue);
						importFailed(message);
						return -1;
					}

					int startCol = xlsFunc.getFirstCol();
					int endCol = xlsFunc.getLastCol();
					
					mColNum = endCol;

					// read column headers
					ArrayList<String> columnHeaders = new ArrayList<String>();
					mColNo = 0;
					// Empty header cells become "" so header indexes stay aligned with field
					// values; "ShortMessage" and "Message" both become "Message".
					while (mColNo < mColNum) {
						StringBuilder aHeader = new StringBuilder();
						retValue = importGroupSMSGetCurrentCell(aHeader);
						if (retValue == 0) {
							columnHeaders.add("");
						} else if (retValue == 1) {
						    String aHeading = aHeader.toString();
						    if ((aHeading.equalsIgnoreCase("ShortMessage"))
									|| (aHeading.equalsIgnoreCase("Message"))) {
								aHeading = "Message";
							}

							columnHeaders.add(aHeading);
						} else {
							return retValue;
						}

						mColNo++;
					}
					if (columnHeaders.isEmpty()) {
						// no any columns
						String message = getString(R.string.error_not_found_column_header);
						message = String.format(message, mRowNo + 1);
						importFailed(message);
						return -1;
					}

		                     // find mobile column
		                     mColNo = 0;
					// The first header equal to "Mobile" or the configured title marks the mobile
					// column; a block without one stops the whole import.
					while (mColNo < mColNum) {
						String aHeading = columnHeaders.get(mColNo);
                         if (aHeading.equalsIgnoreCase("Mobile") || aHeading.equalsIgnoreCase(mobileColumnTitle)) {
				         	break;
						}
						
						mColNo++;
					}
					if (mColNo >= mColNum) {
						// no mobile column
						String message = getString(R.string.error_not_found_mobile);
						message = String.format(message, mRowNo + 1);
						importFailed(message);
						return -1;
					}

					// read sms contacts
					ArrayList<RawContactObject> rawContacts = new ArrayList<RawContactObject>();
					mRowNo++;
					// Contact rows continue until column A holds "Define" or a message heading,
					// which leaves mRowNo on that row for the next block, or until the sheet ends.
					while (mRowNo < mRowNum) {
						dbHelper.heartBeat(mTask.mTaskId);

						msg = new Message();
						msg.what = HANDLER_LOADSMS;
						msg.arg1 = mRowNo;
						mHandler.sendMessage(msg);

						// read mobile
						String mobileListString = null;
						String newRawMessage = "";
						mColNo = 0;
						
						StringBuilder aValue = new StringBuilder();
						retValue = importGroupSMSGetCurrentCell(aValue);
						if ((retValue == 0) || (retValue == 1)) {
						    String value = aValue.toString();
						    if ((retValue == 1)&&(value.equalsIgnoreCase("Define") 
									|| (value.equalsIgnoreCase("Message"))
									|| (value.equalsIgnoreCase("Short Message"))
									|| (value.equalsIgnoreCase("ShortMessage")))) {
								break;
							}
						} else {
							return retValue;
						}
						
						ArrayList<String> fieldValues = new ArrayList<String>();
						int sendResultCode = 0;
						String sendTimeStamp = null;
						String serviceAccount = null;
						mColNo = 0;
						// Reads every column of the row; the SendResult, ResultCode, SendPlugin
						// and SendTimeStamp columns of an earlier result workbook are picked up,
						// so re-importing it resumes.
						while (mColNo < mColNum) {
							aValue = new StringBuilder();
							retValue = importGroupSMSGetCurrentCell(aValue);
							String value;
							if (retValue == 0) {
								// empty
								value = "";
							} else if (retValue == 1) {
								value = aValue.toString();
							} else {
								return retValue;
							}

							value = value.trim();
							String aHeading = columnHeaders.get(mColNo);
                            if ((aHeading.equalsIgnoreCase("Mobile")) || (aHeading.equalsIgnoreCase(mobileColumnTitle))) {
								mobileListString = value;
							}
							if (aHeading.equalsIgnoreCase("Message")) {
								newRawMessage = value.trim();
							}
					    	// "OK" maps to RESULT_OK and "Failed" to RESULT_FIRST_USER, and a
					    	// numeric ResultCode further right replaces either; only RESULT_OK
					    	// survives the reset below.
					    	if ((aHeading.equalsIgnoreCase("SendResult"))) {
								if (value.equalsIgnoreCase("OK")) {
									sendResultCode = Activity.RESULT_OK;
								} else if (value.equalsIgnoreCase("Failed")) {
									sendResultCode = Activity.RESULT_FIRST_USER;
								} 
							} 
					    	if ((aHeading.equalsIgnoreCase("ResultCode"))) {
					    		if (value.length() > 0) {
					    			try {
					    					
					    				sendResultCode = Integer.parseInt(value);
					    					
					    			} catch (NumberFormatException ex) {
					    			} 
					    		} 
							} 
					    	if ((aHeading.equalsIgnoreCase("SendPlugin"))) {
					    		if (value.length() > 0) {
					    			serviceAccount = value;
					    		} 
							} 
					    	if (aHeading.equalsIgnoreCase("SendTimeStamp")) {
					    		if (value.length() > 0) {
					    			sendTimeStamp = value;
					    		} 
							} 

							
							fieldValues.add(value);

							mColNo++;
						}
						// Rows with a missing or blank mobile cell are skipped without error.
						if (mobileListString == null) {
							// non mobile
							mRowNo++;
							continue;
						} else {
							if (mobileListString.length() == 0) {
								mRowNo++;
								continue;
							}
						}
						// A row is sendable only if it has its own message or the block has a
						// template.
						if ((newRawMessage.length() == 0)&&(rawMessage.length() == 0)) {
							// non message
							mRowNo++;
							continue;
						}

						// A cell with several numbers on separate lines becomes one contact per
						// number; all those contacts share the same fieldValues list object.
						String[] mobileList = mobileListString.split("[\n]");
						for (String aMobile : mobileList) {
							RawContactObject aContact = new RawContactObject();
							aContact.mobile = aMobile;
							aContact.fieldValues = fieldValues;
							aContact.resultCode = sendResultCode;
							aContact.serviceAccount = serviceAccount;
							aContact.sendTimeStamp = sendTimeStamp;
							
							// Anything but a stored success is reset to unsent, so failures read
							// from an earlier result file are sent again.
							if (aContact.resultCode != Activity.RESULT_OK) {
								aContact.resultCode = 0;
								aContact.serviceType = null;
								aContact.serviceAccount = null;
								aContact.sendTimeStamp = null;
							}
							
							rawContacts.add(aContact);

							totalCount++;

							// In the lite build without the upgrade, loading stops at 120 contacts
							// in total: a row with 3 numbers reached at 119 contributes only its
							// first.
							if ((MainActivity.isLite) && (!CommonUtil.upgradedToPro) && (totalCount >= 120)) {
								break;
							}
						}
						
						
						if ((MainActivity.isLite) && (!CommonUtil.upgradedToPro) && (totalCount >= 120)) {
							break;
						}

						mRowNo++;
					}
					
					// A block without sendable contacts is dropped; mRowNo is already at the next
					// block's first row, so the loop just continues.
					if (rawContacts.size() == 0) {
                    	// non contacts
						continue;
					}

					RawGroupSMSObject aGroupMessage = new RawGroupSMSObject();
					aGroupMessage.rawDefines = rawDefines;
					aGroupMessage.rawMessage = rawMessage;
					aGroupMessage.rawContacts = rawContacts;
					aGroupMessage.columnHeaders = columnHeaders;

					mGroupMessages.add(aGroupMessage);

					if ((MainActivity.isLite) && (!CommonUtil.upgradedToPro) && (totalCount >= 120)) {
						break;
					}
				}

				/* end of load sms */
				if (mGroupMessages.size() == 0) {
					String message = getString(R.string.error_not_found_message_recipient);
					importFailed(message);
					return -1;
				}

				return 0;
			}
			
            /**
             * The cache is tried first; when it is missing or unreadable the workbook is parsed
             * and the result written as the new cache.
             */
            @Override
            public void run() {
                    mStopNow = false;

                    mRowNo = 0;

                    Boolean readObjectOK = false;
            		File dataFile = new File(mTask.getGroupMessagesDataFilePath());
            		mGroupMessagesDataFilePath = dataFile.getAbsolutePath();
            		if (dataFile.exists()) {
            			try {
            				FileInputStream fs = new FileInputStream(mGroupMessagesDataFilePath);
            				ObjectInputStream ois = new ObjectInputStream(fs);

            				mGroupMessages = (ArrayList<RawGroupSMSObject>) ois.readObject();
            				
            				ois.close();
            				readObjectOK = true;
            			} catch (ClassNotFoundException e) {
            				e.printStackTrace();
            				readObjectOK = false;
            			} catch (IOException e) {
            				e.printStackTrace();
            				readObjectOK = false;
            			}
            		}
                    
            		// The native reader is closed after every parse, successful or not; a failed
            		// parse has already reported its error, so the thread just ends.
            		if (!readObjectOK) {
            			int retValue = importRawGroupSMSBegin();
            			xlsFunc.readExcelFileEnd();
            			if (retValue != 0) {
            				return;
            			}

            			// write data file
            			try {
            				// A failed cache write is only logged; the run carries on with the
            				// parsed data.
            				FileOutputStream fs = new FileOutputStream(mGroupMessagesDataFilePath);
            				ObjectOutputStream os = new ObjectOutputStream(fs);

            				os.writeObject(mGroupMessages);
            				os.close();
            			} catch (IOException e) {
            				e.printStackTrace();
            			}            			
            		}
            		
					// Stored results are copied back onto the contacts, matched by (group, row)
					// index, so contacts already handled in a previous run are not sent again.
					if (mTask.mStatus == 0 || mTask.mStatus == 1 
							|| mTask.mStatus == 9) {
						// reload send result
						ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
						List<SMSSendResultObject> sendResults = dbHelper.fetchAllSendResults(mTask.mTaskId);
						if (sendResults != null) {
							for (int n = 0; n < sendResults.size(); n++) {
								SMSSendResultObject sendResult = sendResults.get(n);

								int i = sendResult.mGroupMessageNo;
								int j = sendResult.mRowNo;

								// Rows whose indexes fall outside the loaded lists are ignored.
								if ((i < mGroupMessages.size())
										&& (j < mGroupMessages.get(i).rawContacts.size())) {
									mGroupMessages.get(i).rawContacts.get(j).resultCode = sendResult.mResult;
									mGroupMessages.get(i).rawContacts.get(j).serviceType = sendResult.mServiceType;
									mGroupMessages.get(i).rawContacts.get(j).serviceAccount = sendResult.mServiceAccount;
									mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp = sendResult.mSendTimeStamp;
								}
							}
						}
					}
                    
                    Message msg = new Message();
                    msg.what = HANDLER_LOADSMS_END;
                    mHandler.sendMessage(msg);
            }
            

		}

		/**
		 * A false runMe posts HANDLER_ERROR with no text, which only ends the heartbeat and
		 * releases the wake lock.
		 */
		@Override
		public void run() {
			Log.d(TAG, "begin run");

			Boolean retValue = runMe();

			Log.d(TAG, "end run");

			if (retValue == false) {
				Message msg;

				msg = new Message();
				msg.what = HANDLER_ERROR;
				mHandler.sendMessage(msg);
			}
		}
		
		/**
		 * Returns false when the task is missing or its status isn't 0, 1 or 9. Otherwise it
		 * claims the task and starts LoadThread, returning true; a missing source file also
		 * returns true because its error is already posted.
		 */
		public Boolean runMe() {
			// Loads the native library behind XlsFuncJNI before the first object is created.
			System.loadLibrary("javaXlsFunc");
			xlsFunc = new XlsFuncJNI();

			mStopNow = false;

			ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
			mTask = dbHelper.fetchTask(mTaskId);

			if (mTask == null) {
				Log.d(TAG, "taskId=" + mTaskId + " null task");
				return false;
			}

			if ((mTask.mStatus != 0)
					&& (mTask.mStatus != 1)
					&& (mTask.mStatus != 9)) {
				Log.d(TAG, "taskId=" + mTaskId + " Status=" + mTask.mStatus + " exit");

				return false;
			}

			Log.d(TAG, "taskName=" + mTask.mTaskName);

			// The task name is used as the workbook's file name inside the source file's
			// directory.
			mImportFileName = mTask.mTaskName;
			mSpeedPerMessage = mTask.mSendSpeed;
			Log.d(TAG, "send speed = "+mSpeedPerMessage+" ms");

			
			File sourceFile = new File(mTask.mSMSSourceFilePath);
			if (!sourceFile.exists()) {
				String message = getString(R.string.error_file_not_found);
				message = String.format(message, mImportFileName);
				Message msg = new Message();
				msg.what = HANDLER_IMPORT_ERROR;
				msg.obj = message;
				mHandler.sendMessage(msg);

				return true;
			}

			mSendResultFileName = null;
			mFilePath = sourceFile.getParent();

			Random r = new Random();
			Date firstStart = new Date();
			long currenttime = firstStart.getTime();
			// "taskId_random_time"; a later worker for the same task writes its own value, and the
			// send loop's comparison then stops this one.
			mIdentifier = String.format("%d_%d_%d", mTask.mTaskId, r.nextLong(), currenttime);

			Log.d(TAG, "SendSMSService Identifier=" + mIdentifier);

			dbHelper.updateTaskSendServiceId(mTask.mTaskId, mIdentifier);

			// Restarts the heartbeat for this run; the load and send loops keep refreshing it.
			dbHelper.endHeartBeat(mTask.mTaskId);
			dbHelper.startHeartBeat(mTask.mTaskId);

			// A waiting task is marked running before loading, and receivers are told to refresh.
			if (mTask.mStatus == 0) {
				mTask.mStatus = 1;
				dbHelper.updateTaskStatus(mTask);

				sendRefreshBoardcast();
			}

			LoadThread aThread = new LoadThread();
			aThread.start();
			
			return true;
		}

	}

    /**
     * Keeps mSendService in step with the binding: the AIDL stub turns the raw binder into the
     * interface, and disconnect sets the field back to null.
     */
    class SendServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className,
                IBinder boundService) {
        	mSendService = IBinarySendMessage.Stub.asInterface(boundService);
            Log.d("ImportSMSActivity", "classname=" + className
                    + " service connected");

        }

        public void onServiceDisconnected(ComponentName className) {
        	mSendService = null;
            Log.d("ImportSMSActivity", "classname=" + className
                    + " service disconnected");
        }
    }

}
