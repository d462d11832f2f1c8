/*
 * Rebuilds alarms for stored SMS tasks when a broadcast arrives, reading every task from the
 * database helper. Tasks in status 2 that collect replies and have a reply start get an alarm for
 * GetSMSReplyService. Tasks in status 0 get an alarm for SendSMSService at their next start time.
 * They are marked failed (status -1) instead when no start time is left or it is more than ten
 * minutes past. A failed recurring task is replaced by a new status 0 task at its recurrence
 * start, and that new task is scheduled.
 */
package com.quasavo.excelsms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceStarter extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(context);
		List<ScheduleObject> list = dbHelper.fetchAllTasks();
		for(int k = 0; list != null && k < list.size(); k+=1) {
			Map<String, Object> item = new HashMap<String, Object>();
			ScheduleObject so = list.get(k);
			if (so.mStatus == 2 && so.mGetReplies && so.mReplyStart != null) {
				Calendar curDateTime = Calendar.getInstance();
				Calendar startDateTime = Calendar.getInstance();
				// Date years count from 1900 and months from 0, matching Calendar's months. The
				// five-field set keeps the seconds and milliseconds of the current time.
				startDateTime.set(so.mReplyStart.getYear() + 1900, so.mReplyStart.getMonth(), 
		    			so.mReplyStart.getDate(), so.mReplyStart.getHours(), so.mReplyStart.getMinutes());
				long msec = startDateTime.getTimeInMillis() - curDateTime.getTimeInMillis();
				// Start times in the past, or less than a second away, fire one second from now.
				if (msec < 1000)
					msec = 1000;

				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				Intent serviceIntent = new Intent(context, GetSMSReplyService.class);
				serviceIntent.putExtra("taskid", so.mTaskId);
				// The task id is the request code, giving each task its own PendingIntent, and set
				// replaces any earlier alarm for the same intent.
				PendingIntent pSMS = PendingIntent.getService(context, (int)so.mTaskId, serviceIntent, 0);
				Log.d("ExcelSMS Get Reply", "start at " + startDateTime.getTime());
				am.set(AlarmManager.RTC_WAKEUP, curDateTime.getTimeInMillis() + msec, pSMS);
			} else if (so.mStatus == 0) {
				Date nextStartDateTime = so.getNextStartDateTime();
				// null means no start time is left, so the task is failed and gets no alarm.
				if (nextStartDateTime == null) {
		    		// set as error status
	                so.mErrorMessage = context.getString(R.string.error_deliverytime_expired);
	                so.mStatus = -1;
	                dbHelper.updateTaskStatus(so);
				} else {
					Calendar curDateTime = Calendar.getInstance();
					Calendar startDateTime = Calendar.getInstance();
					startDateTime.set(nextStartDateTime.getYear() + 1900, nextStartDateTime.getMonth(), 
			    			nextStartDateTime.getDate(), nextStartDateTime.getHours(), nextStartDateTime.getMinutes());
					long msec = startDateTime.getTimeInMillis() - curDateTime.getTimeInMillis();
					// Ten minutes is -600000 ms. A start 5 minutes ago gives -300000 and still
					// fires one second from now, while one 11 minutes ago gives -660000 and fails.
					if (msec < -10 * 60 * 1000) {
						// delivery time is more than 10 minutes in the past,
						// it is too late, directly set to failure
		                so.mErrorMessage = context.getString(R.string.error_deliverytime_expired);
		                so.mStatus = -1;
		                dbHelper.updateTaskStatus(so);
		                
		                // A failed task that does not recur, or that has no recurrence start, gets
		                // no alarm.
		                if (so.mFrequency == ScheduleObject.RecurrenceFrequencyNone)
		                	continue;
		                Date recurrenceStartDateTime = so.getRecurrenceStartDateTime();
		                if (recurrenceStartDateTime == null)
		                	continue;
		                // recurrence task 
		                so.mErrorMessage = "";
		                so.mStartDate = recurrenceStartDateTime;
		                so.mStatus = 0;
		                
		                try {
		                	Thread.sleep(1000);
		                } catch(InterruptedException x) {
		                	x.printStackTrace();
		                }
		                
		                so.mModified = new Date();
		                // createTask stores the copy as a new row, and its returned id replaces
		                // mTaskId, so the alarm below carries the new task's id.
		                so.mTaskId = dbHelper.createTask(so);
		                
		                startDateTime.set(recurrenceStartDateTime.getYear() + 1900, recurrenceStartDateTime.getMonth(), 
		                		recurrenceStartDateTime.getDate(), recurrenceStartDateTime.getHours(), recurrenceStartDateTime.getMinutes());
		                msec = startDateTime.getTimeInMillis() - curDateTime.getTimeInMillis();
					}
					if (msec < 1000)
						msec = 1000;
					
					AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					Intent serviceIntent = new Intent(context, SendSMSService.class);
					serviceIntent.putExtra("taskid", so.mTaskId);
					PendingIntent pSMS = PendingIntent.getService(context, (int)so.mTaskId, serviceIntent, 0);
					Log.d("ExcelSMS", "start schedule at " + startDateTime.getTime());
					am.set(AlarmManager.RTC_WAKEUP, curDateTime.getTimeInMillis() + msec, pSMS);
				}
			}
		}
	}
}
