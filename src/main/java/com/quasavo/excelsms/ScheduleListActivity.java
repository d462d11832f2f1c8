/*
 * Shows every stored schedule in a list under a top bar header, lets the user select several by
 * tapping and acts on the selection or on one task. refreshList rebuilds the row maps from
 * ExcelSMSDBHelper.fetchAllTasks. It runs on resume, after each action and whenever a broadcast
 * with the task status action arrives. The adapter's getView colors each row from those maps and
 * from the shared selection map. Tapping toggles selection, which drives the email and delete
 * buttons and the top bar text; long pressing opens a per-task action dialog that updates the
 * task, may set an alarm for a service and refreshes the list.
 */
package com.quasavo.excelsms;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScheduleListActivity extends ListActivity {
	private SimpleAdapter mAdapter;
	/**
	 * Row maps backing mAdapter; refreshList clears and refills this same list so the adapter
	 * never needs a new one.
	 */
	private List<Map<String, Object>> mMyData;
	/**
	 * Tasks from the last refreshList, used for the schedule count; null until the first refresh
	 * or when fetchAllTasks returns null.
	 */
	private List<ScheduleObject> mList;
	private Button mSendEmailAllButton;
	private Button mDeleteAllButton;
	
	private TextView mTopBarMessageTextView;
	
	private View mTopbarView;
	/**
	 * Selection keyed by task id: a present key means selected, and the only value stored is true.
	 */
	private Map<Long, Boolean> mSelectedSchedule;
	
	
	private BroadcastReceiver mBroadcast;	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setTitle(R.string.title_sendsmsfromcontacts);
	    
	    if ((CommonUtil.adPresentHelper != null)) {
	    	setContentView(CommonUtil.adPresentHelper.getSendSMSActivityLayoutResId());
	    } else {
	    	setContentView(R.layout.activity_schedulelist);
	    }
	    
	    mSelectedSchedule = new HashMap<Long, Boolean>();
	    mMyData = new ArrayList<Map<String, Object>>();
	    
	    // "statusvalue" and "taskid" are not bound to views but are read by getView and the click
	    // handlers, so refreshList must put both in every row map.
	    mAdapter = new SimpleAdapter(this, mMyData, R.layout.schedule_listitem,
	                        new String[] {"title", "status", "progress", "startdate", "starttime", "message"},
	                        new int[] {R.id.title, R.id.status, R.id.progress,  R.id.startdate, R.id.starttime, R.id.message}) {

	    	@Override
	    	public View getView(int position, View convertView, ViewGroup parent) {
	    		
   	    		// The ListView calls this through its header wrapper with the position already
   	    		// shifted past the header, so it indexes mMyData directly.
   	    		View view = super.getView(position, convertView, parent);
   	    	    TextView textView = (TextView)view.findViewById(R.id.status);
	    	    
	    	    HashMap<String, Object> map = (HashMap<String, Object>)mMyData.get(position);
	    	    
	    	    int status = (Integer)map.get("statusvalue");
	    	    long taskid = (Long)map.get("taskid");

	    	    Boolean hasselect = false;
	    	    if (mSelectedSchedule.get(taskid) != null)
	    	    	hasselect = true;
	    	    
                // Status -1, 1 and 9 show red, any other status green.
                if (status == -1 || status == 1 || status == 9)
                	textView.setTextColor( Color.RED);
                else textView.setTextColor( Color.GREEN);

                
            	// Every branch sets a color explicitly because recycled convertViews would
            	// otherwise keep the previous row's colors; selected rows turn yellow.
            	textView = (TextView)view.findViewById(R.id.title);  
	    	    if (hasselect)
                	textView.setTextColor( Color.YELLOW);
	    	    else textView.setTextColor( Color.WHITE );
                

            	textView = (TextView)view.findViewById(R.id.progress);
	    	    if (hasselect)
                	textView.setTextColor( Color.YELLOW);
	    	    else textView.setTextColor( Color.LTGRAY );
                

            	textView = (TextView)view.findViewById(R.id.startdate);
	    	    if (hasselect)
                	textView.setTextColor( Color.YELLOW);
	    	    else textView.setTextColor( Color.LTGRAY );
            
            	textView = (TextView)view.findViewById(R.id.starttime);
	    	    if (hasselect)
                	textView.setTextColor( Color.YELLOW);
	    	    else textView.setTextColor( Color.LTGRAY );
                
                return view;
            }
	    };
	    

		ListView lv = getListView();
		LayoutInflater li = (LayoutInflater)
							getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTopbarView = li.inflate(R.layout.topbar_buttons, null, false);
		
		// The header is added before setListAdapter, which older platform versions require.
		lv.addHeaderView(mTopbarView);
		
		mTopBarMessageTextView = (TextView)mTopbarView.findViewById(R.id.message);
		
		mDeleteAllButton = (Button)mTopbarView.findViewById(R.id.DeleteAllButton);
		// Both buttons stay hidden until something is selected; the email button starts GONE, but
		// once shown it is later hidden as INVISIBLE, keeping its space.
		mDeleteAllButton.setVisibility(View.INVISIBLE);
		mDeleteAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectedSchedule.size() != 0) {
					confirmDelete(); 
				}
			}
		});
		
		mSendEmailAllButton = (Button)mTopbarView.findViewById(R.id.SendEmailAllButton);
		mSendEmailAllButton.setVisibility(View.GONE);
		mSendEmailAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectedSchedule.size() != 0) {
					sendEmail(); 
				}
			}
		});
		
	    setListAdapter(mAdapter);

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
           	@Override
            public boolean onItemLongClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
                // This is the header-wrapping adapter, so its positions include the top bar row
                // and getItem returns null there.
                Adapter listAdapter = (Adapter) adapter.getAdapter();
                HashMap<String, Object> map = (HashMap<String, Object>)listAdapter.getItem(position);
                // the top bar header row carries no data
                if (map == null)
                	return true;
                
                long taskid = (Long)(map.get("taskid"));
                // The task is fetched fresh so the dialog sees its current status; if it no longer
                // exists nothing opens.
                ExcelSMSDBHelper tModel =  ExcelSMSDBHelper.Shared(ScheduleListActivity.this);
                ScheduleObject aTask = tModel.fetchTask(taskid);
                if (aTask != null)
                	selectAction(aTask);
                // Returning true consumes the long press so it does not also toggle selection.
                return true;
           	}
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
           	@SuppressLint("NewApi") @Override
            public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
                Adapter listAdapter = (Adapter) adapter.getAdapter();
                HashMap<String, Object> map = (HashMap<String, Object>)listAdapter.getItem(position);
                // the top bar header row carries no data
                if (map == null)
                	return;
                long taskid = (Long)(map.get("taskid"));
                Boolean hasselect = false;
        	    if (mSelectedSchedule.get(taskid) != null)
        	    	hasselect = true;
        	    
        	    // toggle the selection of the tapped schedule
        	    if (!hasselect)
        	    	mSelectedSchedule.put(taskid, true);
        	    else mSelectedSchedule.remove(taskid);
        	   
        	    // The buttons follow the selection size after each toggle.
        	    if (mSelectedSchedule.size() > 0) {
        	    	mSendEmailAllButton.setVisibility(View.VISIBLE);
        	    	mDeleteAllButton.setVisibility(View.VISIBLE);
        	    } else {
        	    	mSendEmailAllButton.setVisibility(View.INVISIBLE);
        	    	mDeleteAllButton.setVisibility(View.INVISIBLE);
        	    }

        	    // With 5 schedules and none selected the top bar formats n_schedules with 5; with
        	    // two selected it formats n_schedules_selected with 2.
        	    if (mSelectedSchedule.size() == 0) {
		    	    int nSchDule = mList == null ? 0 : mList.size();
		    	    mTopBarMessageTextView.setText(String.format(getString(R.string.n_schedules), nSchDule));
        	    } else {
		    	    mTopBarMessageTextView.setText(String.format(getString(R.string.n_schedules_selected), mSelectedSchedule.size()));
        	    }
        	    
        	    // Redraws the rows so getView recolors the toggled one.
        	    mAdapter.notifyDataSetChanged();
            }
        });

	    mBroadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context _context, Intent _intent)
			{
				// Rebuilds the rows on every status broadcast from the send task.
				refreshList();
				mAdapter.notifyDataSetChanged();
			}
		};

		String strAction = "ExcelSMSSendTask_Status";
		
		// Registered for the whole activity lifetime, so updates arrive even while paused;
		// onDestroy unregisters it.
		registerReceiver(mBroadcast, new IntentFilter(strAction));
		
		if ((CommonUtil.adPresentHelper != null)) {
			CommonUtil.adPresentHelper.loadAdInScheduleListActivity(this);
	    }
	}

	/**
	 * Builds one multi-attachment send intent holding the files of every selected task.
	 */
	void sendEmail() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.addCategory(Intent.CATEGORY_DEFAULT);
		emailIntent.setType("text/plain");
		
		String formatstring = getString(R.string.email_schedules_subject);
		// The subject is formatted with the device model.
		String subject = String.format(formatstring, Build.MODEL);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		String message = getString(R.string.email_schedules_text) + "\n\n\n\n";
		message += MainActivity.appNameEn + " V" + MainActivity.appVersion;
	    	
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		ExcelSMSDBHelper tModel =  ExcelSMSDBHelper.Shared(this);
		

		// Each task adds up to three file URIs, skipping null or empty paths; two selected tasks,
		// one with source and result, the other with all three paths, give five attachments.
		for (Long key : mSelectedSchedule.keySet()) {
        	// fetchTask returns a task for every selected id, since deleting a task also drops it
        	// from the selection.
        	ScheduleObject aTask = tModel.fetchTask(key);
			if (aTask.mSMSSourceFilePath != null && aTask.mSMSSourceFilePath.length() > 0) {
    			File fileIn = new File(aTask.mSMSSourceFilePath);
    			Uri u = Uri.fromFile(fileIn);
    			uris.add(u);
			}
			
			if (aTask.mSMSResultFilePath != null && aTask.mSMSResultFilePath.length() > 0) {
    			File fileIn = new File(aTask.mSMSResultFilePath);
    			Uri u = Uri.fromFile(fileIn);
    			uris.add(u);
			}
			
			if (aTask.mSMSReplyFilePath != null && aTask.mSMSReplyFilePath.length() > 0) {
    			File fileIn = new File(aTask.mSMSReplyFilePath);
    			Uri u = Uri.fromFile(fileIn);
    			uris.add(u);
			}
		}
    	
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // When no app can handle the intent the exception is swallowed and nothing is shown.
        try {
        	startActivity(emailIntent);
        } catch(ActivityNotFoundException  ex) {
        }
	}
	
	/**
	 * Asks for confirmation before deleting every selected task; cancel leaves everything
	 * unchanged.
	 */
	void confirmDelete() {
				
		DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
	
		DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				ExcelSMSDBHelper tModel =  ExcelSMSDBHelper.Shared(ScheduleListActivity.this);
				// All selected ids are deleted before the selection is cleared.
				for (Long key : mSelectedSchedule.keySet()) {
					tModel.deleteTask(key.longValue());
				}

	       	    // Clearing before refreshList makes the top bar show the total count again.
	       	    mSelectedSchedule.clear();

	       	    mSendEmailAllButton.setVisibility(View.INVISIBLE);
	    	    mDeleteAllButton.setVisibility(View.INVISIBLE);
				
				refreshList();
				mAdapter.notifyDataSetChanged();
			}
		};
		
		AlertDialog.Builder bDialog;
		AlertDialog aDialog;
		
		bDialog = new AlertDialog.Builder(new ContextThemeWrapper(ScheduleListActivity.this, android.R.style.Theme_DeviceDefault));
		
		bDialog.setTitle(getString(R.string.title_schedule_message));
		String formatString = getString(R.string.confirm_delete_schedules);

		// The dialog text includes how many schedules will be deleted.
		bDialog.setMessage(String.format(formatString, mSelectedSchedule.size()));
		bDialog.setPositiveButton(getString(R.string.ok), okButtonListener);
		bDialog.setNegativeButton(getString(R.string.cancel), cancelButtonListener);
		aDialog = bDialog.create();
		
		aDialog.show();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mBroadcast);
	}
	
	/**
	 * Rebuilds mMyData from the database and updates the top bar text; callers must call
	 * notifyDataSetChanged afterwards.
	 */
	public void refreshList() {
		mMyData.clear();
		
		ExcelSMSDBHelper tModel =  ExcelSMSDBHelper.Shared(this);
		mList = tModel.fetchAllTasks();
		// A null result from fetchAllTasks gives an empty list and a count of zero.
		for (int n = 0; mList != null && n < mList.size(); n++) {
	        Map<String, Object> map = new HashMap<String, Object>();
	        ScheduleObject aTask = mList.get(n);
			map.put("title", aTask.mTaskName);
			map.put("statusvalue", aTask.mStatus);
			map.put("taskid", aTask.mTaskId);
	        
			map.put("status", aTask.getLocalizedStatus(this));
			map.put("progress", aTask.getLocalizedProgress(this));
			
			// Status 2 with replies requested, or status 4, shows the reply start instead of the
			// send start.
			if ((aTask.mStatus == 2 && aTask.mGetReplies) || 
				(aTask.mStatus == 4)) {
				map.put("startdate", aTask.getLocalizedStartReplyDate(this));
				map.put("starttime", aTask.getLocalizedStartReplyTime(this));
			} else {
				map.put("startdate", aTask.getLocalizedStartDate(this));
				map.put("starttime", aTask.getLocalizedStartTime(this));
			}
			
			// For status 0, 1 and 9 the message joins repeat info and error text; a repeating task
			// with an end date and an error gives the repeat title, frequency, two spaces, the end
			// repeat title and date, then a comma and the error.
			if (aTask.mStatus == 0 ||
				aTask.mStatus == 1 ||
				aTask.mStatus == 9){
				String message = "";
				
				if (aTask.mFrequency != ScheduleObject.RecurrenceFrequencyNone && aTask.mEndDate != null) {
					message = getString(R.string.title_repeat) + aTask.getLocalizedFrequency(this) + 
							  "  " + getString(R.string.title_endrepeat) + 
							  aTask.getLocalizedEndDate(this);
				}
				
				if (aTask.mErrorMessage != null) {
					if (message.length() > 0) {
						message += ",";
					}
					message += aTask.mErrorMessage;
				}
				
				map.put("message", message);

			} else if (aTask.mStatus == -1) {
				// A null error leaves the message null, which SimpleAdapter shows as empty text.
				map.put("message", aTask.mErrorMessage);
			} else if (aTask.mStatus == 2) {
				String filename="";
				// Only the last path component is shown, so a result path ending in
				// /reports/run.xls shows run.xls.
				String[] components = aTask.mSMSResultFilePath.split("/");
				if (components != null && components.length>0) {
					filename = components[components.length-1];
				}
				map.put("message", getString(R.string.title_sendreport) + " " + filename);
			} else if(aTask.mStatus == 4) {
				// With no reply path the row gets no message key and its message view shows empty
				// text.
				if (aTask.mSMSReplyFilePath != null) {
					String filename="";
					String[] components = aTask.mSMSReplyFilePath.split("/");
					if (components != null && components.length>0) {
						filename = components[components.length-1];
					}
					map.put("message", getString(R.string.title_replyreport) + " " + filename);
				}
			}
			mMyData.add(map);
		}
		
		if (mSelectedSchedule.size() == 0) {
		    int nSchDule = mList == null ? 0 : mList.size();
		    mTopBarMessageTextView.setText(String.format(getString(R.string.n_schedules), nSchDule));
   	    } else {
		    mTopBarMessageTextView.setText(String.format(getString(R.string.n_schedules_selected), mSelectedSchedule.size()));
   	    }
	}
	
	@Override
	protected void onResume() {

		// Refreshes before super.onResume so returning to the screen always shows current tasks.
		refreshList();
		mAdapter.notifyDataSetChanged();
		
		super.onResume();
	}

	/**
	 * Offers actions that depend on the task's status, with delete always last, and applies the
	 * chosen one to the database and alarms.
	 */
	public void selectAction(final ScheduleObject aTask) {
		AlertDialog.Builder bDialog;
		final Dialog aDialog;
		bDialog = new AlertDialog.Builder(new ContextThemeWrapper(ScheduleListActivity.this, android.R.style.Theme_DeviceDefault));
		
		final ListView listView = new ListView(this);
		List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
		
		// Status 1 offers action 1 and status 9 offers action 2; status 2 without replies and
		// status 4 offer actions 4 and 3; status -1 offers action 3.
		if (aTask.mStatus == 1){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", getString(R.string.pause_schedule));
			map.put("action", 1);
			myData.add(map);
		} else if (aTask.mStatus == 9){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", getString(R.string.restart_schedule));
			map.put("action", 2);
			myData.add(map);
			
		} else if (aTask.mStatus == 2){
			
			// Status 2 with replies already requested, like status 0, ends up offering only
			// delete.
			if (aTask.mGetReplies == false) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", getString(R.string.schedule_action_getreply));
				map.put("action", 4);
				myData.add(map);
				
				Map<String, Object> map2 = new HashMap<String, Object>();
				map2.put("title", getString(R.string.resendtoday_schedule));
				map2.put("action", 3);
				myData.add(map2);
			}
			
		} else if (aTask.mStatus == 4){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", getString(R.string.schedule_action_getreply));
			map.put("action", 4);
			myData.add(map);
			
			Map<String, Object> map2 = new HashMap<String, Object>();
			map2.put("title", getString(R.string.resendtoday_schedule));
			map2.put("action", 3);
			myData.add(map2);
			
		} else if (aTask.mStatus == -1) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", getString(R.string.restart_schedule));
			map.put("action", 3);
			myData.add(map);
		}
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", getString(R.string.delete_schedule));
		map.put("action", 5);
		myData.add(map);
		
		bDialog.setView(listView);
		bDialog.setTitle(aTask.mTaskName);
		aDialog = bDialog.create();
		SimpleAdapter adapter = new SimpleAdapter(this, myData, R.layout.single_listitem,
                new String[] {"title"},
                new int[] {R.id.title});
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position,long id) {
				// The action code comes back from the tapped row map rather than from the
				// position.
				int action = (Integer)((HashMap<String, Object>)listView.getItemAtPosition(position)).get("action");
				ExcelSMSDBHelper tModel =  ExcelSMSDBHelper.Shared(ScheduleListActivity.this);
				
				// Actions 1 and 2 swap the status between 1 and 9 in the database and set no
				// alarm.
				if (action == 1) {
					aTask.mStatus = 9;
					tModel.updateTask(aTask);
					
				} else if (action == 2) {
					aTask.mStatus = 1;
					tModel.updateTask(aTask);
					
				} else if (action == 3) {
					// Previous send results are dropped only for tasks that had finished sending.
					if (aTask.mStatus == 2 ||
							aTask.mStatus == 4) {
						tModel.deleteSendResult(aTask.mTaskId);
					}
					
					// Restarting resets the status to 0 and the start date to now before computing
					// the next start.
					aTask.mStatus = 0;
					aTask.mStartDate = new Date();
					tModel.updateTask(aTask);

					// schedule the send service at the next start time, at least one second from now
					Date nextStart = aTask.getNextStartDateTime();
					if (nextStart != null) {
						AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						Intent intent = new Intent(ScheduleListActivity.this, SendSMSService.class );
						intent.putExtra("taskid", aTask.mTaskId);
						
						// The task id is the request code, so the same task gets the same
						// PendingIntent and a new alarm replaces its earlier one.
						PendingIntent pi = PendingIntent.getService(ScheduleListActivity.this, (int) aTask.mTaskId, intent, 0 );
						
	 				    Calendar now = Calendar.getInstance();
	 				    
	 				    Calendar pick = Calendar.getInstance();
	 				    // Only year to minute are set, so pick keeps the current seconds and
	 				    // milliseconds; a next start of 10:05 seen at 10:00:20 gives 10:05:20 and
	 				    // a delay of about 300000 ms.
	 				    pick.set(nextStart.getYear() + 1900, nextStart.getMonth(), nextStart.getDate(), nextStart.getHours(), nextStart.getMinutes());
					    
					    long diffinmillsec = pick.getTimeInMillis() - now.getTimeInMillis();
					    // A start in the past or under a second away is clamped, so a start 30 s
					    // ago gives -30000 ms, raised to 1000.
					    if (diffinmillsec < 1000) {
					    	diffinmillsec = 1000;
					    }

	 				    Log.d("ExcelSMS","start at " + pick.getTime());
						now.setTimeInMillis(now.getTimeInMillis() + diffinmillsec);
	 				    am.set(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), pi );
					}
					
				} else if (action == 4) {
					// Asks for replies now: status 2 with replies on, no waiting minutes and a
					// reply start of now, then an alarm for GetSMSReplyService.
					aTask.mStatus = 2;
					aTask.mGetReplies = true;
					aTask.mMinutesWaitForReply = 0;
					aTask.mReplyStart = new Date();
					
					tModel.updateTask(aTask);
					
					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					Intent intent = new Intent(ScheduleListActivity.this, GetSMSReplyService.class );
					intent.putExtra("taskid", aTask.mTaskId);
					
					PendingIntent pi = PendingIntent.getService(ScheduleListActivity.this, (int) aTask.mTaskId, intent, 0 );
					
 				    Calendar now = Calendar.getInstance();
 				    
 				    Calendar pick = Calendar.getInstance();
 				    pick.set(aTask.mReplyStart.getYear() + 1900, aTask.mReplyStart.getMonth(), aTask.mReplyStart.getDate(), aTask.mReplyStart.getHours(), aTask.mReplyStart.getMinutes());
				    
				    // Because mReplyStart is now, pick falls in the current minute, the difference
				    // is about zero or negative and is raised to 1000, so the alarm fires about a
				    // second later.
				    long diffinmillsec = pick.getTimeInMillis() - now.getTimeInMillis();
				    if (diffinmillsec < 1000) {
				    	diffinmillsec = 1000;
				    }

 				    Log.d("ExcelSMS Get Reply","start at " + pick.getTime());
					now.add(Calendar.MILLISECOND, (int)diffinmillsec);
 				    am.set(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), pi );

				} else if (action == 5) {
					// Deleting also drops the id from the selection, so later email or delete
					// passes never meet a missing task.
					tModel.deleteTask(aTask);
					mSelectedSchedule.remove(aTask.mTaskId);
				}

				// Every action ends by rebuilding the list and closing the dialog.
				refreshList();
				mAdapter.notifyDataSetChanged();
				aDialog.cancel();
			}
		});
		
		aDialog.show();
	}
}
