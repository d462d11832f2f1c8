/*
 * Runs a six-step SMS workflow as a list screen: choose recipients, edit the message, preview it,
 * send it, save it as .xls, and schedule it. The recipient set and message body are static and
 * shared. Returning from the recipient or editor screen starts CalculateMessagesThread, which
 * counts SMS parts and estimates sending time for the list header. Sending runs on SendThread,
 * which feeds unsent recipients to a MessageService, while a sent-result receiver hands each
 * report to a ReceiveTask. Saving runs on SaveThread through the native XLS calls. Every worker
 * reports through mHandler on the UI thread, which updates the progress dialog, counters and rows.
 */
package com.quasavo.excelsms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.send_message.MessageService;
import com.quasavo.excelsms.send_message.MessageServiceAccount;
import com.quasavo.excelsms.send_message.MessageServiceAccountCarrier;
import com.quasavo.excelsms.send_message.MessageServiceAccountGV;
import com.quasavo.excelsms.sendplugin.IBinarySendMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class SendSMSFromContactsActivity extends ListActivity {
	/**
	 * Public and static so it can be reached without an instance of this activity; onCreate
	 * replaces it with an empty set each time the activity is created.
	 */
	public static SelectedRecipientsObject mSelectedRecipients;
	/**
	 * Loop bound for every pass over the recipients. onActivityResult caps it at 120 in lite mode,
	 * so it can be smaller than the number of keys in the set.
	 */
	static private int mRecipientsCount;
	/**
	 * Recipients handed to the sender during the current send run; HANDLER_SENDSMS shows it as the
	 * progress value, so recipients skipped as already sent don't advance the bar.
	 */
	private int mSendNo = 0;
	/**
	 * Template text that may hold {tag} placeholders, filled per recipient by personalizedMessage;
	 * an empty body disables preview, send and schedule in refreshItems.
	 */
	public static String mMessageBody;
	/**
	 * Read and cleared in onActivityResult for request 2; only a set flag makes the send results
	 * reset and the counts recalculate.
	 */
	public static Boolean mMessageBodyModified;
		
	/**
	 * Holds the name with its ".xls" suffix, which the save dialog strips off again when it
	 * prefills the name field.
	 */
	private String mFileName;
	private String mFilePath;
	/**
	 * Name of the second workbook with the send results, derived as "<name>_result.xls" when the
	 * user confirms a file name.
	 */
	private String mSendResultFileName;
	/**
	 * mRowNo is a cursor shared by the preview dialog and the counting thread. mRowNum and mColNum
	 * are the sheet size passed to the native writer, with mColNum also the cell count every row
	 * is padded to.
	 */
	private int mRowNo, mRowNum, mColNum;
	private String mCurrentMessageBody;
	/**
	 * Contact whose sent broadcast releases the send loop; ReceiveTask sets mCanSendNext only when
	 * a broadcast carries this id.
	 */
	private int mCurrentContactId;
	private int mColNo;
	/**
	 * mIsSent becomes true only when a send run ends without cancel and decides whether SaveThread
	 * also writes the result file; mIsSaved enables the schedule step.
	 */
	private Boolean mIsSent, mIsSaved;
	private int mSentSucceed, mSentFail;
	/**
	 * False while a SendThread runs, so a second tap on Send returns at once; HANDLER_SENDSMS_END
	 * sets it back to true.
	 */
	private Boolean mSendThreadEnd;
	/**
	 * Number of SMS parts for recipients whose result code is still 0, so recipients already sent
	 * or failed add nothing.
	 */
	private int mMessagesCount;
	/**
	 * Estimated seconds for the whole send, rounded as (int)(parts*seconds+0.9); zero means no
	 * count has been made, which exceedOutgoingLimit treats as no limit.
	 */
	private int mTotalElapsedSeconds;
	/**
	 * Delay per SMS part in milliseconds; SendThread sleeps this long per part and the schedule
	 * screen receives it as "sendspeed".
	 */
	private int mSpeedPerMessage;
	private ProgressDialog mDialog;
	/**
	 * Time of the last "press back again" toast, compared by onKeyDown against a two-second
	 * window.
	 */
	private Time lastTime;
	/**
	 * One map per step row with keys "title", "detail", "checked" and "actived"; refreshItems
	 * changes these maps in place, so callers must notify the adapter afterwards.
	 */
	private List<Map<String, Object>> mMyData;
	private SimpleAdapter mAdapter;
    private XlsFuncJNI xlsFunc;    
    private BroadcastReceiver mBroadcast;
    private IBinarySendMessage mSendService;
    /**
     * Cleared just before a message is handed to MessageService and set again by ReceiveTask or by
     * a failed send; the send loop polls it to know when it may move on.
     */
    private Boolean mCanSendNext;
    /**
     * Set by the Cancel button of either progress dialog; the worker loops check it only between
     * recipients, so the message in progress still finishes.
     */
    private Boolean mStopNow;
    /**
     * Plugin categories indexed by plugin number; SendThread adds one carrier account per non-null
     * entry from index 1 up.
     */
    private String [] mAppsCategory;
    private SendServiceConnection mSendServiceConnection;
    private View mHeaderView;
    
    /**
     * What codes for mHandler: each BEGIN/step/END group is sent by one worker thread in that
     * order, and HANDLER_ERROR carries a message string in obj.
     */
    static final int HANDLER_ERROR = 100;
    static final int HANDLER_SENDSMS = 5;
    static final int HANDLER_SENDSMS_BEGIN = 4;
    static final int HANDLER_SENDSMS_END = 6;
    
    static final int HANDLER_SAVERESULT= 8;
    static final int HANDLER_SAVERESULT_END1= 9;
    static final int HANDLER_SAVERESULT_BEGIN = 7;
    static final int HANDLER_SAVERESULT_END = 10;
    static final int HANDLER_CALCULATEMESSAGES_BEGIN =11;
    static final int HANDLER_CALCULATEMESSAGES = 12;
    static final int HANDLER_CALCULATEMESSAGES_END = 13;
    
	public static final String TAG="SendSMSFromContacts";
	static final String KEY_IsSent = "KEY_IsSent";
	static final String KEY_IsSaved = "KEY_IsSaved";
	
	static final String KEY_RecipientsCount = "Key_RecipientsCount";
	static final String KEY_MessageBody = "Key_MessageBody";
		
	static final String KEY_SentSucceed = "KEY_SentSucceed";
	static final String KEY_SentFail = "KEY_SentFail";
	static final String KEY_SentUnsent = "KEY_SentUnsent";
	
	static final String KEY_FileName = "KEY_FileName";
	static final String KEY_FilePath = "KEY_FilePath";
    
    /**
     * Creates the shared set on first use and resets the count with it, so the count never refers
     * to an older set.
     */
    public static SelectedRecipientsObject getSelectedRecipientsObject() {
    	if(mSelectedRecipients == null) {
    		mSelectedRecipients = new SelectedRecipientsObject();    		
    		mRecipientsCount = 0;
    	}
    	
    	return mSelectedRecipients;
    }
    
	/**
	 * get the send message result
	 * @param resultCode 
	 * @return the send message result
	 */
    String getSendResult(int resultCode) {
		// Maps a stored result code to display text. Activity.RESULT_OK (-1) means delivered to
		// the sender, 0 means not sent yet and gives an empty string, and any other code counts as
		// a failure.
		String sendResult = "";
		
		if(resultCode == Activity.RESULT_OK) {
			sendResult = getString(R.string.smsresult_success);
		}else if(resultCode == 0) {
			sendResult = "";
		}else {
			sendResult = getString(R.string.smsresult_fail);
		}
		
		return sendResult;
	}

	/**
	 * let's calculate messages
	 */
    public void calMessagesCount() {
    	// Must run on the UI thread because it builds the dialog. For 30 or fewer recipients
    	// mDialog stays null, so the progress messages from the thread are ignored and only the
    	// final refresh happens.
    	mStopNow = false;    	
    	
    	if(mRecipientsCount <= 30) mDialog = null;
    	else {
    		mDialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));    	
    		mDialog.setCancelable(false);
    		mDialog.setCanceledOnTouchOutside(false);
    		mDialog.setTitle(getString(R.string.calculating_messages));
    		mDialog.setMessage("\n");
    		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		mDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// Stops the counting loop early; the partial totals are still shown when
    				// HANDLER_CALCULATEMESSAGES_END arrives.
    				mStopNow = true;
    			}    				
			});    		
        	mDialog.show();
    	}
    	
    	CalculateMessagesThread thread = new CalculateMessagesThread();
    	thread.start();
    }
        
    /**
     * Returns true and shows an alert only when the planned send would go over the hourly cap,
     * which is perHourMax per sender (the carrier plus each plugin). It may first slow the send
     * speed to the cap and refresh the list. That changes mSpeedPerMessage, which SendThread and
     * the schedule screen later use.
     */
    public boolean exceedOutgoingLimit() {
    	if(mTotalElapsedSeconds == 0) return false;
    	
		int perHourMax = CommonUtil.getSMSOutgoingCheckMaxCount(this);
		int plugins = CommonUtil.getSendPluginsCount(this);
		
		// each plugin can send perHourMax messages per hour
		double maxSpeed = 3600.0/(perHourMax*(1+plugins));// maximum speed = ? seconds per message
		
		double speedPerMessage;		
		
		speedPerMessage = AppSharedPrefs.getSMSTransmissionSpeed(this);
		mSpeedPerMessage = (int)(1000*speedPerMessage + 0.9);
		
		// Recomputed from the current preference so a speed changed since the last count is taken
		// into account.
		mTotalElapsedSeconds = (int)(mMessagesCount*speedPerMessage + 0.9);
		
		// Passes when the whole send fits in one hour and has fewer parts than the cap; otherwise
		// the average hourly rate is checked next.
		if(mTotalElapsedSeconds <= 3600 && mMessagesCount < perHourMax*(1+plugins)) return false;		
		// Integer hourly rate. Example: 300 parts over 1500 s is 300*3600/1500 = 720 per hour,
		// which is above a cap of 200.
		if(mMessagesCount*3600/mTotalElapsedSeconds <= perHourMax*(1+plugins)) return false;
		
		// let's adjust message transmission speed
		if(mSpeedPerMessage < 1000*maxSpeed)  {
			mSpeedPerMessage = (int)(1000*maxSpeed + 0.9);			
			
			speedPerMessage = maxSpeed;
			mTotalElapsedSeconds = (int)(mMessagesCount*speedPerMessage + 0.9);
			
			// The header and rows show the new elapsed time at once, before the alert decides
			// anything.
			refreshItems();
			mAdapter.notifyDataSetChanged();
			
			if(mTotalElapsedSeconds <= 3600 && mMessagesCount < perHourMax*(1+plugins)) return false;		
			if(mMessagesCount*3600/mTotalElapsedSeconds <= perHourMax*(1+plugins)) return false;
		}		
		
		DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface arg0, int arg1) {
 			}
 		};
 		
 		AlertDialog.Builder bDialog = new AlertDialog.Builder(
 				new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));
 		bDialog.setTitle(getString(R.string.title_send_message));
 		bDialog.setMessage(String.format(getString(R.string.messages_exceed_outgoing_check),
 				(plugins+1)*perHourMax));
 		bDialog.setPositiveButton(getString(R.string.ok),
 				okButtonListener);
 		
 		AlertDialog aDialog = bDialog.create();
 		aDialog.show();
				
 		return true;
    }
    
    public boolean exceedSendForwardLimit() {
    	// Compares recipients, not SMS parts, with the foreground maximum; above it the user is
    	// told to use the schedule step instead and the send is refused.
    	if(mRecipientsCount <= AppSharedPrefs.getSMSSendForegroundMaxCount(this)) return false;
    	    	
		DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface arg0, int arg1) {
 			}
 		};
 		
 		AlertDialog.Builder bDialog = new AlertDialog.Builder(
 				new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));
 		bDialog.setTitle(getString(R.string.title_send_message));
 		bDialog.setMessage(String.format(getString(R.string.should_send_via_shedule)));
 		bDialog.setPositiveButton(getString(R.string.ok),
 				okButtonListener);
 		
 		AlertDialog aDialog = bDialog.create();
 		aDialog.show();
				
 		return true;    	
    }
    
    /**
     * Keeps the bound service's interface in mSendService while the connection lasts and clears it
     * when the service disconnects.
     */
    class SendServiceConnection implements ServiceConnection {
    	@Override
    	public void onServiceConnected(ComponentName className, 
    			IBinder boundService ) {
    		mSendService = IBinarySendMessage.Stub.asInterface(boundService);
    	}

    	@Override
    	public void onServiceDisconnected(ComponentName className) {
    		mSendService = null;
    	}
    };    
    
	/**
	 * Resets all shared static state, because statics outlive a previous instance of this
	 * activity. It then builds the six step rows, adds the header (and, in lite mode, a footer
	 * note) and fills the rows from the cleared counters.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTitle(R.string.title_sendsmsfromcontacts);
        if(CommonUtil.adPresentHelper != null) {
        	setContentView(CommonUtil.adPresentHelper.getSendSMSActivityLayoutResId());
        }else {
            setContentView(R.layout.activity_sendsms);            
        }
		
		mSelectedRecipients = new SelectedRecipientsObject();
		mRecipientsCount = 0;		
		mMessageBody = "";
		mMessageBodyModified = false;		
		mIsSent = false;
		mIsSaved = false;		
		mSentSucceed = 0;
		mSentFail = 0;
		mSendThreadEnd = true;
		lastTime = new Time();
		
        // The native library must be loaded before XlsFuncJNI is created, since its methods are
        // native.
        System.loadLibrary("javaXlsFunc");
    	xlsFunc = new XlsFuncJNI();
    	
    	mMyData = new ArrayList<Map<String,Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", "1."+getString(R.string.title_choose_recipients));			                
		map.put("checked", false);			                
		// Only the first step starts active; refreshItems later turns on the other steps from the
		// counters and the message body.
		map.put("actived", true); // the first is true
		mMyData.add(map);
		
		map = new HashMap<String, Object>();
		map.put("title", "2."+getString(R.string.title_edit_message));
		map.put("checked", false);			                
		map.put("actived", false);
		mMyData.add(map);
		
		map = new HashMap<String, Object>();
		map.put("title", "3."+getString(R.string.title_preview_message));
		map.put("detail", getString(R.string.detail_preview_message));
		map.put("checked", false);			                
		map.put("actived", false);
		mMyData.add(map);
		
		map = new HashMap<String, Object>();
		map.put("title", "4."+getString(R.string.title_send_message));
		map.put("detail", getString(R.string.detail_send_message));
		map.put("checked", false);			                
		map.put("actived", false);
		mMyData.add(map);
		
		map = new HashMap<String, Object>();
		map.put("title", "5."+getString(R.string.title_save_message));
		map.put("detail", getString(R.string.detail_save_message));            
		map.put("checked", false);
		map.put("actived", false);
		mMyData.add(map);
		
		map = new HashMap<String, Object>();
		map.put("title", "6."+getString(R.string.title_schedule_message));
		map.put("detail", getString(R.string.detail_schedule_message));            
		map.put("checked", false);
		map.put("actived", false);
		mMyData.add(map);
		
        mAdapter = new SimpleAdapter(this, mMyData, R.layout.action_listitem,
                        new String[] {"title", "detail","checked"},
                        new int[] {R.id.actionitemtitle, R.id.actionitemdetail, R.id.actionitemcheckbox})
        {
    		public View getView(int position, View convertView, ViewGroup parent) {
    			View view = super.getView(position, convertView, parent);
    			TextView title = (TextView)view.findViewById(R.id.actionitemtitle);

    			// Grey titles mark steps whose preconditions aren't met; clicks on them are still
    			// delivered and each branch of onListItemClick checks its own precondition.
    			if((Boolean)mMyData.get(position).get("actived") == true) {
    				title.setTextColor(Color.WHITE);
    			}
    			else {
    				title.setTextColor(Color.GRAY);
    			}
    			
    			return view;
    		}            	
        };    
            
        // Lite builds that haven't been upgraded get a note about the 120-recipient cap, matching
        // the cap applied in onActivityResult.
        if(MainActivity.isLite && CommonUtil.upgradedToPro == false) {
        	ListView listView = getListView();
	        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View footerView = inflater.inflate(R.layout.footer_sendsms, null, false);
	        TextView textView = (TextView)footerView.findViewById(R.id.textNotes);
	        String note = getString(R.string.note_lite_limit);
	        textView.setText(String.format(note, 120));	        
	        listView.addFooterView(footerView);        	
        }
        
        ListView listView = getListView();
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHeaderView = inflater.inflate(R.layout.header_note, null, false);
        // The header sits at list position 0, which is why onListItemClick subtracts one; it is
        // added before setListAdapter.
        listView.addHeaderView(mHeaderView);
        
		setListAdapter(mAdapter); 
		
		// Needs mHeaderView, so it runs only after the header has been inflated.
		refreshItems();
		
        if(CommonUtil.adPresentHelper != null) {
        	CommonUtil.adPresentHelper.loadAdInSendSMSActivity(this);
        }
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(R.layout.footer_sendsms, null, false);
        TextView textView = (TextView)footerView.findViewById(R.id.textNotes);
        
        if(MainActivity.isLite && CommonUtil.upgradedToPro == false) {
	        String note = getString(R.string.note_lite_limit);
	        textView.setText(String.format(note, 120));
        }
        else {
        	textView.setText("");
        }
	}
	
	/**
	 * Derives every row's state from the counters. Preview, send and schedule need a non-empty
	 * body, save needs recipients, and editing is always active. The header then shows the part
	 * count and estimated time.
	 */
	private void refreshItems() {
		Boolean canSend = false;
		Boolean canEditMessage = true;
		Boolean canSave = false;
		
		if(mMessageBody.length() > 0) {
			canSave = true;
			canSend = true;
		}
		
		// Row 0 is checked once any recipient is chosen, and its detail shows the count.
		HashMap<String, Object> map = (HashMap<String, Object>)mMyData.get(0);
		
		if(mRecipientsCount > 0) map.put("checked", true);
		else map.put("checked", false);			                
		
		String formatstring = getString(R.string.detail_choose_recipients);
		map.put("detail", String.format(formatstring, mRecipientsCount));
		
		map = (HashMap<String, Object>)mMyData.get(1);

		if(canEditMessage) map.put("actived", true);
		else map.put("actived", false);
		
		if(mMessageBody.length() > 0) map.put("checked", true);
		else map.put("checked", false);			                
		
		formatstring = getString(R.string.detail_edit_message);
		map.put("detail", String.format(formatstring, mMessageBody));
		
		// Preview is marked both active and checked whenever a body exists, since there is nothing
		// else to complete for it.
		map = (HashMap<String, Object>)mMyData.get(2);		
		
		if(canSend) {
			map.put("actived", true);
			map.put("checked", true);
		}
		else {
			map.put("actived", false);
			map.put("checked", false);
		}
		
		map = (HashMap<String, Object>)mMyData.get(3);
		
		if(canSend) map.put("actived", true);
		else map.put("actived", false);			                
		
		if(mSentSucceed+mSentFail > 0) map.put("checked", true);
		else map.put("checked", false);
		
		// Unsent is derived as the remainder. Example: 10 recipients with 7 succeeded and 2 failed
		// show 1 unsent.
		if(mSentSucceed+mSentFail > 0) {
			String formatString = getString(R.string.sent_sms_result_message);			
			String message = String.format(formatString, mSentSucceed, mSentFail, mRecipientsCount-mSentSucceed-mSentFail);
			map.put("detail", message);
		}
		else map.put("detail", getString(R.string.detail_send_message));
		
		map = (HashMap<String, Object>)mMyData.get(4);
		
		if(mRecipientsCount > 0) map.put("actived", true);
		else map.put("actived", false);
		
		if(mIsSaved) {
			String formatString = getString(R.string.file_was_saved);			
			String message = String.format(formatString, mFileName);
			map.put("detail", message);
		}
		else map.put("detail", getString(R.string.detail_save_message));
			
		if(mIsSaved) map.put("checked", true);
		else map.put("checked", false);

		// Schedule becomes active with a body, but onListItemClick still refuses it until a file
		// has been saved.
		map = (HashMap<String, Object>)mMyData.get(5);
		if(canSave) map.put("actived", true);
		else map.put("actived", false);
		
		TextView textView = (TextView)mHeaderView.findViewById(R.id.headerNote);
		String formatString = getString(R.string.messages_and_elapsedtime);;
		String note = String.format(formatString, mMessagesCount, CommonUtil.convertSecondsToHM(this, mTotalElapsedSeconds));
		textView.setText(note);		
	}
	
	/**
	 * With recipients chosen, a back press more than two seconds after the last one only shows a
	 * toast and is consumed. A second press within two seconds returns false and leaves the key
	 * unconsumed. With no recipients the key is never consumed here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
       switch (keyCode) {
       case KeyEvent.KEYCODE_BACK:
           Time nowTime = new Time();
           nowTime.setToNow();
           if(mRecipientsCount > 0 && nowTime.toMillis(true) - lastTime.toMillis(true) > 2000) {
        	   lastTime.setToNow();
        	   
        	   String message = getString(R.string.press_back_more);     	   
        	   Toast error = Toast.makeText(this,message,Toast.LENGTH_SHORT);
        	   error.show();    	           	   

        	   return true;	        	              	   
           }
           else return false;
       }
       return false;
    }
   
   @Override
   public void onBackPressed() {		
		super.onBackPressed();
		finish();
   }      

	/**
	 * Dispatches a click on one of the six steps. A click on the lite footer maps to index 6 and
	 * matches no branch.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		position-=1;
		if(position == 0) {
	        Intent intent = new Intent();
	        intent.setClass(SendSMSFromContactsActivity.this,
	        		SelectRecipientsActivity.class);
		    startActivityForResult(intent, 1);		
		}else if(position == 1) {
			Intent intent = new Intent();
	        intent.setClass(SendSMSFromContactsActivity.this,
	        		EditMessageActivity.class);
		    startActivityForResult(intent, 2);		
		}else if(position == 2) {
			// Preview needs both recipients and a body; otherwise the click does nothing.
			if(mRecipientsCount <= 0 ||mMessageBody.length() <=0) return;

			DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {					
				}
			};            	   
			
			DialogInterface.OnClickListener cancelButtonListener = new  DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
			};   				 		
  	 				   
			AlertDialog.Builder bDialog = new AlertDialog.Builder(
	 				new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));
			 bDialog.setPositiveButton(getString(R.string.next),
	 				okButtonListener);
			 bDialog.setNegativeButton(getString(R.string.cancel),
		 				cancelButtonListener);
	 		 bDialog.setTitle(getString(R.string.title_preview_message));
	 		 bDialog.setMessage("\n\n\n"); 
	 		 // The dialog is created but not shown yet, so its text can be filled with the first
	 		 // recipient before it appears.
	 		 final AlertDialog aDialog = bDialog.create();
	 		 
	 		// Keys may outnumber mRecipientsCount in lite mode; the preview stops at the count,
	 		// while the "n/total" label uses keys.length.
	 		final String[] keys = mSelectedRecipients.getKeys();
	 		mRowNo = 0;
	 		
	 		if(mRowNo < mRecipientsCount) {
				RecipientObject recipientObj;
				recipientObj = mSelectedRecipients.getRecipient(keys[mRowNo]);	    						    							    						    					
				String newMessage = personalizedMessage(recipientObj);
				
	    		if(recipientObj != null) {
	                SmsManager smsMgr = SmsManager.getDefault();	            
	    			ArrayList<String> divideMessageBodies = smsMgr.divideMessage(newMessage);
	    			String nmessages = String.format(getString(R.string.n_messages), divideMessageBodies.size());
	    			String result = getSendResult(recipientObj.sendMessageResultCode);
	    			// Shows "position/total, n messages", then the number, the personalized text
	    			// and any previous send result.
	    			aDialog.setMessage((mRowNo+1)+"/"+keys.length+", "+nmessages+"\n"+recipientObj.mPhoneNumber+"\n"+newMessage+"\n"+result);    			    				    							
	    		}
	    		mRowNo++;
	    	}
	 		
	 		// The positive button's listener is replaced once the dialog is shown, so Next no
	 		// longer dismisses the dialog. Each click shows the next recipient until the cursor
	 		// passes the count. Example: with 3 recipients, 1/3 shows first, clicks show 2/3 and
	 		// 3/3, and the fourth click closes the dialog.
	 		aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
	 			@Override
	 			public void onShow(DialogInterface dialog) {
	 				 Button b = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	 				 b.setOnClickListener(new View.OnClickListener() {
	 					 @Override
	 					 public void onClick(View view) {
	 						 if(mRowNo >= mRecipientsCount) aDialog.dismiss();	    				
	 						 else {
	 							RecipientObject recipientObj;
	    						recipientObj = mSelectedRecipients.getRecipient(keys[mRowNo]);	    						    							    						    					
	    						String newMessage = personalizedMessage(recipientObj);
	    						
	    			    		if(recipientObj != null) {
	    							String result = getSendResult(recipientObj.sendMessageResultCode);
	    				    		SmsManager smsMgr = SmsManager.getDefault();	            
	    			    			ArrayList<String> divideMessageBodies = smsMgr.divideMessage(newMessage);
	    			    			String nmessages = String.format(getString(R.string.n_messages), divideMessageBodies.size());    			    			
	    			    			aDialog.setMessage((mRowNo+1)+"/"+keys.length+", "+nmessages+"\n"+recipientObj.mPhoneNumber+"\n"+newMessage+"\n"+result);    			    				    							
	    			    		}
	    			    		mRowNo++;
	    					}
	 					 }
	 				 });

	 		    }
	 		});
	 		
	 		 aDialog.show();	    		  	  
		} else if(position == 3) {
			// Guards in order: recipients and body exist, no send is running, the hourly cap holds
			// (this may slow the speed), and the foreground limit holds.
			if(mRecipientsCount <= 0 ||mMessageBody.length() <=0) return;
	        if(SendSMSFromContactsActivity.this.mSendThreadEnd == false) return;			
			// exceed the limit, return
	        if(exceedOutgoingLimit()) return;
	        // exceed the limit, return
	        if(exceedSendForwardLimit()) return; 	        
						
			mStopNow = false;
			mDialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));    	
			mDialog.setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setTitle(getString(R.string.sending_sms));
			mDialog.setMessage("\n\n\n");
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);    		
			// The bar's maximum is the recipient count, while progress is mSendNo, which skips
			// already-sent recipients, so a resend may end below the maximum.
			mDialog.setMax(mRecipientsCount);
    		mDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				mStopNow = true;
    			}    				
			});    				    		
			mDialog.show();
			// Cleared before the thread starts so a quick second tap is rejected by the check
			// above.
			mSendThreadEnd = false;
			SendThread send = new SendThread();    	
			send.start();		    		  	  			   
		}else if(position == 4) {
			// Saving needs writable external storage; otherwise only an informational alert is
			// shown.
			if(CommonUtil.isExternalStorageAvailable() == false ||
					CommonUtil.isExternalStorageReadOnly() == true) {
				
				DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {	    				    	    								
					}
				};    			
	    		
				AlertDialog alertDialog = (new AlertDialog.Builder(
		 				new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault))).create();
				
				alertDialog.setTitle(getString(R.string.title_save_message));
				alertDialog.setMessage(getString(R.string.sdcard_not_available));
				alertDialog.setButton(getString(R.string.IKnow),
						okButtonListener);
				alertDialog.show();
			}
			else {
				// Description : Save As
				String defaultFolder = AppSharedPrefs.getDefaultExportFolder(this);    			               
				File dir = new File(defaultFolder);
				mFilePath = dir.getAbsolutePath();
				
		    	LayoutInflater factory = LayoutInflater.from(this);
		    	final View view = factory.inflate(R.layout.dialog_inputfilename, null);
		    	TextView t1 = (TextView)view.findViewById(R.id.textFilePath);            	
		    	String str = mFilePath;
		    	t1.setText(str);
		    	t1 = (TextView)view.findViewById(R.id.textFileExtension);		    	
		    	t1.setText(".xls");
		    	
		    	final EditText editFileName = (EditText) view.findViewById(R.id.EditFileName);
		    	// Strips the four-character ".xls" suffix for editing. Example: "list.xls"
		    	// prefills "list".
		    	if(mFileName != null && mFileName.length() > 4)
		    		editFileName.setText(mFileName.substring(0, mFileName.length()-4));
		    	
		    	final CheckBox overwriteCheckbox = (CheckBox)view.findViewById(R.id.overwriteCheckbox);
		    	editFileName.setOnKeyListener(new View.OnKeyListener() {
		    		@Override
		    		public boolean onKey(View v, int keyCode, KeyEvent event) {
		    			return false;
		    		}
		    	});
		    	
		        editFileName.addTextChangedListener(new TextWatcher() {
		    	   public void afterTextChanged(Editable s) {
		    	    }

		    	    public void beforeTextChanged(CharSequence s, int start,
		    	            int count, int after) {
		    	    }

		    	    public void onTextChanged(CharSequence s, int start,
		    	            int before, int count) {
		    	    }
		    	});
		        
		        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
		 			public void onClick(DialogInterface arg0, int arg1) {
		 			}
		 		};
		 		
		 		DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
		 			public void onClick(DialogInterface arg0, int arg1) {
		 			}
		 		};
		 	
		 		// With no recipients this returns after the dialog view is built but before it is
		 		// shown, so nothing is saved.
		 		if(mRecipientsCount <= 0) return;
		 		
		 		AlertDialog.Builder bDialog = new AlertDialog.Builder(
		 				new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));
		 		bDialog.setView(view);
		 		bDialog.setNegativeButton(getString(R.string.cancel),
		 				cancelButtonListener);
		 		bDialog.setPositiveButton(getString(R.string.confirm),
		 				okButtonListener);		 		
		 		
		 		bDialog.setTitle(getString(R.string.input_filename_title));
		 		final AlertDialog aDialog = bDialog.create();
		 		
		 		// The positive button is taken over after show, so an empty name or an existing
		 		// file without the overwrite box checked keeps the dialog open.
		 		aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
		 			@Override
		 			public void onShow(DialogInterface dialog) {
		 				 Button b = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		 				 b.setOnClickListener(new View.OnClickListener() {
		 					 @Override
		 					 public void onClick(View view) {
		 						 String fileName = editFileName.getText().toString();
		    		 			fileName = fileName.trim();
		 		 	    		if(fileName.length() == 0) ;
		 		 	    		else {
		 		 				File file = new File(mFilePath, fileName+".xls");
		 		 				if(!overwriteCheckbox.isChecked() && file.exists()) {
		 		 					String formatString = getString(R.string.file_already_exist);
		 		 					String message = String.format(formatString, fileName+".xls");
		 		 					Toast error = Toast.makeText(SendSMSFromContactsActivity.this,message,Toast.LENGTH_LONG);
		 		     			   	error.show();	        
		 		 				}
		 		 				else {
		 		 					aDialog.dismiss();
		 	    	   		
		 		 					mFileName = fileName+".xls";
		 		 					// Example: the name "list" gives "list.xls" and
		 		 					// "list_result.xls", both in mFilePath.
		 		 					mSendResultFileName = String.format("%s_result.xls", fileName);
		 		        	       
		 		        	        SaveThread saveThread = new SaveThread();
		 		        	        saveThread.start();	        	   	        	   
		 		 				}
		 		 	    		}
		 					}
		 				 });		 		        
		 		    }
		 		});

		 		aDialog.show();        	        	  	  
		    }
		}else if(position == 5) {
			// send message latter
			if(!mIsSaved) {
				// Scheduling reads the saved workbook, so it requires a completed save first.
				String message = getString(R.string.save_messages_first);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
			else {
				if(mRecipientsCount <= 0) return;
				// exceed the limit, return
				if(exceedOutgoingLimit()) return;
				
				Intent intent = new Intent();
				intent.setClass(SendSMSFromContactsActivity.this,
						EditScheduleActivity.class);						
				// The schedule screen gets the saved file, the recipient count and the delay in
				// milliseconds, possibly adjusted by exceedOutgoingLimit just above.
				intent.putExtra("filepath", mFilePath);
				intent.putExtra("sourcefilename", mFileName);
				intent.putExtra("totalmessages", mRecipientsCount);
				intent.putExtra("sendspeed", mSpeedPerMessage);
				startActivity(intent);
			}
		}	
	}
	
	/**
	 * Request 1 always recounts from the shared set, whatever the result code, and recalculates
	 * the counts. Request 2 recalculates only when the editor flagged a change.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1) {
			mRecipientsCount = mSelectedRecipients.getRecipientsCount();
			if(MainActivity.isLite && CommonUtil.upgradedToPro == false) {
				// Lite cap: only the first 120 keys take part in counting, previewing, sending and
				// saving.
				if(mRecipientsCount > 120) mRecipientsCount = 120;
			}			
			calMessagesCount();
		}
		
		if(requestCode == 2 && mMessageBodyModified) {
			mMessageBodyModified = false;
			// A new body makes earlier results meaningless, so every recipient returns to code 0
			// and is counted and sent again.
			mSelectedRecipients.resetSendMessageResultCode();
			calMessagesCount();
		}
	}
	
    /**
     * Fills each supported {tag} in the body, case-insensitively, with the recipient's field.
     * Example: "Hi {FirstName}" with first name Ann gives "Hi Ann". Tags it doesn't recognise are
     * left as written. The recipient must be non-null whenever the body contains tags.
     */
    public String personalizedMessage(RecipientObject recipient) {
    	String newMessage=mMessageBody;
    	
        String[] tags = CommonUtil.getAllTags(newMessage);
        
        // Contact details are loaded only when at least one tag needs them.
        if(tags.length > 0) recipient.getRecipientInfo(this);
        
        for(int n=0; n<tags.length; n++) {
        	if(tags[n].equalsIgnoreCase("firstname")) {
        		// tags[n] has just matched a fixed word ignoring case, so it holds only letters
        		// and can go into the pattern unescaped; (?i) lets "{FIRSTNAME}" match too.
        		String tagValue = "(?i)\\{"+tags[n]+"\\}";        		
        		
        		String replaceValue = recipient.mFirstName;
        		// replaceAll reads "$" as a group reference and a backslash as an escape, so
        		// names are quoted first.
        		if(replaceValue != null) replaceValue = Matcher.quoteReplacement(replaceValue);
        		newMessage = newMessage.replaceAll(tagValue, replaceValue);        		
        	}
        	if(tags[n].equalsIgnoreCase("middlename")) {
        		String tagValue = "(?i)\\{"+tags[n]+"\\}";        		
        		
        		String replaceValue = recipient.mMiddleName;
        		if(replaceValue != null) replaceValue = Matcher.quoteReplacement(replaceValue);
        		newMessage = newMessage.replaceAll(tagValue, replaceValue);        		
        	}
        	if(tags[n].equalsIgnoreCase("lastname")) {
        		String tagValue = "(?i)\\{"+tags[n]+"\\}";        		
        		
        		String replaceValue = recipient.mLastName;
        		if(replaceValue != null) replaceValue = Matcher.quoteReplacement(replaceValue);
        		newMessage = newMessage.replaceAll(tagValue, replaceValue);
        	}
        	if(tags[n].equalsIgnoreCase("nickname")) {
        		String tagValue = "(?i)\\{"+tags[n]+"\\}";        		

        		String replaceValue = recipient.mNickName;
        		if(replaceValue != null) replaceValue = Matcher.quoteReplacement(replaceValue);
        		newMessage = newMessage.replaceAll(tagValue, replaceValue);
        	}
        	if(tags[n].equalsIgnoreCase("nickorfirstname")) {
        		String tagValue = "(?i)\\{"+tags[n]+"\\}";        		
        		String replaceValue = recipient.mNickName;
        		// Uses the nickname when it is non-empty and falls back to the first name
        		// otherwise.
        		if(replaceValue.length() == 0) replaceValue = recipient.mFirstName;
        		
        		if(replaceValue != null) replaceValue = Matcher.quoteReplacement(replaceValue);
        		
        		newMessage = newMessage.replaceAll(tagValue, replaceValue);
        	}
        	if(tags[n].equalsIgnoreCase("jobtitle")) {
        		String tagValue = "(?i)\\{"+tags[n]+"\\}";        		
        		
        		String replaceValue = recipient.mJobTitle;
        		if(replaceValue != null) replaceValue = Matcher.quoteReplacement(replaceValue);
        		newMessage = newMessage.replaceAll(tagValue, replaceValue);
        	}
        }        
        
        return newMessage;
    }    

    /**
     * Recomputes the totals off the UI thread and reports progress and completion through
     * mHandler.
     */
    class CalculateMessagesThread extends Thread {
    	/**
    	 * Rebuilds the succeeded and failed counts and the part count from stored result codes.
    	 * Recipients with code 0 are personalized and split by SmsManager.divideMessage, and each
    	 * part counts. Example: a body split into 3 parts adds 3.
    	 */
    	public void calMessagesCountInThread() {
    		mMessagesCount = 0;
    		mTotalElapsedSeconds = 0;
    		mSentSucceed = 0;
    		mSentFail = 0;
        	mRowNo = 0;
        	RecipientObject recipientObj;
        	String [] keys = SendSMSFromContactsActivity.mSelectedRecipients.getKeys();
        	// Checks cancel before each recipient, so a cancelled run leaves partial totals.
        	for(int i=0;!mStopNow&&i<mRecipientsCount;i++) {
        		mRowNo++;
        		Message msg = new Message();
        		msg.what = HANDLER_CALCULATEMESSAGES;
        		msg.arg1 = mRowNo;    		
        		mHandler.sendMessage(msg);    		
        		
        		recipientObj = SendSMSFromContactsActivity.mSelectedRecipients.getRecipient(keys[i]);
        		if(recipientObj != null) {
        			if(recipientObj.sendMessageResultCode == Activity.RESULT_OK) {
        				mSentSucceed++;
                	}            			
            		else if(recipientObj.sendMessageResultCode != 0) {
            			mSentFail++;
            		}            			
            		else {
        				String newMessage = personalizedMessage(recipientObj);
        				SmsManager smsMgr = SmsManager.getDefault();
        				ArrayList<String> divideMessages = smsMgr.divideMessage(newMessage);
        				mMessagesCount += divideMessages.size();
        				
        			}
    			}   
    		}
    		
    		// Same rounding as exceedOutgoingLimit. Example: 45 parts at 2.5 s give
    		// (int)(112.5+0.9) = 113 s.
    		double speedPerMessage = AppSharedPrefs.getSMSTransmissionSpeed(SendSMSFromContactsActivity.this);    		
    		mSpeedPerMessage = (int)(1000*speedPerMessage + 0.9);
    		
    		mTotalElapsedSeconds = (int)(mMessagesCount*speedPerMessage + 0.9);    		
    	}
    	
        /**
         * Announces the row count first so the dialog's maximum is set before any progress
         * arrives, then counts, then asks the UI thread to close the dialog and refresh.
         */
        @Override
        public void run() {
        	mRowNum = SendSMSFromContactsActivity.mRecipientsCount;        			           	
        	Message msg = new Message();
            msg.what = HANDLER_CALCULATEMESSAGES_BEGIN;
            msg.arg1 = mRowNum;
            mHandler.sendMessage(msg);  
            
        	calMessagesCountInThread();
        	
        	msg = new Message();
            msg.what = HANDLER_CALCULATEMESSAGES_END;
            mHandler.sendMessage(msg);        
        }
    };
    
    /**
     * Carries one sent broadcast's data so result bookkeeping runs off the receiver; the values
     * are copied in the constructor because execute() passes no parameters.
     */
    class ReceiveTask extends AsyncTask<Object, Object, Object> {    
    	private int mTaskContactId, mTaskResultCode, mTaskErrorCode;
    	private String mTaskErrorMessage, mTaskPhoneNumber, mTaskMessageBody;
    	public ReceiveTask(int contactId, int resultCode, int errorCode, String errorMessage,  String phoneNumber, String messageBody) {
    		mTaskContactId = contactId;
    		mTaskErrorCode = errorCode;
    		mTaskErrorMessage = errorMessage;
    		mTaskResultCode = resultCode;
    		mTaskPhoneNumber = phoneNumber;
    		mTaskMessageBody = messageBody;
    	}    	
    	
		private int doSomeWork(int milliseconds) {
			try {
				Thread.sleep(milliseconds);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return 0;
		}
		
		/**
		 * Posts a HANDLER_SENDSMS message with the number and body in a map, the result code in
		 * arg1 and the contact id in arg2.
		 */
		private void notifySendResult(int contactId, String mobile, String body, int resultCode) {
			Message msg = new Message();
	        msg.what = HANDLER_SENDSMS;
	        				        	        	
	        Map<String, String> mObj = new HashMap<String, String>();
	        mObj.put("mobile", mobile);
	        mObj.put("body", body);
	        msg.obj = mObj;
	        msg.arg1 = resultCode;
	        msg.arg2 = contactId;        	        	            	
	        mHandler.sendMessage(msg);
		}
		
        // Handles the sent-result broadcast of one message
		@Override
		protected Object doInBackground(Object... arg0) {				
			// Copies the fields into locals, then updates the counters and the recipient,
			// optionally records the message in the sent SMS store, and tells the UI.
			int contactId = mTaskContactId;
			int resultCode = mTaskResultCode;
			int errorCode = mTaskErrorCode;
			String errorMessage = mTaskErrorMessage;
			String phoneNumber = mTaskPhoneNumber;
			String messageBody = mTaskMessageBody;
			
			// The lookup uses both contact id and phone number, so a contact listed with several
			// numbers resolves to the right entry.
			RecipientObject recipientObj = 
        			mSelectedRecipients.getRecipient(contactId, phoneNumber);
						
			ContentValues values = new ContentValues();    		
			values.put("address", phoneNumber);
			values.put("body", messageBody);
			
			Boolean saveSms = AppSharedPrefs.getSaveSMSInSent(SendSMSFromContactsActivity.this);
			
			// Counters move only when the code changes, so a duplicate broadcast with the same
			// result counts once. Example: code 0 then OK adds one success; a failure followed by
			// OK moves one count from failed to succeeded.
			if(resultCode == Activity.RESULT_OK) {
        		if(recipientObj != null && recipientObj.sendMessageResultCode != resultCode) {
        			if(recipientObj.sendMessageResultCode != 0) mSentFail--;
        			mSentSucceed++;
        			if(saveSms) {
        				values.put("status", "0");	//Complete normally
                		getContentResolver().insert(Uri.parse("content://sms/sent"), values);    		          		
        			}        			
        		}        		
			}else if(recipientObj != null && recipientObj.sendMessageResultCode != resultCode){
				// A failure counts only when the recipient was still unsent; a failure replacing
				// another failure code changes no counter.
				if(recipientObj.sendMessageResultCode == 0) mSentFail++;
				if(saveSms) {
					// Failed sends are also stored when the preference is on, with a different
					// status value from successes.
					values.put("status", "128");
					getContentResolver().insert(Uri.parse("content://sms/sent"), values);    		
				}				
			}
			
            // Only the report for the message now in flight releases the send loop; late reports
            // for earlier recipients don't cut the current wait short.
            if(mCurrentContactId == contactId) mCanSendNext = true;
            
			if(recipientObj != null) {				    				
    			recipientObj.sendMessageResultCode =  resultCode;
    			
    			// The timestamp also marks the recipient as reported, which getUnsentCount relies
    			// on when waiting for outstanding broadcasts.
    			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    			Date dt = new Date();
    			String timeStamp = sdf.format(dt);
    			recipientObj.sendTimeStamp = timeStamp;
    			recipientObj.sendResultMessage = "";
    			// Code 1 is SmsManager's generic-failure result; its error code is recorded unless
    			// the broadcast also carries an error message, which takes precedence.
    			if(resultCode == 1 && errorCode != 0) {
    				recipientObj.sendResultMessage = String.format("errorCode is %d",  errorCode);
    			}    			
    			
    			if(errorMessage != null && errorMessage.length() > 0) {
    				recipientObj.sendResultMessage = errorMessage;
    			}
			}						
            notifySendResult(contactId, phoneNumber, messageBody, resultCode);    
            
            return null;
		}
	}    
    
    /**
     * Sends to every recipient not already marked OK, pacing parts by mSpeedPerMessage. After each
     * message it waits for its sent broadcast up to the account's timeout. It then waits for
     * outstanding reports and recounts the final totals from stored codes.
     */
    class SendThread extends Thread {
    	private int doSomeWork(int milliseconds) {
			try {
				Thread.sleep(milliseconds);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return 0;
		}
    	
    	/**
    	 * Counts recipients still at code 0 with no timestamp, that is, those whose sent report
    	 * hasn't arrived yet.
    	 */
    	private int getUnsentCount() {
    		int unSentCount = 0;
    		String [] keys = SendSMSFromContactsActivity.mSelectedRecipients.getKeys();
    					
    		for(int i=0; i<SendSMSFromContactsActivity.mRecipientsCount; i++) {
    			 RecipientObject recipientObj;
    			 recipientObj = SendSMSFromContactsActivity.mSelectedRecipients.getRecipient(keys[i]);
    			 if(recipientObj != null) {
    				 if(recipientObj.sendMessageResultCode == Activity.RESULT_OK) ;
    	    		 else if(recipientObj.sendMessageResultCode != 0) ;
    	    		 else if(recipientObj.sendTimeStamp != null) ;
    	    		 else {
    	    			 unSentCount++;
    	    		 }
    			 }    			 
    		}
    		
    		return unSentCount;
    	}
    	
    	/**
    	 * Same message layout as ReceiveTask.notifySendResult, used here for sends that fail
    	 * before any broadcast.
    	 */
    	private void notifySendResult(int contactId, String mobile, String body, int resultCode) {
			Message msg = new Message();
	        msg.what = HANDLER_SENDSMS;
	        				        	        	
	        Map<String, String> mObj = new HashMap<String, String>();
	        mObj.put("mobile", mobile);
	        mObj.put("body", body);
	        msg.obj = mObj;
	        msg.arg1 = resultCode;
	        msg.arg2 = contactId;        	        	            	
	        mHandler.sendMessage(msg);
		}
    	
    	/**
    	 * The receiver is created first and handed to MessageService before any account is added,
    	 * so reports from the first message are caught.
    	 */
    	@Override
        public void run() {            	
    		// Receiver for message sent report/result
    		mBroadcast = new BroadcastReceiver() {
        		@Override
        		public void onReceive(Context _context, Intent _intent) {       			        			        			    				        			        			    				        			        			
            	    // A missing extra gives contact id 0; getResultCode() is the sender's result
            	    // code for this broadcast.
            	    int contactId = _intent.getIntExtra("contactNo",0);
            	    int resultCode = getResultCode();
            	    String errorMessage;
            	    errorMessage = _intent.getStringExtra("errorMessage");            	    
            	    String phoneNumber = _intent.getStringExtra("phoneNumber");
            	    String messageBody = _intent.getStringExtra("message");
            	    
            	    int errorCode = 0;

                	// The catch covers a broadcast with no extras bundle; the error code then
                	// stays 0.
                	try{
                		errorCode = _intent.getExtras().getInt("errorCode");
                	} catch(Exception e){
                	    //extras are not available               		
                	}
            	    
        		    // Each report gets its own task so counter updates and sent-store inserts run
        		    // off the receiver thread.
        		    ReceiveTask receiveTask = new ReceiveTask(contactId, resultCode, errorCode, errorMessage, phoneNumber, messageBody);
            		receiveTask.execute();
        		}
        	};                
        	
        	// Keeps the screen on for the length of the run; HANDLER_SENDSMS_END turns it off
        	// again.
        	Message msg = new Message();
            msg.what = HANDLER_SENDSMS_BEGIN;
            mHandler.sendMessage(msg);            
            
            ExcelSMSDBHelper.Shared(SendSMSFromContactsActivity.this).deleteSMSTimeStampADayAgo();
            mAppsCategory  = CommonUtil.getPluginAppsCategory(SendSMSFromContactsActivity.this);                            
            int perHourMax = CommonUtil.getSMSOutgoingCheckMaxCount(SendSMSFromContactsActivity.this);
            // Read once, so speed changes made during the run have no effect on it.
            int sendInterval = mSpeedPerMessage; //ms
            
            MessageService.setMessageSentBoardcast(mBroadcast);            
            MessageService messageService = new MessageService(SendSMSFromContactsActivity.this);
        	Boolean enableGV = AppSharedPrefs.getEnableGoogleVoice(SendSMSFromContactsActivity.this);
        	// Carrier sending stays on unless the Google Voice path is enabled and its own
        	// preference turns carrier off for the remainder.
        	Boolean sendRemainsViaCarrier = true;
            if(enableGV == true) {
            	Log.d(TAG, "Enable Google Voice");
                String [] gvAccounts = AppSharedPrefs.getGoogleVoiceAccounts(SendSMSFromContactsActivity.this);
        		if(gvAccounts != null) {        			
        			for(String gvAccount : gvAccounts) {        					
        				MessageServiceAccountGV account = new MessageServiceAccountGV(SendSMSFromContactsActivity.this,
        						MessageServiceAccount.TYPE_GOOGLE_VOICE, gvAccount);
        				messageService.addServiceAccount(account);
        				Log.d(TAG, "Will use Google Voice account : "+gvAccount);
        			}
        		}
        		sendRemainsViaCarrier = AppSharedPrefs.getSendRemainsViaCarrier(SendSMSFromContactsActivity.this);
            }
            
            if(sendRemainsViaCarrier == true) {
            	Log.d(TAG, "Enable Carrier");
            	// Account "0" is the default carrier account; accounts "1", "2", … are added for
            	// each plugin category that has a value, each limited to perHourMax per hour.
            	MessageServiceAccountCarrier carrierAccount = new MessageServiceAccountCarrier(SendSMSFromContactsActivity.this,
            			MessageServiceAccount.TYPE_CARRIER, "0", perHourMax);            
            	carrierAccount.setDefault(true);
            	messageService.addServiceAccount(carrierAccount);
            	
            	for(int k=1; k<mAppsCategory.length; k++) {
            		if(mAppsCategory[k] != null || k==0) {
            			carrierAccount = new MessageServiceAccountCarrier(SendSMSFromContactsActivity.this,
                    			MessageServiceAccount.TYPE_CARRIER, String.format("%d",k), perHourMax);
            			carrierAccount.setCategory(mAppsCategory[k]);
            			messageService.addServiceAccount(carrierAccount);
            		}
            	}
            }            
            // Accounts must all be added before start(); end() is called after the loop.
            messageService.start();
            
            // Counters restart for this run; recipients already marked OK are counted again as
            // they are met.
            mCanSendNext = true;
            mSentSucceed = 0;
            mSentFail = 0;
                     	       	
            RecipientObject recipientObj;
        	String [] keys = SendSMSFromContactsActivity.mSelectedRecipients.getKeys();
        	mSendNo = 0;
        	for(int i=0; !mStopNow && i<mRecipientsCount; i++) {
        		recipientObj = SendSMSFromContactsActivity.mSelectedRecipients.getRecipient(keys[i]);
        		if(recipientObj != null) {
        			// Already-delivered recipients are skipped, so a resend after a partial run
        			// only retries failures and unsent ones.
        			if(recipientObj.sendMessageResultCode == Activity.RESULT_OK) {
        				mSentSucceed++;
            		}            			
            		else {
            			mSendNo++;
            			// Clearing the code and timestamp makes this recipient count as
            			// outstanding until its report arrives.
            			recipientObj.sendMessageResultCode = 0; 
            			recipientObj.sendTimeStamp = null;
            			String newMessage = personalizedMessage(recipientObj);
        				mCurrentMessageBody = newMessage;
        				// Cleared before sendMessage so a report that arrives during the call
        				// still releases the wait below.
        				mCanSendNext = false; //now send a message       				
        				
        				mCurrentContactId = recipientObj.mContactId;
        				Map<String, Object> extras=new HashMap<String, Object>();
        				extras.put("contactNo", recipientObj.mContactId);
        				extras.put("phoneNumber", recipientObj.mPhoneNumber);
        				extras.put("message", newMessage);

        				Boolean result = messageService.sendMessage(recipientObj.mPhoneNumber, newMessage, extras);
        				
        				// Records which account was used, for the SendPlugin column of the result
        				// file.
        				MessageServiceAccount currentAccount = messageService.getCurrentAccount();
        				if(currentAccount != null) {
        					recipientObj.serviceType = String.format("%d", currentAccount.getAccountType());
        					recipientObj.serviceAccount = currentAccount.getAccount();
        				}
        				
        				// An immediate failure produces no broadcast, so the failure is recorded
        				// here and the wait is released at once.
        				if(result == false) {
        					mCanSendNext = true;
        					recipientObj.sendMessageResultCode = messageService.getLastErrorCode();
        					recipientObj.sendResultMessage = messageService.getLastError();
        					mSentFail++;
        					notifySendResult(recipientObj.mContactId, 
        							recipientObj.mPhoneNumber, newMessage, recipientObj.sendMessageResultCode);
        				}     
            						
        				// Default timeout of 6 seconds, used when no account is reported;
        				// otherwise the account's own value in seconds.
        				int mcount = 0, timeOut = 6;
        				if(currentAccount != null) timeOut = currentAccount.sendMessageTimeOut();
        				
        				ArrayList<String> divideMessages;                 
              	        SmsManager smsMgr = SmsManager.getDefault();
              	        divideMessages = smsMgr.divideMessage(newMessage);              	        
              	                            				
              	        // Paces by part count. Example: 1500 ms per part and a 2-part message
              	        // sleep 3000 ms before waiting for the report.
              	        if(divideMessages != null && 
        	        			 divideMessages.size() > 0) doSomeWork(sendInterval*divideMessages.size());
        				else doSomeWork(sendInterval);                          
         			// Polls every 100 ms for at most timeOut*10 rounds; with the default 6 this is
         			// about 6 seconds before moving on without a report.
         			while(mCanSendNext == false) {
        					if(mcount < timeOut*10) doSomeWork(100);
        					else break;
        					mcount++;
        				} 
            		}  
        		}        		
        	}
        	
        	messageService.end();
        	// waiting for sent message boardcast
        	int unSentCount;
        	int i = 0;
            // Late reports are still collected: while not cancelled, the thread waits in 18-second
            // rounds, at most as many rounds as there were outstanding reports. Example: 3
            // outstanding allow up to 54 s.
            if(MessageService.messageSentBoardcastIsRegistered() == true) {
        		if(!mStopNow) {
        			unSentCount = getUnsentCount();
        			if(unSentCount > 0) {
        				do {
        					if(mStopNow || (i++) >= unSentCount) break;
            				doSomeWork(18000);
            			}while(getUnsentCount() != 0);	
        			}
        		}			
        	
        		// The receiver is removed before the final recount, so later reports no longer
        		// change any result.
        		MessageService.unregisterMessageSentBoardcast(SendSMSFromContactsActivity.this);
            }                
            
            // Final totals come from stored codes, not from the running counters that ReceiveTask
            // and this thread both adjusted.
            mSentSucceed = 0;
            mSentFail = 0;
            keys = SendSMSFromContactsActivity.mSelectedRecipients.getKeys();            		
            for(i=0; i<SendSMSFromContactsActivity.mRecipientsCount; i++) {
            	recipientObj = SendSMSFromContactsActivity.mSelectedRecipients.getRecipient(keys[i]);
            	if(recipientObj != null) {
            		if(recipientObj.sendMessageResultCode == Activity.RESULT_OK)
            			mSentSucceed++;
            		else if(recipientObj.sendMessageResultCode != 0)
            			mSentFail++;            		
            	}
            }
            
          	msg = new Message();
            msg.what = HANDLER_SENDSMS_END;
            mHandler.sendMessage(msg);           	
    	}
    };
    
    /**
     * Writes the recipient list, and after a send a second workbook with results, through the
     * native XLS calls, reporting through mHandler.
     */
    class SaveThread extends Thread {
    	/**
    	 * Pads the current row with empty cells from colFrom up to colTo-1, so every row holds
    	 * mColNum cells.
    	 */
    	public void appendEmptyColumns(int colFrom, int colTo) {
    		for(int colno=colFrom; colno<colTo; colno++) {
    			String cellValue = "";	            			
    			xlsFunc.genExcelFileARowCell(mColNum, colno, "unicode", cellValue);
    		}
    	}
    	
    	/**
    	 * Writes a message row, a "To" row, a header row and one row per recipient, so rows =
    	 * recipients + 3. Example: 10 recipients with results give 13 rows of 13 columns. Returns
    	 * the begin call's nonzero code on failure and 0 otherwise.
    	 */
    	public int genExcelFile(Boolean includeResult) {
    		mRowNum = 0;
    		mColNum = 0;
    		    		    		
    		String [] keys = SendSMSFromContactsActivity.mSelectedRecipients.getKeys();
    		
    		mRowNum += (SendSMSFromContactsActivity.mRecipientsCount+3);	        		
    		mColNum = 8;//FirstName, MiddleName, LastName, NickName, NickOrFirstName, Company, JobTitle, Mobile
    		// The five result columns: SendResult, ResultCode, ResultMessage, SendPlugin and
    		// SendTimeStamp.
    		if(includeResult == true) mColNum += 5;
    		
    		mRowNo = 0;
    		
    		File file;
    		
    		if(includeResult == true) 
    		    file = new File(mFilePath, mSendResultFileName);
    		else
    			file = new File(mFilePath, mFileName);
    		
			String filePath = file.getAbsolutePath();
			
    		int ret = xlsFunc.genExcelFileBegin(filePath, mRowNum, mColNum);
    		if(ret != 0) return ret;
    		
    		// Sort order "lastname" swaps the first and third name columns in both the header and
    		// each row, so the columns follow the recipient order.
    		Boolean firstNameFirst = true;
    		String sortOrder = AppSharedPrefs.getRecipientsSortOrder(SendSMSFromContactsActivity.this);
    		if(sortOrder.compareToIgnoreCase("lastname") == 0) firstNameFirst = false;

    		int colNo=0;            	    		
    		// First row: "Message" in column 0, the unpersonalized body in column 1, then blanks.
    		String cellValue = "Message";
    		xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", cellValue);
    		cellValue = SendSMSFromContactsActivity.mMessageBody;
    		xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", cellValue);    		    		
    		
    		appendEmptyColumns(2, mColNum);
    		
    		cellValue = "To";
    		xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", cellValue);
    		appendEmptyColumns(1, mColNum);
			colNo = 0;
    		if(firstNameFirst) cellValue = "FirstName";
    		else cellValue = "LastName";
    		xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);
    		cellValue = "MiddleName";
    		xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);
    		if(firstNameFirst) cellValue = "LastName";
    		else cellValue = "FirstName";
    		xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);    		            			    			
    		cellValue = "NickName";
    		xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);
    		cellValue = "NickOrFirstName";
    		xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);
    		cellValue = "Company";
    		xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);
    		cellValue = "JobTitle";
    		xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);
            cellValue = "Mobile";
            xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);
            
            if(includeResult == true) {
            	cellValue = "SendResult";
            	xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);
            	cellValue = "ResultCode";
            	xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);            	
            	cellValue = "ResultMessage";
            	xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);
            	cellValue = "SendPlugin";
            	xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);
            	cellValue = "SendTimeStamp";
            	xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);
            }
            // Pads the header row; with results colNo is already 13 and nothing is added.
            appendEmptyColumns(colNo, mColNum);
            
            RecipientObject recipientObj;            	
            // Each recipient's contact details are loaded before its row is written, whether or
            // not the body uses tags.
            for(int i=0; i<SendSMSFromContactsActivity.mRecipientsCount; i++) {
            	recipientObj = SendSMSFromContactsActivity.mSelectedRecipients.getRecipient(keys[i]);
            	recipientObj.getRecipientInfo(SendSMSFromContactsActivity.this);
            	
            	colNo=0;       
            	String mFirstName = recipientObj.mFirstName;
            	if(firstNameFirst) cellValue = recipientObj.mFirstName;
            	else cellValue = recipientObj.mLastName;
            	xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);
            	xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", recipientObj.mMiddleName);
            	if(firstNameFirst) cellValue = recipientObj.mLastName;
            	else cellValue = recipientObj.mFirstName;
        		xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);    		            			    			
        		xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", recipientObj.mNickName);
        		cellValue = recipientObj.mNickName;
        		// Same rule as the {nickorfirstname} tag: nickname, or the first name when the
        		// nickname is empty.
        		if(cellValue.length() == 0) cellValue = recipientObj.mFirstName;
        		xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);
        		xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", recipientObj.mCompany);
        		xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", recipientObj.mJobTitle);
                xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", recipientObj.mPhoneNumber);
                
                // Result text follows getSendResult's rule: OK, Unsent for code 0, Failed for
                // anything else.
                if(includeResult == true) {
                	if(recipientObj.sendMessageResultCode == Activity.RESULT_OK)
                		cellValue = "OK";
	                else if(recipientObj.sendMessageResultCode == 0) 
	                	cellValue = "Unsent";
	                else 
	                	cellValue = "Failed";                		
	                xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);
	                
	                // The numeric code is written only for failures; success and unsent leave the
	                // cell blank.
	                if(recipientObj.sendMessageResultCode == Activity.RESULT_OK || recipientObj.sendMessageResultCode == 0)
	                	cellValue = "";
	                else 
	                	cellValue = String.format("%d", recipientObj.sendMessageResultCode);
	            	xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);
	            	
	            	
	            	if(recipientObj.sendResultMessage == null)
	            		cellValue = "";
	            	else
	            		cellValue = recipientObj.sendResultMessage;
	            	xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);
            		
	            	if(recipientObj.serviceAccount == null)
	            		cellValue = "";
	            	else                	
	            		cellValue = recipientObj.serviceAccount;
	            	xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);
	            	
	            	if(recipientObj.sendTimeStamp == null)
	            		cellValue = "";
	            	else
	            		cellValue = recipientObj.sendTimeStamp;
	            	xlsFunc.genExcelFileARowCell(mColNum, colNo++, "unicode", cellValue);	            			                	
                }                
                appendEmptyColumns(colNo, mColNum);
            }
           
            xlsFunc.genExcelFileEnd();

            return 0;            
    	}
    	
    	/**
    	 * Always writes the plain list first. Only after a completed send does it also write the
    	 * result workbook. Any failure posts HANDLER_ERROR and stops, leaving mIsSaved unchanged.
    	 */
    	@Override
    	public void run() {    			    		
    		Message msg = new Message();
    		msg.what = HANDLER_SAVERESULT_BEGIN;	        	                       
            mHandler.sendMessage(msg);
    		int ret = genExcelFile(false);
    		
    		if(ret != 0) {    			
    		    msg = new Message();
    		    msg.what =HANDLER_ERROR;
    		    String formatString = getString(R.string.gen_file_fail);
    		    String errorMessage = String.format(formatString, mFileName);
    		    msg.obj = errorMessage;    		    
    		    mHandler.sendMessage(msg);
    		    return;
    		}    		
    		else {
    			msg = new Message();
				msg.what = HANDLER_SAVERESULT_END1;				
				String formatString = getString(R.string.gen_file_succeed); 
				String message = String.format(formatString, mFileName);
				msg.obj = message;
				mHandler.sendMessage(msg);	
				// Without a completed send the second file is skipped, but HANDLER_SAVERESULT_END
				// is still posted so the save is marked done.
				if(mIsSent) {					
					ret = genExcelFile(true);
					if(ret != 0) {						
						msg = new Message();					
						msg.what = HANDLER_ERROR;
						formatString = getString(R.string.gen_file_fail); 
						String errorMessage = String.format(formatString, mSendResultFileName);
						msg.obj = errorMessage;	        	                                                
			            mHandler.sendMessage(msg);
			            return;
					}			
				}				
				// The message names the result file; the handler shows it only when mIsSent is
				// true.
				msg = new Message();
				msg.what = HANDLER_SAVERESULT_END;				
				formatString = getString(R.string.gen_file_succeed); 
				message = String.format(formatString, mSendResultFileName);
				msg.obj = message;
				mHandler.sendMessage(msg);
    		}    		    		    	                
    		return;
    	}
    };
	
    Handler mHandler = new Handler() {
        // Created on the UI thread with the activity, so every case below runs there and can touch
        // views; workers post here instead of updating UI themselves.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            case HANDLER_ERROR: {
	            	String message = (String)msg.obj;
	            	Toast error = Toast.makeText(SendSMSFromContactsActivity.this,message,Toast.LENGTH_LONG);
	    			error.show();	            	
	                break;
	            }
            
            	// Closes the optional counting dialog and shows the new totals and elapsed time.
            	case HANDLER_CALCULATEMESSAGES_END: {
	            	if(mDialog != null) mDialog.dismiss();	            	
	            	
	            	refreshItems();
	            	mAdapter.notifyDataSetChanged();
	                break;
	            }
            	
	            // arg1 is the recipient count, used as the dialog's maximum.
	            case HANDLER_CALCULATEMESSAGES_BEGIN: {
	            	if(mDialog != null) {
	            		mDialog.setMax(msg.arg1);	            		
	            	}
	                break;
	            }
            
            	case HANDLER_CALCULATEMESSAGES: {
	            	if(mDialog != null) {
	            		mDialog.setProgress(msg.arg1);
	            	}
	            	break;
            	}
            
	            case HANDLER_SAVERESULT_END1: {
	            	String message = (String)msg.obj; 
	            	
	            	Toast error = Toast.makeText(SendSMSFromContactsActivity.this,message,Toast.LENGTH_SHORT);    	  	    	
	            	error.show();	            	
	            	            	
	                break;
	            }                            
	            
	            // Marks the save done, which unlocks the schedule step, whether or not a result
	            // file was written.
	            case HANDLER_SAVERESULT_END:
	            if(mIsSent) {	            		            	
	            	String message = (String)msg.obj;	
	            			            	
	            	Toast error = Toast.makeText(SendSMSFromContactsActivity.this,message,Toast.LENGTH_SHORT);    	  	    	
	            	error.show();	            		            	
    			}
	            
	            mIsSaved = true;
	            refreshItems();
            	mAdapter.notifyDataSetChanged();	            
	            break;
	            
	            case HANDLER_SAVERESULT_BEGIN:
            		break;
                    
	            // Shows "number name", the body and the result text. While the send dialog exists
	            // it advances progress to mSendNo; reports after the dialog has closed refresh the
	            // rows instead.
	            case HANDLER_SENDSMS: {
	            	Map<String, String> mObj = (HashMap<String, String>)msg.obj;
	            	String mobile = mObj.get("mobile");
	            	String body = mObj.get("body");
	            	int resultCode = msg.arg1;
	            	int contactNumber = msg.arg2;
	            	String result = getSendResult(resultCode);
	            	
            	   	String message = String.format("%s %s\n%s\n%s", mobile, RecipientObject.getFullName(SendSMSFromContactsActivity.this, contactNumber),
            	  		 body, result);

	            	if(mDialog != null) {	            		
	            		mDialog.setMessage(message);
		            	int progress = mSendNo;
		            	mDialog.setProgress(progress);	            		            	
	            	}
	            	else {
	            		refreshItems();
	            		mAdapter.notifyDataSetChanged();
	            	}		                        		                                	
	                break;
	            }

	            // The focused view may be missing, hence the null checks before keeping the screen
	            // on.
	            case HANDLER_SENDSMS_BEGIN: {
			        if(getWindow() != null && getWindow().getCurrentFocus() != null) {
				        getWindow().getCurrentFocus().setKeepScreenOn(true);
				    }
	                break;
	            }
	            	            
	            // Closes the send dialog and clears it, so later reports go to the row refresh
	            // above.
	            case HANDLER_SENDSMS_END: {
	            	try {
				        if(getWindow() != null && getWindow().getCurrentFocus() != null) {
					        getWindow().getCurrentFocus().setKeepScreenOn(false);
					    }
	            	}catch(Exception e) {
	            	}
	            	
	            	if(mDialog != null) mDialog.dismiss();
	            	mDialog = null;
	            	
	            	// A cancelled run doesn't count as sent, so the save step won't write a result
	            	// file for it.
	            	if(!mStopNow) mIsSent = true;
	            	refreshItems();
	            	mAdapter.notifyDataSetChanged();
	            	
	            	// Set last, once the rows are refreshed, to allow another send.
	            	mSendThreadEnd = true;	            	
	                break;
	            }
            }
        }
    };
}
