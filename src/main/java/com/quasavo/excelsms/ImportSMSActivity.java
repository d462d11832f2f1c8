/*
 * Runs a step-by-step list screen that imports an .xls sheet of grouped SMS recipients, lets the
 * user edit and preview the merged messages, sends them, and writes the results or the edited
 * sheet back to a file. Long jobs run on worker threads: LoadThread parses the sheet into the
 * static mGroupMessages list, CalculateMessagesThread counts SMS parts and estimated time,
 * SendThread sends, and SaveThread writes a file. Each worker posts numbered Message codes to
 * mHandler, which runs on the main thread, drives the shared progress dialog and refreshes the six
 * list rows through refreshItems. The usual order is load, then count (started automatically when
 * loading ends), then send, then save or schedule. All the jobs share the row and column cursor
 * fields and the mStopNow cancel flag.
 */
package com.quasavo.excelsms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The list shows a header note view above six step rows, and in the lite build a footer. List
 * positions are therefore one higher than indexes into mMyData.
 */
public class ImportSMSActivity extends ListActivity {
	/**
	 * Handler codes come in begin, step and end triples per job, plus one shared error code. A
	 * BEGIN message carries the progress maximum in arg1, and a step message carries the current
	 * progress in arg1.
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
	static final int HANDLER_CALCULATEMESSAGES_BEGIN = 10;
	static final int HANDLER_CALCULATEMESSAGES = 11;
	static final int HANDLER_CALCULATEMESSAGES_END = 12;
	static final int HANDLER_ERROR = 100;
	
	public static final String TAG = "ImportSMS";
	
	/**
	 * Column and label texts the sheet parser and writer look for. The parser compares them
	 * ignoring case. The last five are the headings the result file appends after the sheet's own
	 * columns.
	 */
	public static final String SMS_MOBILE_LABEL = "Mobile";
	public static final String SMS_MESSAGE_LABEL = "Message";
	public static final String SMS_DEFINE_LABEL = "Define";
	public static final String SMS_SENDTO_LABEL = "To";
	public static final String SMS_SENDRESULT_LABEL = "SendResult";
	public static final String SMS_ERRORCODE_LABEL = "ResultCode";
	public static final String SMS_ERRORMESSAGE_LABEL = "ResultMessage";
	public static final String SMS_REPLYMESSAGE_LABEL = "ReplyMessage";
	public static final String SMS_REPLYTIME_LABEL = "ReplyTime";
	public static final String SMS_SENDPLUGIN_LABEL = "SendPlugin";
	public static final String SMS_SENDTIMESTAMP_LABEL = "SendTimeStamp";
	
	public static int SMS_RESULT_ERROR_SEND_EXCEPTION = 101;
	public static int SMS_RESULT_ERROR_SENDSERVICE_EXCEPTION = 102;
	
	/**
	 * Returned by importGroupSMSMessage when the first readable cell in column A is not a message
	 * label. The loader treats it as "this group has no Message row" rather than as an error.
	 */
	private static int IMPORTERROR_INVALID_TEXTMESSAGE = -104;
	
	/**
	 * Set when a send run ends without being cancelled. It enables the "save result" row.
	 */
	private Boolean mIsSent;
	/**
	 * Set after a result file has been written. refreshItems then shows the saved file name and
	 * ticks row 5.
	 */
	private Boolean mIsSaved;
	/**
	 * True while a SaveThread runs, so a second tap on row 5 cannot start another one. Cleared by
	 * the save-end and error handler cases.
	 */
	private Boolean mSaving;
	/**
	 * Name of the working sheet inside mFilePath. An empty string means no file has been chosen,
	 * which refreshItems and the back key both test.
	 */
	private String mImportFileName;
	/**
	 * Derived from the import name by the row-5 click handler, for example "list.xls" becomes
	 * "list_result.xls".
	 */
	private String mSendResultFileName;
	private String mFilePath;
	/**
	 * Name typed in the save dialog of saveGroupMessages. After a successful save of the source it
	 * becomes the new mImportFileName.
	 */
	private String mFileName;
	/**
	 * Success and failure counts. They are updated from SendThread and from ReceiveTask background
	 * work, and refreshItems derives "remaining" from them.
	 */
	private int mSentSucceed;
	private int mSentFail;
	/**
	 * Parsed groups, each holding its message text, defines, column headers and contacts. It is
	 * replaced whenever a sheet is loaded. Being public and static, it can be reached outside this
	 * instance.
	 */
	public static ArrayList<RawGroupSMSObject> mGroupMessages;
	
	/**
	 * Cancel flag. The Cancel buttons of the progress dialogs set it, and every worker loop polls
	 * it between rows or contacts.
	 */
	private Boolean mStopNow;
	/**
	 * The progress dialog currently shown, or null when none is shown. Every handler case
	 * null-checks it because message counting skips the dialog for small lists.
	 */
	private ProgressDialog mDialog;
	/**
	 * One per mobile number, not per sheet row, because a cell holding several numbers on separate
	 * lines yields several contacts.
	 */
	private int mRecipientsCount;
	/**
	 * Number of SMS parts after splitting long texts. Contacts already marked OK are left out.
	 */
	private int mMessagesCount;
	/**
	 * Estimated send time in seconds, shown in the header note and used by exceedOutgoingLimit. It
	 * is 0 until a count has run.
	 */
	private int mTotalElapsedSeconds;
	private SimpleAdapter mAdapter;
	/**
	 * Backing data for the six step rows. Each map has the keys title, detail, checked and
	 * actived; SimpleAdapter binds the first three and getView reads "actived".
	 */
	private List<Map<String, Object>> mMyData;
	/**
	 * False when SaveThread writes a result file with send-status columns. True when it writes the
	 * edited sheet under a user-chosen name.
	 */
	private Boolean mSaveSource;
	/**
	 * Handshake flag. SendThread clears it before each send and polls it. ReceiveTask sets it when
	 * the report for the contact being waited on arrives, and a failed send sets it at once.
	 */
	private Boolean mCanSendNext;
	/**
	 * Shared cursor and bounds. The loader uses them over the sheet, the counter and preview use
	 * mRowNo as a contact index, and the writer uses mRowNum and mColNum as output size.
	 */
	private int mRowNo;
	private int mColNo;
	private int mRowNum;
	private int mColNum;
	private String[] mAppsCategory;
	private int mCurrentAppId;
	/**
	 * Group index and contact index of the message SendThread is currently waiting on. ReceiveTask
	 * compares them to decide whether to release the wait.
	 */
	private int mCurrentMessageNo;
	private int mCurrentContactNo;
	/**
	 * Delay per SMS part in milliseconds, derived from the transmission speed preference. It is
	 * also passed to the schedule screen.
	 */
	private int mSpeedPerMessage;

	private BroadcastReceiver mBroadcast;
	private SendServiceConnection mSendServiceConnection;
	private IBinarySendMessage mSendService;
	/**
	 * Time of the last consumed back press, used for the two-presses-within-two-seconds exit.
	 */
	private Time lastTime;
	/**
	 * Counts the contacts attempted in the current send run. It drives the progress bar in the
	 * HANDLER_SENDSMS case.
	 */
	private int mSendNo;
	/**
	 * False from sendGroupMessages until the send-end handler runs. It blocks a second send run
	 * from starting.
	 */
	private Boolean mSendThreadEnd;
	/**
	 * When true, the calculation-end handler offers to save, and the schedule row demands a save
	 * first. Loading and saving the source reset it to false.
	 */
	public static Boolean mGroupMessagesModified;
	
	/**
	 * Last message built by getMessage or SendThread, together with its split parts, phone number
	 * and status text. The preview dialog reads these after each getMessage call.
	 */
	private String mMessageBody;
	private ArrayList<String> mDivideMessageBodies;
	private String mMessagePhoneNumber;
	private String mSendResult;
	
	private View mHeaderView;
	
	private XlsFuncJNI xlsFunc;
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there. That makes it the
	 * one place worker threads can safely touch views and the dialog.
	 */
	Handler mHandler = new Handler() {
           public void handleMessage(Message msg) {
             switch (msg.what) {
            	 case HANDLER_LOADSMS_BEGIN:
           				// Keeps the screen on while a job runs, through whichever view has focus.
           				// If no view has focus, the flag is simply not set.
           				if(ImportSMSActivity.this.getWindow() != null) {
        					View theView = ImportSMSActivity.this.getWindow().getCurrentFocus();
        					if(theView != null) {
        						theView.setKeepScreenOn(true);
        					}
        				}
                     	if(mDialog != null) {
                     		mDialog.setMax(msg.arg1);
                     	}
                     	break;
            	 case HANDLER_LOADSMS:
                    	if(mDialog != null) {
                    		mDialog.setProgress(msg.arg1);
                    	}                     	
                    	break;
                 // After a successful load, the list is treated as unmodified and recipients are
                 // recounted. The message count then starts and shows its own dialog, which is why
                 // mDialog is cleared first.
                 case HANDLER_LOADSMS_END:
          				if(ImportSMSActivity.this.getWindow() != null) {
        					View theView = ImportSMSActivity.this.getWindow().getCurrentFocus();
        					if(theView != null) {
        						theView.setKeepScreenOn(false);
        					}
        				}
                     	if(mDialog != null) {
                         	mDialog.dismiss();                     	
                     	}
                     	mDialog = null;
                     	ImportSMSActivity.mGroupMessagesModified = false;
                     	calRecipientsCount();
                     	ImportSMSActivity.this.calMessagesCount();
             			ImportSMSActivity.this.refreshItems();
             			ImportSMSActivity.this.mAdapter.notifyDataSetChanged();      
            	 	break;
            	 case HANDLER_SENDSMS_BEGIN:
        				if(ImportSMSActivity.this.getWindow() != null) {
        					View theView = ImportSMSActivity.this.getWindow().getCurrentFocus();
        					if(theView != null) {
        						theView.setKeepScreenOn(true);
        					}
        				}
        				if(mDialog != null) {
        						mDialog.setMax(msg.arg1);
        				}
            	 	break;
             	// Posted by SendThread on an immediate failure and by ReceiveTask for each report.
             	// obj holds "mobile" and "body", and arg1 holds the result code.
             	case HANDLER_SENDSMS: {
                     	@SuppressWarnings("unchecked")
         				Map<String, String>  mObj = (Map<String, String>)msg.obj;
         				String mobile = mObj.get("mobile");
         				String body = mObj.get("body");
                     	int resultCode = msg.arg1;
                     	String result = getSendResult(resultCode);
                     	if(mDialog != null) {
                     		mDialog.setMessage(mobile+"\n"+body+"\n"+result);
                     		// Progress follows mSendNo, the count of attempted contacts, not arg1.
                     		// Without a dialog, the list rows are refreshed instead.
                     		mDialog.setProgress(mSendNo);
                     	} else {
                     		ImportSMSActivity.this.refreshItems();
                     		ImportSMSActivity.this.mAdapter.notifyDataSetChanged();                     		
                     	}
                     }
                     break;
                 case HANDLER_SENDSMS_END:
                	 try {
          				if(ImportSMSActivity.this.getWindow() != null) {
        					View theView = ImportSMSActivity.this.getWindow().getCurrentFocus();
        					if(theView != null) {
        						theView.setKeepScreenOn(false);
        					}
        				}
         				if(mDialog != null) {
                         	mDialog.dismiss();                     	
                     	}
                     	mDialog = null;
                     	// A cancelled run does not count as sent, so row 5 stays inactive. Setting
                     	// mSendThreadEnd last re-enables the send row.
                     	if(!mStopNow) {
                        	mIsSent = true;
                     	}
                     	ImportSMSActivity.this.refreshItems();
                     	ImportSMSActivity.this.mAdapter.notifyDataSetChanged();
                     	mSendThreadEnd = true;
                	 } catch (Exception e) {
                			e.printStackTrace();
                	 }
                 	break;
                 case HANDLER_SAVERESULT:
                 		break;
                 // In result mode this marks the result as saved. In source mode the saved copy
                 // becomes the working file and the modified flag is cleared, so scheduling no
                 // longer asks for a save.
                 case HANDLER_SAVERESULT_END: {
                		String message = (String) msg.obj;
                	 	Toast error = Toast.makeText(ImportSMSActivity.this, message, Toast.LENGTH_SHORT);
                        error.show();
                        if(!mSaveSource) {
                        	mIsSaved = true;
                        } else {
                    		ImportSMSActivity.mGroupMessagesModified = false;
                        	mImportFileName = mFileName;
                        }
                 		ImportSMSActivity.this.refreshItems();
                 		ImportSMSActivity.this.mAdapter.notifyDataSetChanged();
                 		mSaving = false;
                 }
                 break;
                 
             	case HANDLER_CALCULATEMESSAGES_BEGIN:
       				if(ImportSMSActivity.this.getWindow() != null) {
    					View theView = ImportSMSActivity.this.getWindow().getCurrentFocus();
    					if(theView != null) {
    						theView.setKeepScreenOn(true);
    					}
    				}
                    if(mDialog != null) {
               			mDialog.setMax(msg.arg1);
                    }
                    break;	 
                 case HANDLER_CALCULATEMESSAGES:
                 		if(mDialog != null) {
                      		mDialog.setProgress(msg.arg1);
                 		}
                     	break;
                 // Once counting has finished and the list is refreshed, edits made elsewhere that
                 // left the flag set trigger the save prompt.
                 case HANDLER_CALCULATEMESSAGES_END:
       				if(ImportSMSActivity.this.getWindow() != null) {
    					View theView = ImportSMSActivity.this.getWindow().getCurrentFocus();
    					if(theView != null) {
    						theView.setKeepScreenOn(false);
    					}
    				}
                    if(mDialog != null) {
                     	mDialog.dismiss();
                    }
                    mDialog = null;
                 	ImportSMSActivity.this.refreshItems();
                 	ImportSMSActivity.this.mAdapter.notifyDataSetChanged();
                 	if(mGroupMessagesModified == true) {
                 		promptSaveGroupMessages();
                 	}
                 	break;	

             	// Reached from LoadThread.importFailed and from a failed save. The load-end case
             	// is never posted after an error, so no recount happens; mSaving is released so
             	// saving can be retried.
             	case HANDLER_ERROR: {
       				if(ImportSMSActivity.this.getWindow() != null) {
    					View theView = ImportSMSActivity.this.getWindow().getCurrentFocus();
    					if(theView != null) {
    						theView.setKeepScreenOn(false);
    					}
    				}
                    if(mDialog != null) {
                    	mDialog.dismiss();
                    }
                    mDialog = null;
                    String message = (String)msg.obj;
                    Toast error = Toast.makeText(ImportSMSActivity.this,
                   		 message, Toast.LENGTH_LONG);
                    error.show();
                    mSaving = false;
                    break;	                
                }
             }
          };
	 };
	 
	/**
	 * Counts every contact of every group and how many already carry RESULT_OK, for example from a
	 * SendResult column reading "OK". mSentFail is left as it is. mGroupMessages must already be
	 * loaded.
	 */
	public void calRecipientsCount() {
		mRecipientsCount = 0;
		mSentSucceed = 0;
		for(int i=0; i<mGroupMessages.size(); i++) {
			for(int j=0; j<mGroupMessages.get(i).rawContacts.size(); j++) {
				mRecipientsCount++;
				if(mGroupMessages.get(i).rawContacts.get(j).resultCode == Activity.RESULT_OK)
					mSentSucceed++;
			}
		}		
	}

	/**
	 * Fewer than 20 recipients run the count without a dialog; 20 or more get a cancellable
	 * progress dialog. The count itself always runs on CalculateMessagesThread, and its end case
	 * refreshes the rows.
	 */
	public void calMessagesCount() {
		mStopNow = false;
		if(mRecipientsCount < 20) {
			mDialog = null;
		} else {
			mDialog = new ProgressDialog(new ContextThemeWrapper(this , 
															android.R.style.Theme_DeviceDefault));
			mDialog.setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setTitle(getString(R.string.calculating_messages));
			mDialog.setMessage("\n");			
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);				
			mDialog.setButton(getString(R.string.cancel), 
							  new OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										mStopNow = true;
									}
							  });
			mDialog.show();
		}
		
		CalculateMessagesThread thread = new CalculateMessagesThread();
		thread.start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		String importedFilePath = getIntent().getStringExtra("importedFilePath");
		if(importedFilePath != null) {
			try {
				getIntent().removeExtra("importedFilePath");
				if(!CommonUtil.isExternalStorageAvailable() || 
						CommonUtil.isExternalStorageReadOnly()) {
					String message = getString(R.string.sdcard_not_available);
					Toast error = Toast.makeText(this, message, Toast.LENGTH_SHORT);
					error.show();
					return;
				}
				String aFilePath = AppSharedPrefs.getDefaultExportFolder(ImportSMSActivity.this);
				File tempFile = new File(aFilePath);
				File importFile = new File(importedFilePath);
				InputStream importStream = new FileInputStream(importFile);
				// The source name is the text after the last "/", for example "/a/b/list.xls"
				// gives "list.xls". It is passed to CommonUtil.ununsedFileNameInPath with the
				// target folder.
				String [] array = importedFilePath.split("[/]");
				mFilePath = tempFile.getAbsolutePath();
				mImportFileName = CommonUtil.ununsedFileNameInPath(array[array.length-1], new File(mFilePath));
				File outputFile = new File(mFilePath, mImportFileName);
				FileOutputStream exportStream = new FileOutputStream(outputFile);

				byte[] buffer = new byte[1024];
				int length;
				// Copies in 1 KB chunks until read returns 0 or -1.
				while ((length = importStream.read(buffer)) > 0){
					exportStream.write(buffer, 0, length);
				}
				exportStream.close();
				importStream.close();
				// The new copy starts as unsent and unsaved before loading replaces
				// mGroupMessages.
				mIsSent = false;
				mIsSaved = false;
				mSentSucceed = 0;
				mSentFail = 0;
				refreshItems();
				mAdapter.notifyDataSetChanged();
				loadGroupMessages();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_importsms);
		
		if(CommonUtil.adPresentHelper != null) {
			setContentView(CommonUtil.adPresentHelper.getImportSMSActivityLayoutResId());
		} else {
			setContentView(R.layout.activity_importsms);
		}
		// The native library must be loaded before any XlsFuncJNI method runs.
		System.loadLibrary("javaXlsFunc");
		xlsFunc = new XlsFuncJNI();
		
		mIsSent = false;
		mIsSaved = false;
		mSaving = false;
		mImportFileName = "";
		mSendResultFileName = "";
		mSentSucceed = 0;
		mSentFail = 0;
		mGroupMessages = null;
		mStopNow = false;
		mRecipientsCount = 0;
		mSaveSource = false;
		mSendThreadEnd = true;
		lastTime = new Time();
		
		mMyData = new ArrayList<Map<String, Object>>();
		Map<String, Object> mapTemp = new HashMap<String, Object>();
		
		mapTemp.put("title", 
				"1."+getString(R.string.title_choose_import_file));
		mapTemp.put("detail", 
				getString(R.string.detail_choose_import_file));
		mapTemp.put("checked", false);
		mapTemp.put("actived", true);
		
		mMyData.add(mapTemp);

		mapTemp = new HashMap<String, Object>();
		mapTemp.put("title", 
				"2."+getString(R.string.title_edit_groupmessage));
		mapTemp.put("detail", 
				getString(R.string.detail_edit_groupmessage));
		mapTemp.put("checked", false);
		mapTemp.put("actived", false);
		
		mMyData.add(mapTemp);

		mapTemp = new HashMap<String, Object>();
		mapTemp.put("title", 
				"3."+getString(R.string.title_preview_message));
		mapTemp.put("detail", 
				getString(R.string.detail_preview_message));
		mapTemp.put("checked", false);
		mapTemp.put("actived", false);
		
		mMyData.add(mapTemp);

		mapTemp = new HashMap<String, Object>();
		mapTemp.put("title", 
				"4."+getString(R.string.title_send_message));
		mapTemp.put("detail", 
				getString(R.string.detail_send_message));
		mapTemp.put("checked", false);
		mapTemp.put("actived", false);
		
		mMyData.add(mapTemp);
		
		mapTemp = new HashMap<String, Object>();
		mapTemp.put("title", 
				"5."+getString(R.string.title_save_result_message));
		mapTemp.put("detail", 
				getString(R.string.detail_save_result_message));
		mapTemp.put("checked", false);
		mapTemp.put("actived", false);
		
		mMyData.add(mapTemp);

		mapTemp = new HashMap<String, Object>();
		mapTemp.put("title", 
				"6."+getString(R.string.title_schedule_message));
		mapTemp.put("detail", 
				getString(R.string.detail_schedule_message));
		mapTemp.put("checked", false);
		mapTemp.put("actived", false);
		
		mMyData.add(mapTemp);
				
		//create a simpleAdapter
		mAdapter = new SimpleAdapter(
						this,
						mMyData, 
						R.layout.action_listitem, 
						new String[]{"title","detail","checked"}, 
						new int[]{R.id.actionitemtitle,R.id.actionitemdetail,R.id.actionitemcheckbox}
		){
		    // Greys the title of rows whose "actived" flag is false. The check box is bound from
		    // "checked" by SimpleAdapter itself.
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        View view = super.getView(position, convertView, parent);
		        TextView tv = (TextView) view.findViewById(R.id.actionitemtitle);
		        // Set the text color of TextView (ListView Item)
		        if((Boolean) mMyData.get(position).get("actived")==true) {
		        	tv.setTextColor(Color.WHITE);		        	
		        } else {
		        	tv.setTextColor(Color.GRAY);		        	
		        }
		        return view;

		    }
		};
		
		// The lite-build footer states the 120-contact limit that importRawGroupSMSBegin enforces.
		if(MainActivity.isLite && !CommonUtil.upgradedToPro) {
			ListView lv = getListView();
			LayoutInflater mInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View footerView = mInflater.inflate(R.layout.footer_sendsms, null, false);
			TextView noteMessage = (TextView)footerView.findViewById(R.id.textNotes);
			String formatString=getString(R.string.note_lite_limit);
			noteMessage.setText(String.format(formatString, 120));
			lv.addFooterView(footerView);			
		}
		
		// The header is added before setListAdapter because older list views refuse headers once
		// an adapter is set. refreshItems writes into this header, so it must exist before the
		// call at the end of onCreate.
		ListView lv = getListView();
		LayoutInflater mInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHeaderView = mInflater.inflate(R.layout.header_note, null, false);
		lv.addHeaderView(mHeaderView);

		this.setListAdapter(mAdapter);
		mGroupMessagesModified = false;
		refreshItems();

        if(CommonUtil.adPresentHelper != null) {
        	CommonUtil.adPresentHelper.loadAdInImportSMSActivity(this);
        }
	}

	/**
	 * Recomputes the state of all six rows from the current fields. Rows 2, 3, 4 and 6 need a
	 * chosen file with at least one counted part; row 5 needs a finished send. Callers must call
	 * notifyDataSetChanged afterwards.
	 */
	private void refreshItems() {
		Boolean canSend = false;
		Boolean canSave = false;
		
		if((mImportFileName.length()>0) && (mMessagesCount>0)) {
			canSend = true;			
		}
		
		if(mIsSent == true) {
			canSave = true;	
		}
		
		HashMap<String, Object> map = (HashMap<String, Object>) mMyData.get(0);
		if(mImportFileName.length()>0) {
			map.put("checked",true);
			String formatString=getString(R.string.n_recipients);
			// The first row's detail becomes the file name and the recipient count, for example
			// "list.xls, 12 recipients" depending on the n_recipients format.
			String nreceivers = String.format(formatString, mRecipientsCount);
			map.put("detail", 
					String.format("%s", mImportFileName)+", "+
					nreceivers);
		} else {
			map.put("checked",false);
			map.put("detail", getString(R.string.detail_choose_import_file));			
		}
		
		map = (HashMap<String, Object>) mMyData.get(1);
		if(canSend == true) {
			map.put("actived",true);
			map.put("checked",true);
		} else {
			map.put("actived",false);
			map.put("checked",false);
		}

		map = (HashMap<String, Object>) mMyData.get(2);
		if(canSend == true) {
			map.put("actived",true);
			map.put("checked",true);
		} else {
			map.put("actived",false);
			map.put("checked",false);
		}
		
		map = (HashMap<String, Object>) mMyData.get(3);		
		if(canSend == true) {
			map.put("actived",true);
		} else {
			map.put("actived",false);
		}
		if((mSentSucceed+mSentFail) > 0) {
			map.put("checked",true);
		} else {
			map.put("checked",false);
		}
		if((mSentSucceed+mSentFail) > 0) {
			String formatString=getString(R.string.sent_sms_result_message);
			// Remaining is recipients minus successes minus failures. For example, 10 recipients
			// with 6 OK and 1 failed shows 3 remaining.
			String message = String.format(formatString, mSentSucceed, mSentFail, mRecipientsCount-mSentSucceed-mSentFail);
			map.put("detail", message);
		} else {
			map.put("detail", getString(R.string.detail_send_message));
		}		
		
		map = (HashMap<String, Object>) mMyData.get(4);
		if(canSave == true) {
			map.put("actived",true);
		} else {
			map.put("actived",false);
		}
		if(mIsSaved == true) {
			String formatString = getString(R.string.file_was_saved);
			String message = String.format(formatString, mSendResultFileName);
			map.put("detail", message);
		} else {
			map.put("detail", getString(R.string.detail_save_result_message));
		}
		if(mIsSaved == true) {
			map.put("checked", true);
		} else {
			map.put("checked", false);
		}
		
		map = (HashMap<String, Object>) mMyData.get(5);		
		if(canSend == true) {
			map.put("actived",true);
		} else {
			map.put("actived",false);
		}
		
		//headerNote
		TextView noteMessage = (TextView)mHeaderView.findViewById(R.id.headerNote);
		String formatString = getString(R.string.messages_and_elapsedtime);
		// The header note shows the part count and the estimated time in hours and minutes from
		// CommonUtil.convertSecondsToHM.
		String message = String.format(formatString, mMessagesCount, 
					CommonUtil.convertSecondsToHM(this, mTotalElapsedSeconds));
		noteMessage.setText(message);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode== KeyEvent.KEYCODE_BACK) {
	    	if(mImportFileName.length()>0) {
		    	Time nowTime = new Time();
		    	nowTime.setToNow();
	    		//user selected file, then needs to press back key twice.  		
		    	if(nowTime.toMillis(true) - lastTime.toMillis(true) > 2000) {
			    	lastTime.setToNow();
			    	String message = getString(R.string.press_back_more);
					Toast error = Toast.makeText(ImportSMSActivity.this, message, Toast.LENGTH_SHORT);
					error.show();
		    		return true;
		    	}
	    	} else {
		    	return false;
	    	}
	    	
	    	return false;
	    } else {
	    	return false;
	    }		    		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		position = position-1;
		if(position==0) {
			if(!CommonUtil.isExternalStorageAvailable() || 
					CommonUtil.isExternalStorageReadOnly()) {
				String message = getString(R.string.sdcard_not_available);
				Toast error = Toast.makeText(this, message, Toast.LENGTH_SHORT);
				error.show();
				return;
			}
			String aFilePath = AppSharedPrefs.getDefaultExportFolder(this);
			File aFile = new File(aFilePath);
			selectFilesFromSD(aFile);
		} else if(position==1) {
			if(mRecipientsCount>0) {
				Intent intent = new Intent();
				intent.setClass(ImportSMSActivity.this, EditGroupMessagesActivity.class);
				// Request code 1 is the one onActivityResult checks to recount after editing.
				startActivityForResult(intent, 1);				
			}
		} else if(position==2) {
			if(mRecipientsCount>0) {
				DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				};
				DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				};
			
				AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this , 
																	android.R.style.Theme_DeviceDefault));
				bDialog.setPositiveButton(getString(R.string.next), okButtonListener);
				bDialog.setNegativeButton(getString(R.string.cancel), cancelButtonListener);
				bDialog.setTitle(getString(R.string.title_preview_message));
				bDialog.setMessage("\n\n\n");
				
				final AlertDialog aDialog = bDialog.create();
				// mRowNo is reused here as a contact index across all groups. The first contact is
				// filled in before the dialog is shown.
				mRowNo = 0;
				if(getMessage(mRowNo)) {
					String nmessages=String.format(getString(R.string.n_messages), mDivideMessageBodies.size());
					aDialog.setMessage((mRowNo+1) + "/" +
												mRecipientsCount+", "+
												nmessages+"\n"+
												mMessagePhoneNumber+"\n"+
												mMessageBody+"\n"+
												mSendResult);
					mRowNo++;
				}						
				aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				    @Override
				    public void onShow(DialogInterface dialog) {
				        // Replaces the positive button's click handling after the dialog is shown,
				        // so "Next" does not close it. It advances until getMessage runs out of
				        // contacts and then dismisses.
				        Button b = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				        b.setOnClickListener(new View.OnClickListener() {
				            @Override
				            public void onClick(View view) {
								if(getMessage(mRowNo)) {
									String nmessages=String.format(getString(R.string.n_messages), mDivideMessageBodies.size());
									aDialog.setMessage((mRowNo+1)+"/"+
																mRecipientsCount+", "+
																nmessages+"\n"+
																mMessagePhoneNumber+"\n"+																
																mMessageBody+"\n"+
																mSendResult);
									mRowNo++;
								} else {
				            		aDialog.dismiss();
								}
				            }
				        });
				    }
				});
				
				aDialog.show();									
			}
		} else if(position==3) {
			// Sending needs counted parts and no running send thread. Both limit checks show their
			// own alert when they return true, and because of short-circuit evaluation at most one
			// alert appears.
			if(mRecipientsCount>0 
				&& mMessagesCount > 0 
				&& mSendThreadEnd == true
				&& exceedSendForwardLimit() == false
				&& exceedOutgoingLimit() == false
				) {
				sendGroupMessages();				
			}
		} else if(position==4) {
			if(mIsSent == true && mSaving == false) {
				int len = mImportFileName.length();
				// Needs a name longer than four characters, assumed to end in ".xls". A name
				// already containing "_result" is reused, so saving again after resending
				// overwrites that same file.
				if(len>4) {
					mSaving = true;
					if(mImportFileName.contains("_result")) {
						mSendResultFileName = mImportFileName;
					} else {
						mSendResultFileName = mImportFileName.substring(0,len-4)+"_result.xls";
					}
					mSaveSource = false;
					SaveThread saveThread = new SaveThread();
					saveThread.start();
				}
			}
		} else if(position==5) {
			// Scheduling works from the file on disk, so unsaved edits must be saved first. This
			// shows the dialog and returns without opening the schedule screen.
			if(mGroupMessagesModified == true) {
				DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						
					}
				}; 				
				OnClickListener okButtonListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveGroupMessages();
					}
				};
				AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this , 
																android.R.style.Theme_DeviceDefault));
				bDialog.setTitle(getString(R.string.title_schedule_message));
				bDialog.setMessage(getString(R.string.groupmessages_save_first));
				bDialog.setPositiveButton(getString(R.string.ok), okButtonListener);
				bDialog.setNegativeButton(getString(R.string.cancel), cancelButtonListener);
				final AlertDialog aDialog = bDialog.create();
				aDialog.show();
				return;					
			}
			
			if(mRecipientsCount>0 
					&& mMessagesCount > 0
					&& exceedOutgoingLimit() == false
					) {
				// The schedule screen receives the folder, sheet name, recipient count and the
				// per-part delay in milliseconds.
				Intent intent = new Intent();
				intent.setClass(ImportSMSActivity.this, EditScheduleActivity.class);
				intent.putExtra("filepath", mFilePath);
				intent.putExtra("sourcefilename", mImportFileName);
				intent.putExtra("totalmessages", mRecipientsCount);
				intent.putExtra("sendspeed", mSpeedPerMessage);
				startActivity(intent);
			}	
		}
	}
	
	/**
	 * Yes leads to saveGroupMessages and its file name dialog. No leaves the edits unsaved and the
	 * modified flag set.
	 */
	protected void promptSaveGroupMessages() {
		DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		}; 				
		OnClickListener okButtonListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveGroupMessages();
			}
		};
		AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this , 
														android.R.style.Theme_DeviceDefault));
		bDialog.setTitle(getString(R.string.title_save_message));
		bDialog.setMessage(getString(R.string.groupmessages_save_ornot));
		bDialog.setPositiveButton(getString(R.string.yes), okButtonListener);
		bDialog.setNegativeButton(getString(R.string.no), cancelButtonListener);
		final AlertDialog aDialog = bDialog.create();
		aDialog.show();
		return;					
		
	}

    /**
     * Only the editor request (code 1) is handled, and only when it left the modified flag set;
     * the result code is ignored. The recount restarts the message count, whose end case then
     * offers to save.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1) {
			if(mGroupMessagesModified == true) {
				calRecipientsCount();
			    calMessagesCount();
				refreshItems();
				mAdapter.notifyDataSetChanged();
			}
		}
    }
    
	/**
	 * Asks for a file name in the default export folder and starts SaveThread in source mode. The
	 * name field is prefilled with the import name minus its last four characters. The confirm
	 * button is rebound after show, so an empty name does nothing and an existing file without
	 * "overwrite" only shows a toast while the dialog stays open.
	 */
	void saveGroupMessages() {
		if(!CommonUtil.isExternalStorageAvailable() || 
				CommonUtil.isExternalStorageReadOnly()) {
			OnClickListener okButtonListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			};
			AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this , 
					android.R.style.Theme_DeviceDefault));
			AlertDialog alertDialog = bDialog.create();
			alertDialog.setTitle(getString(R.string.title_save_message));
			alertDialog.setMessage(getString(R.string.sdcard_not_available));
			alertDialog.setButton(getString(R.string.IKnow), okButtonListener);
			alertDialog.show();
			return;			
		}
		String aFilePath = AppSharedPrefs.getDefaultExportFolder(this);
		File fileRootPath = new File(aFilePath);
		// Note that this also moves mFilePath to the export folder, so a later load or schedule
		// uses the file saved there.
		mFilePath = fileRootPath.getAbsolutePath();
		
		LayoutInflater factory = LayoutInflater.from(this);
		View mView = factory.inflate(R.layout.dialog_inputfilename, null);
		
		TextView textView = (TextView)mView.findViewById(R.id.textFilePath);
		textView.setText(mFilePath);

		textView = (TextView)mView.findViewById(R.id.textFileExtension);
		textView.setText(".xls");
		
		final EditText editFileName = (EditText)mView.findViewById(R.id.EditFileName);
		
		if(mImportFileName != null) {
			if(mImportFileName.length()>4) {
				editFileName.setText(mImportFileName.substring(0,mImportFileName.length()-4));
			}
		}

		final CheckBox overwriteCheckbox = (CheckBox)mView.findViewById(R.id.overwriteCheckbox);

		editFileName.setOnKeyListener(new OnKeyListener() {                        
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
		    	return false;
	        }
		});
		
		editFileName.addTextChangedListener(new TextWatcher() { 
			  public void afterTextChanged(Editable s) {

			  } 
			  
			  public void beforeTextChanged(CharSequence s, int start, int count, 
			   int after) { 			  
			  } 
			  	  
			  public void onTextChanged(CharSequence s, int start, int before,
			   int count) {
			  }  
		});
		
		OnClickListener okButtonListener = new OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		}; 				
		OnClickListener cancelButtonListener = new OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		};
		
		AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this , 
				android.R.style.Theme_DeviceDefault));
		bDialog.setView(mView);
		bDialog.setNegativeButton(getString(R.string.cancel), cancelButtonListener);
		bDialog.setPositiveButton(getString(R.string.confirm), okButtonListener);
		bDialog.setTitle(getString(R.string.input_filename_title));
		final AlertDialog aDialog = bDialog.create();
		
		aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialog) {
		        Button b = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		        b.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	String fileName=editFileName.getText().toString();
		            	fileName = fileName.trim();
		           		// The name is trimmed, and ".xls" is appended to build both the file
		           		// checked on disk and mFileName.
		           		if(fileName.length()!=0) {
		           			File tempFile = new File(mFilePath, fileName+".xls");
		           			if((overwriteCheckbox.isChecked()) || tempFile.exists() == false)
		           			{
				            	aDialog.dismiss();
				            	mFileName = fileName+".xls";
				            	mSaveSource = true;
		            			SaveThread saveThread = new SaveThread();
		            			saveThread.start();
		           			} else {
				            	String formatString=getString(R.string.file_already_exist);
				            	String message = String.format(formatString, fileName+".xls");
								Toast error = Toast.makeText(ImportSMSActivity.this, message, Toast.LENGTH_LONG);
								error.show();
		           			}
		           		}	
		            }
		        });		    	
		    }
		});
		
		aDialog.show();
	}
	
	/**
	 * Maps a stored result code to display text. Activity.RESULT_OK (-1) means success, 0 means
	 * not yet sent and gives an empty string, and any other code means failure.
	 */
	String getSendResult(int resultCode) {
		String sendResult = "";
		if(resultCode == Activity.RESULT_OK) {
			sendResult = getString(R.string.smsresult_success);
		} else if(resultCode == 0) {
			
		} else {
			sendResult = getString(R.string.smsresult_fail);
		}
		return sendResult;
	}
	
	/**
	 * Finds the contact with the given zero-based index, counting all groups in order and
	 * including contacts already sent OK. It builds that contact's merged text and fills the
	 * shared preview fields. Returns false when the index is past the last contact.
	 */
	Boolean getMessage(int messageNo) {
		int no = 0;
		Boolean ret = false;
		for(int i=0; i<mGroupMessages.size(); i++) {
			for(int j=0; j<mGroupMessages.get(i).rawContacts.size(); j++) {
				if(no == messageNo) {
					String thisMessage = "";
					// A non-empty value in the contact's own "Message" column overrides the group
					// text. If several headings match, the last one wins.
					for(int k=0; k<mGroupMessages.get(i).columnHeaders.size(); k++) {
						String aHeading = mGroupMessages.get(i).columnHeaders.get(k);
						if(aHeading.equalsIgnoreCase(SMS_MESSAGE_LABEL) == true) {
							thisMessage = mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
						}
					}
					
					String newMessage;
					if(thisMessage.length() > 0) {
						newMessage = new String(thisMessage);
					} else {
						newMessage = new String(mGroupMessages.get(i).rawMessage);						
					}					
					
					// For each tag returned by CommonUtil.getAllTags, defines are substituted
					// before column values; a spaceInsensitiveCompare result of 0 counts as a
					// match. For example, with a "Name" column holding "Ann", "Hi {name}" becomes
					// "Hi Ann".
					String[] tags = CommonUtil.getAllTags(newMessage);
					for(int n=0; n<tags.length; n++) {
						if(mGroupMessages.get(i).rawDefines.size() > 0) {
							for(int m=0; m<mGroupMessages.get(i).rawDefines.size(); m++) {
								if(CommonUtil.spaceInsensitiveCompare(mGroupMessages.get(i).rawDefines.get(m).label, 
																	  tags[n]
																	  ) == 0) {
									// The pattern matches the tag wrapped in braces, ignoring
									// case. Pattern.quote keeps regex characters in the tag
									// literal.
									String tagValue="(?i)\\{"+Pattern.quote(tags[n])+"\\}";
									String replaceValue = mGroupMessages.get(i).rawDefines.get(m).value;
									// replaceAll treats "$" and backslashes in the replacement as
									// special, so the value is quoted to be inserted literally.
									replaceValue=Matcher.quoteReplacement(replaceValue);
									newMessage = newMessage.replaceAll(tagValue, replaceValue);
								}
							}
						}
						for(int m=0; m<mGroupMessages.get(i).columnHeaders.size(); m++) {
							if(CommonUtil.spaceInsensitiveCompare(mGroupMessages.get(i).columnHeaders.get(m), 
																  tags[n]
																  ) == 0) {
								String tagValue="(?i)\\{"+Pattern.quote(tags[n])+"\\}";
								String replaceValue = mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(m);
								replaceValue=Matcher.quoteReplacement(replaceValue);
								newMessage = newMessage.replaceAll(tagValue, replaceValue);
							}
						}
					}
					mMessageBody = newMessage;
					SmsManager smsMgr = SmsManager.getDefault();
					// The part count shown in the preview comes from SmsManager splitting the text
					// into single-SMS pieces.
					mDivideMessageBodies = smsMgr.divideMessage(newMessage);
					mMessagePhoneNumber = mGroupMessages.get(i).rawContacts.get(j).mobile;
					int resultCode = mGroupMessages.get(i).rawContacts.get(j).resultCode;
					mSendResult = getSendResult(resultCode);
					ret = true;
					return true;
				} else {
					no++;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Shows one folder as a dialog list with an optional ".." row, readable subfolders and .xls
	 * files. Entering a folder dismisses this dialog and opens a new one for that folder. Choosing
	 * a file resets the send state, stores its folder and name, and starts loading.
	 */
	public void selectFilesFromSD(File mFile){
		AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this , 
															android.R.style.Theme_DeviceDefault));
		ListView lv = new ListView(this); 
		
		List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
		File[] files =  mFile.listFiles(importFileFilter);
		
		//sort files newest first, directories after files by name
		if(files != null) {
			// Plain files come first, newest modified first. Folders come after them, sorted by
			// name ignoring case.
			Arrays.sort(files, new Comparator<File>(){
				public int compare(File f1, File f2){
					if(f1.isDirectory() && f2.isDirectory())
					{
						return f1.getName().compareToIgnoreCase(f2.getName());
					} else if(f1.isDirectory() && !f2.isDirectory())
					{
						return 1;
					} else if(!f1.isDirectory() && f2.isDirectory())
					{
						return -1;
					} else {
						return (Long.valueOf(f2.lastModified()).compareTo(Long.valueOf(f1.lastModified())));
					}
				}
			});
		}
		
		// The ".." row is added only when the folder is not the root and its parent is readable.
		// When present it occupies index 0 of myData.
		if(!mFile.getAbsolutePath().equals("/")) {
			if(mFile.getParentFile().canRead()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", "..");
				map.put("detail", getString(R.string.parent_path));
				map.put("size", "");
				map.put("checked", false);
				myData.add(map);
			}
		}
		
		if(files != null)
		{
			for(File file : files){
				Map<String, Object> map = new HashMap<String, Object>();
				Date date = new Date(file.lastModified());
								
				if(file.isDirectory() == true) {
					map.put("title", String.format("[%s]", file.getName()));
				} else {
					map.put("title", file.getName());				
				}
				map.put("detail", date.toLocaleString());
				
				if(file.isDirectory() == false) {
					// The size is in whole thousands of bytes, so for example a 1999-byte file
					// passes 1 to CommonUtil.storage2String.
					long longFileSize = file.length()/1000;
					map.put("size", CommonUtil.storage2String(longFileSize));
				} else {
					map.put("size", "");						
				}
				
				map.put("checked", false);
				myData.add(map);
			}
		}
		
		SimpleAdapter adapter = new SimpleAdapter(
									this,
									myData, 
									R.layout.fileitem, 
									new String[] {"title", "detail","checked","size"}, 
									new int[] {R.id.filename,R.id.filemodified,R.id.filecheckbox,R.id.filesize}
								);
		lv.setAdapter(adapter);
		bDialog.setView(lv);
		bDialog.setTitle(mFile.getAbsolutePath());  
		bDialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener(){     
			public void onClick(DialogInterface arg0, int arg1) {                      
			}
		});  
		final Dialog aDialog = bDialog.create();
		aDialog.setCancelable(false);
		aDialog.setCanceledOnTouchOutside(false);
		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				HashMap<String, Object> map =(HashMap<String, Object>) myData.get(position);				
				
				if(position == 0 && map.get("title").equals("..")) {
					File aFile = mFile.getParentFile();
					aDialog.dismiss();
					selectFilesFromSD(aFile);
				} else {
					//skip the parent entry when it is listed
					if(myData.get(0).get("title").equals("..")) {
						position--;
					}
				
					if(files != null && files[position].isDirectory() == true) {
						File aFile = files[position];
						aDialog.dismiss();
						selectFilesFromSD(aFile);
					} else {
						mIsSent = false;
						mIsSaved = false;
						mSentSucceed = 0;
						mSentFail = 0;
						// Files are listed without the brackets folders get, so the title is the
						// exact file name inside mFile.
						mImportFileName = (String)map.get("title");
						mFilePath = mFile.getAbsolutePath();
					
						refreshItems();
						mAdapter.notifyDataSetChanged();
						loadGroupMessages();
						aDialog.dismiss();
					}
				}
			}
		});  		
		aDialog.show();
	}
	
	FilenameFilter importFileFilter = new FilenameFilter() {
		   // Hides names starting with ".", "LOST" or "..". It keeps folders that are both
		   // readable and writable, and files whose name ends in ".xls" (case-sensitive). At the
		   // root the path is joined without an extra "/".
		   public boolean accept(File dir, String name) {
			   boolean ret = false;
		       if(!name.startsWith(".") && 
		    	  !name.startsWith("LOST") && 
		    	  !name.startsWith("..")
		          ){
		    	   File aFile;
		    	   if(dir.getAbsolutePath().equals("/")) {
		    		   aFile = new File(dir.getAbsolutePath() + name);
		    	   } else {
		    		   aFile = new File(dir.getAbsolutePath() +"/"+ name);
		    	   }
		    	   if(aFile.isDirectory() && aFile.canRead() && aFile.canWrite()) {
		    		   ret = true;
		    	   } else {
		    		   if(name.endsWith(".xls")) {
		    			   ret = true;
		    		   }
		    	   }
		       }
		       return ret;
		   }
	};
	
	/**
	 * The dialog maximum is unknown here; the load-begin case sets it from the sheet's row count.
	 */
	public void loadGroupMessages() {
		mStopNow = false;
		mDialog = new ProgressDialog(new ContextThemeWrapper(this , 
										android.R.style.Theme_DeviceDefault));
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setTitle(getString(R.string.loading_sms));
		mDialog.setMessage("\n");
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setButton(getString(R.string.cancel),
						  new OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								mStopNow = true;
							}
						  });
		mDialog.show();
		
		LoadThread loadThread = new LoadThread();
		loadThread.start();	
	}
	
	/**
	 * Returns true, after showing an alert, when the counted parts would exceed the hourly
	 * outgoing limit, which is shared by the carrier and every send plugin: (plugins + 1) times
	 * the per-hour limit. It first tries slowing the per-part delay to stay within the limit, and
	 * that updates the fields and the header note. It returns false at once when nothing has been
	 * counted yet.
	 */
	public boolean exceedOutgoingLimit() {
		boolean ret = false;
		if(mTotalElapsedSeconds == 0) {
			return false;
		}
		
		int outgoingChecklimit = CommonUtil.getSMSOutgoingCheckMaxCount(ImportSMSActivity.this);
		int gvCnt = CommonUtil.getSendPluginsCount(ImportSMSActivity.this);
		
		// Minimum seconds per part that keep the hourly total within the limit. For example, a
		// limit of 100 with one plugin allows 200 per hour, which gives 18 seconds.
		double maxTimePerMessage = 3600.0/(double)((gvCnt+1)*outgoingChecklimit);
		double milliSecondsPerMessage = AppSharedPrefs.getSMSTransmissionSpeed(ImportSMSActivity.this);
		
		// The speed preference is used as seconds per part. Adding 0.9 before truncating rounds up
		// any fraction of at least 0.1; for example 2.5 gives 2500 ms, and 3 parts take 7.5 + 0.9
		// = 8 seconds.
		mSpeedPerMessage = (int)(milliSecondsPerMessage*1000+0.9);
		mTotalElapsedSeconds = (int)(mMessagesCount*milliSecondsPerMessage+0.9);
		
		if(mTotalElapsedSeconds <=3600) {
			//one hour limit is for everything include carrier plan and send plugins together
			if(mMessagesCount < (gvCnt+1)*outgoingChecklimit) {
				return false; 
			}
		}
		//calulate real speed
		if((mMessagesCount*3600)/mTotalElapsedSeconds <= (gvCnt+1)*outgoingChecklimit) {
			return false;
		}
		
		// Continuing the example, 3000 ms is below 18000 ms, so the delay becomes 18000 ms and the
		// total 5400 s. The recheck then gives 300 × 3600 / 5400 = 200, which is not above 200, so
		// sending is allowed.
		if(mSpeedPerMessage < maxTimePerMessage*1000) {
			mSpeedPerMessage = (int)(maxTimePerMessage*1000+0.9);
			mTotalElapsedSeconds = (int)(mMessagesCount*maxTimePerMessage+0.9);
			refreshItems();
			mAdapter.notifyDataSetChanged();
			
			//verify again
			if(mTotalElapsedSeconds <=3600) {
				//one hour limit is for everything include carrier plan and send plugins together
				if(mMessagesCount < (gvCnt+1)*outgoingChecklimit) {
					return false; 
				}
			}
			//calulate real speed
			if((mMessagesCount*3600)/mTotalElapsedSeconds <= (gvCnt+1)*outgoingChecklimit) {
				return false;
			}			
		}		
		
		OnClickListener okButtonListener = new OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		}; 				
		
		AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this , 
															android.R.style.Theme_DeviceDefault));
		bDialog.setTitle(getString(R.string.title_send_message));
		
		bDialog.setMessage(String.format(getString(R.string.messages_exceed_outgoing_check), 
				(gvCnt+1)*outgoingChecklimit));
		
		bDialog.setPositiveButton(getString(R.string.ok), okButtonListener);
		
		final AlertDialog aDialog = bDialog.create();
		aDialog.show();
		ret = true;		
	
		return ret;
	}

	/**
	 * Returns true, after an alert suggesting a scheduled send, when there are more recipients
	 * than the foreground-send preference allows.
	 */
	public boolean exceedSendForwardLimit() {
		boolean ret = false;
		int limit = AppSharedPrefs.getSMSSendForegroundMaxCount(ImportSMSActivity.this);
		if(mRecipientsCount > limit) {
			OnClickListener okButtonListener = new OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					
				}
			}; 				
			
			AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this , 
																android.R.style.Theme_DeviceDefault));
			bDialog.setTitle(getString(R.string.title_send_message));
			
			bDialog.setMessage(String.format(getString(R.string.should_send_via_shedule)));
			
			bDialog.setPositiveButton(getString(R.string.ok), okButtonListener);
			
			final AlertDialog aDialog = bDialog.create();
			aDialog.show();
			ret = true;
		}
		return ret;	
	}
	 
	/**
	 * The dialog maximum set here is replaced by the send-begin case with the count of contacts
	 * not yet OK. mSendThreadEnd is cleared before the thread starts, so a quick second tap cannot
	 * start another run.
	 */
	public void sendGroupMessages() {
		mStopNow = false;
		mDialog = new ProgressDialog(new ContextThemeWrapper(this , 
										android.R.style.Theme_DeviceDefault));
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setTitle(getString(R.string.sending_sms));
		mDialog.setMessage("\n\n\n");
		mDialog.setMax(mRecipientsCount);
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setButton(getString(R.string.cancel), 
							  new OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										mStopNow = true;
									}
							  });
		mDialog.show();
		
		mSendThreadEnd = false;
		SendThread sendThread = new SendThread();
		sendThread.start();
	}

	/**
	 * Counts SMS parts for every contact not already OK and then derives the per-part delay and
	 * total time. The merging matches getMessage, except that the group text's tags are found once
	 * per group. Cancelling keeps the partial count.
	 */
	class CalculateMessagesThread extends Thread {
		
		public void calMessagesCount() {
			mMessagesCount = 0;
			mTotalElapsedSeconds = 0;
			mRowNo = 0;
			for(int i=0; i<mGroupMessages.size(); i++) { 
				String[] gtags = CommonUtil.getAllTags(mGroupMessages.get(i).rawMessage);
				for(int j=0; j<mGroupMessages.get(i).rawContacts.size(); j++) { 
					// Contacts already OK are skipped without advancing the progress. The bar,
					// whose maximum is the full recipient count, then stops short of its maximum.
					if(mGroupMessages.get(i).rawContacts.get(j).resultCode == Activity.RESULT_OK) {
						continue;
					}
					if(mStopNow) {
						break;
					}
					mRowNo++;
					Message msg = new Message();
					msg.what = HANDLER_CALCULATEMESSAGES;
					msg.arg1 = mRowNo;
				   	mHandler.sendMessage(msg);
					   
					String thisMessage = "";
					for(int k=0; k<mGroupMessages.get(i).columnHeaders.size(); k++) {
						String aHeading = mGroupMessages.get(i).columnHeaders.get(k);
						if(aHeading.equalsIgnoreCase(SMS_MESSAGE_LABEL) == true) {
							thisMessage = mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
						}
					}
					
					String newMessage; 
					String [] tags;
					if(thisMessage.length() > 0) {
						newMessage = thisMessage;
						tags = CommonUtil.getAllTags(thisMessage);
					} else {
						newMessage = mGroupMessages.get(i).rawMessage;
						tags = gtags;						
					}					
					
					for(int n=0; n<tags.length; n++) {
						if(mGroupMessages.get(i).rawDefines.size() > 0) {
							for(int m=0; m<mGroupMessages.get(i).rawDefines.size(); m++) {
								if(CommonUtil.spaceInsensitiveCompare(mGroupMessages.get(i).rawDefines.get(m).label, 
																	  tags[n]
																	  ) == 0) {
									String tagValue="(?i)\\{"+Pattern.quote(tags[n])+"\\}";
									String replaceValue = mGroupMessages.get(i).rawDefines.get(m).value;
									replaceValue=Matcher.quoteReplacement(replaceValue);
									newMessage = newMessage.replaceAll(tagValue, replaceValue);
								}
							}
						}
						for(int m=0; m<mGroupMessages.get(i).columnHeaders.size(); m++) {
							if(CommonUtil.spaceInsensitiveCompare(mGroupMessages.get(i).columnHeaders.get(m), 
																  tags[n]
																  ) == 0) {
								String tagValue="(?i)\\{"+Pattern.quote(tags[n])+"\\}";
								String replaceValue = mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(m);
								replaceValue=Matcher.quoteReplacement(replaceValue);
								newMessage = newMessage.replaceAll(tagValue, replaceValue);
							}
						}
					}
					
					SmsManager smsMgr = SmsManager.getDefault();		
			   		ArrayList<String> divideMessages = smsMgr.divideMessage(newMessage);
			   		// Adds the number of single-SMS pieces SmsManager splits the merged text into.
			   		mMessagesCount += divideMessages.size();				
															
				}//for(int j=0; j<mGroupMessages.get(i).rawContacts.size(); j++)
				if(mStopNow) {
					break;
				}
			}//for(int i=0; i<mGroupMessages.size(); i++) {
			
			// Same rounding as in exceedOutgoingLimit: seconds per part × 1000 for the delay, and
			// parts × seconds for the total.
			double milliSecondsPerMessage = AppSharedPrefs.getSMSTransmissionSpeed(ImportSMSActivity.this);
			mSpeedPerMessage = (int)(milliSecondsPerMessage*1000+0.9);
			mTotalElapsedSeconds = (int)(mMessagesCount*milliSecondsPerMessage+0.9);
		}
		
		@Override
		public void run() {
			// mRowNum is reused as the progress maximum. The end message is always sent, even
			// after a cancel, so the dialog is closed.
			mRowNum = mRecipientsCount;
			Message msg = new Message();
			msg.what = HANDLER_CALCULATEMESSAGES_BEGIN;
			msg.arg1 = mRowNum;
			mHandler.sendMessage(msg);
			
			calMessagesCount();
			
			Message msg2 = new Message();
			msg2.what = HANDLER_CALCULATEMESSAGES_END;
			mHandler.sendMessage(msg2);
		}
	}
	
	/**
	 * Parses the sheet through the native reader into groups. Each group is an optional Define
	 * block, a Message row (label in column A, text in column B), a "To" row, a header row, and
	 * then contact rows up to the next Define or Message label. Errors are posted through
	 * importFailed, which leads to the error handler case.
	 */
	class LoadThread extends Thread {

		public void importFailed(String errorMessage) {
			Message msg = new Message();
			msg.what = HANDLER_ERROR;
			msg.obj = errorMessage;
			mHandler.sendMessage(msg);
		}
				
		/**
		 * Spreadsheet column letters for error messages: 0 gives "A", 25 gives "Z", 26 gives "AA",
		 * 51 gives "AZ" and 52 gives "BA". It covers column numbers 0 through 701 ("ZZ").
		 */
		public String colNameInExcel(int colNo) {
			String AllABC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			String ret;
			int leftValue = colNo%26;
			int rightValue = colNo/26;
			ret="";
			if(rightValue>0) {
				ret = ret + AllABC.substring(rightValue-1,rightValue);
			}
			ret = ret + AllABC.substring(leftValue,leftValue+1);
			return ret;
		}
		
		/**
		 * Reads the cell at the shared cursor into theValue. It returns 1 for a non-blank value
		 * (trimmed and appended), 0 when the cursor is out of bounds or the cell is empty or
		 * blank, and -1 after posting an error. A reader result of -1 moves mRowNo down to the
		 * next row the reader accepts, and callers compare the row to detect that jump.
		 */
		public int importGroupSMSGetCurrentCell(StringBuilder theValue) {
			int ret;
			
			ret = -1;
			do {
				if(mRowNo >= mRowNum ||
				   mColNo >= mColNum) {
					ret = 0;
					break;
				}
				
				ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if(ret == -1) {
					//goto next row;
					mRowNo++;
					for(;mRowNo<mRowNum;) {
						ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
						if(ret != -1) {
							break;
						}
						mRowNo++;
					}
				}				
				
				if(ret == 0 || ret == -2 || ret == -1) {
					ret = 0;
				} else if (ret == 1) {
					String cellValue = xlsFunc.getCellValue();
					// Numeric cells are printed with no decimals, so "12345.0" becomes "12345",
					// which matters for phone numbers. Fractions are rounded, for example 2.6
					// becomes "3".
					if((xlsFunc.getCellType()).compareToIgnoreCase("decimal") == 0) {
						double db = new Double(cellValue);  
						cellValue = String.format("%.0f", db);  
					}
					cellValue = cellValue.trim();
					if(cellValue.length() == 0) {
						ret = 0;
					} else {
						theValue.append(cellValue);
						ret = 1;
					}
					break; 
				} else {
					String aHeading = colNameInExcel(mColNo)+(mRowNo+1);
					String formatString=getString(R.string.error_get_cellvalue);
					// Other negative reader results are reported with the cell name and the code
					// made positive. For example, code -5 at row 0, column 2 reports "C1" and 5.
					importFailed(String.format(formatString,aHeading,(-1)*ret));
					ret = -1;
					break;
				}
			} while(false);
			
			return ret;
		}
		
		/**
		 * Checks that the cell at the cursor equals aValue, ignoring case and surrounding spaces,
		 * and returns 0 on a match. An out-of-bounds cursor, an empty cell, a different value or a
		 * reader error all post an error and return -1.
		 */
		public int importGroupSMSCurrentCellIs(String aValue) {
			int ret;
			
			ret = -1;
			do {
				if(mRowNo >= mRowNum ||
				   mColNo >= mColNum) {
					String aHeading = colNameInExcel(mColNo)+(mRowNo+1);
					String formatString=getString(R.string.error_invalid_fileformat);
					importFailed(String.format(formatString,aValue,aHeading));
					break;
				}
				
				ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if(ret == -1) {
					//goto next row;
					mRowNo++;
					for(;mRowNo<mRowNum;) {
						ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
						if(ret != -1) {
							break;
						}
						mRowNo++;
					}
				}				
				
				if(ret == 0 || ret == -2 || ret == -1) {
					String aHeading = colNameInExcel(mColNo)+(mRowNo+1);
					String formatString=getString(R.string.error_value_should_be);
					importFailed(String.format(formatString,aValue,aHeading));
					ret = -1;
					break;
				} else if (ret == 1) {
					String cellValue = xlsFunc.getCellValue();
					if(cellValue.trim().equalsIgnoreCase(aValue) == false) {
						String aHeading = colNameInExcel(mColNo)+(mRowNo+1);
						String formatString=getString(R.string.error_value_should_be);
						importFailed(String.format(formatString,aValue,aHeading));
						ret = -1;
						break;
					}
					ret = 0; //match
				} else {
					String aHeading = colNameInExcel(mColNo)+(mRowNo+1);
					String formatString=getString(R.string.error_get_cellvalue);
					importFailed(String.format(formatString,aHeading,(-1)*ret));
					ret = -1;
					break;
				}
			} while(false);
			
			return ret;
		}		
		/**
		 * Scans column A from mRowNo for the first cell the reader accepts. A Message label
		 * ("Message", "Short Message" or "ShortMessage") leads to reading column B into theValue
		 * and returning 1. Any other value returns IMPORTERROR_INVALID_TEXTMESSAGE with mRowNo
		 * left on that row. Running past the last row returns 0.
		 */
		public int importGroupSMSMessage(StringBuilder theValue) {		
			int ret;
			
			ret = -1;
			mColNo = 0;
			for(;mRowNo<mRowNum;) {
				ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if(ret == -1) {
					//goto next row;
					mRowNo++;
				} else if(ret == -2) {
					break;
				} else if(ret == 1) {
					String cellValue;

					xlsFunc.getCellType();
					cellValue = xlsFunc.getCellValue();
					cellValue = cellValue.trim();
					if(cellValue.equalsIgnoreCase(ImportSMSActivity.SMS_MESSAGE_LABEL) == true ||
							cellValue.equalsIgnoreCase("Short Message") == true ||
							cellValue.equalsIgnoreCase("ShortMessage") == true) {
						break;
					} else {
						ret = IMPORTERROR_INVALID_TEXTMESSAGE;
						return ret;
					}
				} else {
					String aHeading = colNameInExcel(mColNo)+(mRowNo+1);
					String formatString=getString(R.string.error_get_cellvalue);
					importFailed(String.format(formatString,aHeading,(-1)*ret));
					return -1;
				}
				ret = 0;
			}
			
			if(mRowNo >= mRowNum) {
				return 0;			
			} else {
				mColNo = 1;
				ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				// A reader result of 0 is accepted here, so an empty message text still returns 1
				// with an empty value.
				if(ret == 0 || ret == 1) {
					String cellValue;
					cellValue = xlsFunc.getCellValue();
					cellValue = cellValue.trim();
					theValue.append(cellValue);
					ret = 1;
				} else {
					String aHeading = colNameInExcel(mColNo)+(mRowNo+1);
					String formatString=getString(R.string.error_get_cellvalue);
					importFailed(String.format(formatString,aHeading,(-1)*ret));
					ret = -1;
				}
			}
			
			return ret;
		}
		
		/**
		 * If the first readable cell in column A is "Define", reads the following rows as label
		 * and value pairs from columns B and C. Column A and column D of those rows must not hold
		 * a value, and each row must report at least three columns. Anything else ends the block.
		 * If no Define label is found, it returns an empty list without moving past that row.
		 */
		public ArrayList<LabelValueObject> importGroupSMSDefine() {
			ArrayList<LabelValueObject> rawDefines = new ArrayList<LabelValueObject>();
			int ret;
			
			mColNo = 0;
			for(;mRowNo<mRowNum;) {
				ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if(ret == -1) {
					//goto next row;
					mRowNo++;
				} else if(ret == -2) {
					break;
				} else if(ret == 1) {
					String cellValue;

					cellValue = xlsFunc.getCellValue();
					if(cellValue.trim().equalsIgnoreCase(ImportSMSActivity.SMS_DEFINE_LABEL) == true) {
						break;
					} else {
						return rawDefines;
					}
				} else {
					return rawDefines;
				}
				ret = 0;
			}
			
			//try to load sms defines						
			if(mRowNo < mRowNum) {
				mRowNo++;//start from following row								
				for(;mRowNo<mRowNum;) {
					ret = xlsFunc.readExcelFileARowColNum(mRowNo);
					if(ret != 1) {
						//misformat 
						return rawDefines;
					}
					xlsFunc.getFirstCol();
					int lastCol = xlsFunc.getLastCol();
					if(lastCol < 3) {
						//misformat 
						return rawDefines;
					}
					// For example, a row "", "Shop", "Main St", "" adds the pair Shop = Main St,
					// so a later "{Shop}" tag is replaced with "Main St".
					mColNo = 0;//first and fourth cells of a define row must be empty
					ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
					if(ret == 1) {
						//end of defines
						return rawDefines;
					}
					mColNo = 3;
					ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
					if(ret == 1) {
						//end of defines
						return rawDefines;
					}
					
					// Limits the cell reads to columns B and C. mColNum stays 3 until the caller
					// sets it from the header row.
					mColNum = 3;
					int lastrow = mRowNo;
					String aHeading="";					
					
					for(mColNo=1;mColNo<mColNum;) {
						StringBuilder aValue = new StringBuilder();
						ret = importGroupSMSGetCurrentCell(aValue);
						// If the cell read jumped to a later row, the row is stepped back, so the
						// increment below lands on the row that was reached.
						if(lastrow != mRowNo) {
							mRowNo--;
							break;
						} else if(ret == 0) { //end
							break;
						} else if(ret == 1) {
							if(aValue.length() == 0 && mColNo == 1) {
								break;
							} else {
								//need a Label-Value object
								if(mColNo == 1) 
									aHeading = aValue.toString();
								else {
									LabelValueObject aLabelValue = new LabelValueObject();
									aLabelValue.label = aHeading;
									aLabelValue.value = aValue.toString();
									rawDefines.add(aLabelValue);
								}
							}
						} else {
							break;
						}
						mColNo++;
					}
					
					mRowNo++;//start from next row
				}
			}
			return rawDefines;			
		}
		
		/**
		 * Opens the sheet, takes its last row as the row bound, and loops over groups until the
		 * rows run out, the user cancels, or the lite cap of 120 contacts is reached. Groups with
		 * no contacts are dropped, and ending with no groups is an error. Returns 0 on success; on
		 * failure it returns non-zero after posting the error.
		 */
		public int importRawGroupSMSBegin() {
			File importFile = new File(mFilePath, mImportFileName);
			int lastRowNo;
			int ret;
			
			ret = xlsFunc.readExcelFileBegin(importFile.getAbsolutePath());
			if(ret == 0) {
				xlsFunc.getFirstRow();
				lastRowNo = xlsFunc.getLastRow();
				mRowNum = lastRowNo;
				// Initial column bound for the Message and "To" checks. The header row of each
				// group replaces it.
				mColNum = 8;
				if(mRowNum == 0) {
					String formatString=getString(R.string.error_file_is_empty);
					ret = -1;
					importFailed(String.format(formatString,mImportFileName));
				} else {
					//update progress dialog
					Message msg = new Message();
					msg.what = HANDLER_LOADSMS_BEGIN;
					msg.arg1 = mRowNum;
					mHandler.sendMessage(msg);
					
					int totalCount = 0;
			 		   
					mGroupMessages = new ArrayList<RawGroupSMSObject>();
				   
					String groupMessage = "";
					// The mobile column is found by "Mobile" or by the title set in preferences.
					String mobileLabel = AppSharedPrefs.getMobileColumnTitle(ImportSMSActivity.this);
					if(mobileLabel == null) {
						mobileLabel = SMS_MOBILE_LABEL;
					}
					while(mRowNo < mRowNum) {
						if(mStopNow == true) {
							break;
						}
						
						Message msg1 = new Message();
						msg1.what = HANDLER_LOADSMS;
						msg1.arg1 = mRowNo;
						mHandler.sendMessage(msg1);
						mColNo = 0;
						ArrayList<LabelValueObject> rawDefines = importGroupSMSDefine();
						if(rawDefines != null) {
							if(rawDefines.isEmpty() == false) {
							}
						}
						StringBuilder aValue = new StringBuilder();
						ret = importGroupSMSMessage(aValue);
						if(ret != 0) {
							// A group without its own Message row keeps the text from the previous
							// group (empty for the first group). Each contact can still override
							// it through a Message column.
							if(ret == IMPORTERROR_INVALID_TEXTMESSAGE) {
								ret = 0; //allow invalid label of text message
							} else if(ret == 1) {
								groupMessage = aValue.toString().trim();
								//to next row;
								mRowNo++;
								mColNo = 0;
								ret = importGroupSMSCurrentCellIs(SMS_SENDTO_LABEL);
								if(ret != 0) {
									return ret;
								} 
								mRowNo++;
							} else {
								return ret;
							}
						}
						// Row information the reader cannot supply is reported as a file that is
						// not in the 97-2003 .xls format.
						ret = xlsFunc.readExcelFileARowColNum(mRowNo);
						if(ret != 1) {
							String formatString=getString(R.string.error_not_97_2003_excel);
							importFailed(String.format(formatString,mImportFileName));
							return -1;
						}
						xlsFunc.getFirstCol();
						int lastCol = xlsFunc.getLastCol();
						mColNum = lastCol; //specify max cols which is allowed
						//try get column header
						ArrayList<String> columns = new ArrayList<String>();
						for(mColNo=0;mColNo<mColNum;) {
							StringBuilder columnHeading = new StringBuilder();
							ret = importGroupSMSGetCurrentCell(columnHeading);
							if(ret == 0) {//null cell
								columns.add("");
							} else if(ret == 1) {//valid cell
								String aHeading = columnHeading.toString();
								// Only "ShortMessage" and "Message" are normalised to "Message",
								// which is what getMessage and the send loop look up.
								if(aHeading.equalsIgnoreCase("ShortMessage") || aHeading.equalsIgnoreCase("Message")) {
									aHeading = "Message";
								}
								columns.add(aHeading);
							} else {
								return ret;
							}
							mColNo++;
						}	

						if(columns.isEmpty() == true) {
							String formatString=getString(R.string.error_not_found_column_header);
							importFailed(String.format(formatString,mRowNo+1));
							return -1;
						}
						
						for(mColNo=0;mColNo<mColNum;) {
							String aHeading = columns.get(mColNo);
							if(aHeading.equalsIgnoreCase(SMS_MOBILE_LABEL) || aHeading.equalsIgnoreCase(mobileLabel)) {
								break;
							}
							mColNo++;
						}
						
						if(mColNo >= mColNum) { //not found
							String formatString=getString(R.string.error_not_found_mobile);
							importFailed(String.format(formatString,mRowNo+1));
							return -1;
						}
						
						ArrayList<RawContactObject> smsContacts = new ArrayList<RawContactObject>();
						
						//get a valid mobilecolumn, then try to get every row
						mRowNo++;
						for(;mRowNo<mRowNum;) {
							Message msg2 = new Message();
							msg2.what = HANDLER_LOADSMS;
							msg2.arg1 = mRowNo;
							mHandler.sendMessage(msg2);
							mColNo = 0;
							StringBuilder labelValue = new StringBuilder();
							String mobile = null;
							ret = importGroupSMSGetCurrentCell(labelValue);
							if(ret != 0 && ret != 1) {
								return ret;
							}
							String label = labelValue.toString();
							if((ret == 1) && label.equalsIgnoreCase(ImportSMSActivity.SMS_DEFINE_LABEL) == true) {
								break; //at break point
							}
							if((ret == 1) && ((label.equalsIgnoreCase(ImportSMSActivity.SMS_MESSAGE_LABEL) == true) ||
									(label.equalsIgnoreCase("Short Message") == true) ||
									(label.equalsIgnoreCase("ShortMessage") == true))) {
								break; //at break point
							}
							ArrayList<String> fieldValues = new ArrayList<String>();
							// 0 means unsent. A SendResult column reading "OK" or "Failed" (case
							// ignored) preloads the status, so a result file can be reloaded and
							// only its unsent or failed contacts are sent.
							int resultCode = 0;
							for(mColNo=0;mColNo<mColNum;) {
								StringBuilder field = new StringBuilder();
								ret = importGroupSMSGetCurrentCell(field);
								if(ret != 0 && ret != 1) {
									return ret;
								}
								String fieldValue;
								if(ret == 0)
									fieldValue = "";//null cell
								else
									fieldValue = field.toString();
								fieldValue = fieldValue.trim();
								String aHeading = columns.get(mColNo);
								if(aHeading.equalsIgnoreCase(SMS_MOBILE_LABEL) || 
										aHeading.equalsIgnoreCase(mobileLabel)) {
									mobile = fieldValue;
								}
								if(aHeading.equalsIgnoreCase(SMS_MESSAGE_LABEL)) {
									fieldValue.trim();
								}
								if(aHeading.equalsIgnoreCase(SMS_SENDRESULT_LABEL)) {
									if(fieldValue.equalsIgnoreCase("OK") == true) {
										resultCode = Activity.RESULT_OK;
									} else if(fieldValue.equalsIgnoreCase("Failed") == true) {
										resultCode = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
									}
								}
								fieldValues.add(fieldValue);
								mColNo++;
							}							
							
							// Rows with an empty mobile cell are skipped entirely.
							if(mobile == null || mobile.length() == 0) { 
								//discard current row
								mRowNo++;
								continue;
							}
							
							// A cell holding several numbers, one per line such as "555\n666",
							// gives one contact per number. All of them share the same fieldValues
							// list.
							String[] amobiles = mobile.split("[\n]");
							for(String amobile : amobiles) {
								RawContactObject aSmsContact = new RawContactObject();
								aSmsContact.mobile = amobile;
								aSmsContact.fieldValues = fieldValues;
								aSmsContact.resultCode = resultCode;
								smsContacts.add(aSmsContact);
								totalCount++;
								// The lite cap is checked in the number loop, the row loop and the
								// group loop, so reaching 120 contacts exits all three loops.
								if((MainActivity.isLite && 
										CommonUtil.upgradedToPro == false) && 
										(totalCount >= 120)) {
									break;
								}
							}
							if((MainActivity.isLite && 
									CommonUtil.upgradedToPro == false) && 
									(totalCount >= 120)) {
								break;
							}
							
							mRowNo++;
						}//while(mRowNo < mRowNum)
						
						if(smsContacts.size()==0) {
							//-discard current group
						} else {
							RawGroupSMSObject aGroupMessage = new RawGroupSMSObject();
							aGroupMessage.rawDefines=rawDefines;
							aGroupMessage.rawMessage=groupMessage;
							aGroupMessage.rawContacts=smsContacts;
							aGroupMessage.columnHeaders=columns;
							mGroupMessages.add(aGroupMessage);
							if((MainActivity.isLite && 
									CommonUtil.upgradedToPro == false) && 
									(totalCount >= 120)) {
								break;
							}
						}
					}//while loop
					
					if(mGroupMessages.size() == 0) {
						String formatString=getString(R.string.error_not_found_message_recipient);
						ret = -1;
						importFailed(formatString);
					} else {
						ret = 0;
					}	
				} //else
			} else {
				String formatString=getString(R.string.error_not_97_2003_excel);
				ret = -1;
				importFailed(String.format(formatString,mImportFileName));
			} //else
			
			return ret;
		}
		
		@Override
        public void run() {   
			int ret;
			mStopNow = false;
			mRowNo = 0;
			ret = importRawGroupSMSBegin();
			xlsFunc.readExcelFileEnd();
			
			if(ret==0) {
				Message msg1 = new Message();
				msg1.what = HANDLER_LOADSMS_END;
				mHandler.sendMessage(msg1);			
			}
			
		} //run
	}

	//AsyncTask 
	class ReceiveTask extends AsyncTask {
		private int mTaskMessageNo;
		private int mTaskContactNo;
		private int mTaskErrorCode;
		private String mTaskErrorMessage;
		private int mTaskResultCode;
		private String mTaskPhoneNumber;
		private String mTaskMessageBody;

		public ReceiveTask(
				int i, int j, 
				int resultCode, 
				int errorCode, 
				String errorMessage, 
				String phoneNumber, 
				String messageBody) {
			super();
			mTaskMessageNo = i;
			mTaskContactNo = j;
			mTaskErrorCode = errorCode;
			mTaskErrorMessage = errorMessage;
			mTaskResultCode = resultCode;
			mTaskPhoneNumber = phoneNumber;
			mTaskMessageBody = messageBody;
		}
		
		private int doSomeWork( int milliseconds ) {
			   try {
				   Thread.sleep(milliseconds);
			   } catch (InterruptedException e) {
				   e.printStackTrace();
			   }
			   return 0;
		}
		
		private void notifySendResult(String mobile, String body, int resultCode) {
			Message msg = new Message();
			msg.what = HANDLER_SENDSMS;
			Map<String, String> mObj = new HashMap<String, String>();
			mObj.put("mobile", mobile);
			mObj.put("body", body);
			msg.obj  = mObj;
			msg.arg1 = resultCode;
	   		mHandler.sendMessage(msg);
		}
		
		@Override
		protected Object doInBackground(Object... arg0) {
			int i = mTaskMessageNo;
			int j = mTaskContactNo;
			int resultCode = mTaskResultCode;
			int errorCode = mTaskErrorCode;
			String errorMessage = mTaskErrorMessage;
			String phoneNumber = mTaskPhoneNumber;
			String messageBody = mTaskMessageBody;
			
			Log.d("ExcelSMS","onReceive messageNo="+i+",contactNo="+j+" resultCode="+resultCode);
			Log.d("ExcelSMS","onReceive originalResult="+mGroupMessages.get(i).rawContacts.get(j).resultCode);
			
			ContentValues values = new ContentValues();
            values.put("address", phoneNumber);
			values.put("body", messageBody);
			
			Boolean saveSms = AppSharedPrefs.getSaveSMSInSent(ImportSMSActivity.this);
			
    		// Counters change only when the code differs from the stored one. Unsent to OK adds a
    		// success; failed to OK moves one from failures to successes; unsent to failed adds a
    		// failure. A repeated report with the same code changes nothing and is not stored
    		// again.
    		if(resultCode == Activity.RESULT_OK) {
    			if(mGroupMessages.get(i).rawContacts.get(j).resultCode != resultCode) {
    				if(mGroupMessages.get(i).rawContacts.get(j).resultCode != 0) {
        				mSentFail--;
    				}
    				mSentSucceed++;
    				if(saveSms == true) {
	                    values.put("status", "0");
	                    // When the preference is on, the message is inserted into the sent box,
	                    // with different status values for success and failure.
	                    getContentResolver().insert(Uri.parse("content://sms/sent"), values);
    				} 
    			}
    		} else {
    			if(mGroupMessages.get(i).rawContacts.get(j).resultCode != resultCode) {
    				if(mGroupMessages.get(i).rawContacts.get(j).resultCode == 0) {
    					mSentFail++;
    				}
    				if(saveSms == true) {
	                    values.put("status", "128");
	                    getContentResolver().insert(Uri.parse("content://sms/sent"), values);
    				}
    			}
    		}
    		
    		// Only the report for the contact SendThread is waiting on ends its wait early.
    		// Reports for earlier contacts only update their own entries.
    		if(mCurrentMessageNo == i && mCurrentContactNo == j) {
    			mCanSendNext = true;
    		}

    		mGroupMessages.get(i).rawContacts.get(j).resultCode = resultCode;
    		Log.d("ExcelSMS", "sendSuccess="+mSentSucceed+",sendFail="+mSentFail);
    		SimpleDateFormat sm_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		Date date = new Date();
    		String timeStamp = sm_format.format(date);
    		mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp = timeStamp;

    		// The error text is cleared first. A generic failure with a non-zero error code
    		// records that code, and an "errorMessage" extra, when present, replaces it.
    		mGroupMessages.get(i).rawContacts.get(j).resultMessage = ""; 
        	if(resultCode == SmsManager.RESULT_ERROR_GENERIC_FAILURE && errorCode != 0) {
        		mGroupMessages.get(i).rawContacts.get(j).resultMessage = String.format("errorCode is %d", errorCode);
        	}
        	if(errorMessage != null && errorMessage.length() > 0) {
        		mGroupMessages.get(i).rawContacts.get(j).resultMessage = errorMessage;
        	}
        	
    		notifySendResult(
				phoneNumber, 
				messageBody, 
				resultCode);
			
			return null;
		}
	}	
	
    /**
     * Keeps the bound send-plugin interface while connected and clears it on disconnect.
     * SendThread resets both fields to null before each run.
     */
    class SendServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder boundService ) {
        	mSendService = IBinarySendMessage.Stub.asInterface(boundService);
            Log.d("ImportSMSActivity", "classname=" + className + " service connected");
        }
        
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
        	mSendService = null;
            Log.d("ImportSMSActivity", "classname=" + className + " service disconnected");
        }
    }	 
	
	/**
	 * Sends every contact not already OK, one at a time and in group order, through a
	 * MessageService built from the enabled accounts. Reports come back through mBroadcast and
	 * ReceiveTask. After the loop it waits for outstanding reports, recounts the results from the
	 * stored codes and posts the send-end message.
	 */
	class SendThread extends Thread {

		private int doSomeWork( int milliseconds ) {
			   try {
				   Thread.sleep(milliseconds);
			   } catch (InterruptedException e) {
				   e.printStackTrace();
			   }
			   return 0;
		}
		
		/**
		 * Contacts not yet OK; this is the progress maximum for the run.
		 */
		private int getNeedToSendCount() {
			int needCnt = 0;
			for(int i=0; i<mGroupMessages.size(); i++) {
				for(int j=0; j<mGroupMessages.get(i).rawContacts.size(); j++) {
					if(mGroupMessages.get(i).rawContacts.get(j).resultCode != Activity.RESULT_OK) {
						needCnt++;
					}
				}
			}			
			return needCnt;
		}
		
		/**
		 * Contacts reset to unsent by this run that have no report yet. ReceiveTask fills the time
		 * stamp when one arrives.
		 */
		private int getUnsentCount() {
			int cnt = 0;
			for(int i=0; i<mGroupMessages.size(); i++) {
				for(int j=0; j<mGroupMessages.get(i).rawContacts.size(); j++) {
					if(mGroupMessages.get(i).rawContacts.get(j).resultCode == 0 &&
							mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp == null) {
						cnt++;
					}
				}
			}
			return cnt;
		}
		
		private void notifySendResult(String mobile, String body, int resultCode) {
			Message msg = new Message();
			msg.what = HANDLER_SENDSMS;
			Map<String, String> mObj = new HashMap<String, String>();
			mObj.put("mobile", mobile);
			mObj.put("body", body);
			msg.obj  = mObj;
			msg.arg1 = resultCode;
	   		mHandler.sendMessage(msg);
		}
		
		@Override
		public void run() {
			Message msg;
			// Created fresh for each run and handed to MessageService. It reads the group and
			// contact index from the "messageNo" and "contactNo" extras the send loop supplies,
			// and passes the work to a ReceiveTask.
			mBroadcast  = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					int i     		 	= intent.getIntExtra("messageNo",0);
					int j     		 	= intent.getIntExtra("contactNo",0);
					int resultCode   	= getResultCode();
					String errorMessage = intent.getStringExtra("errorMessage");
					String phoneNumber  = mGroupMessages.get(i).rawContacts.get(j).mobile;
					String messageBody  = intent.getStringExtra("message");
					int errorCode       = 0;				
					
					// If the report has no extras bundle, the exception is swallowed and the error
					// code stays 0.
					try {
						Bundle extras = intent.getExtras();
						errorCode = extras.getInt("errorCode");
					} catch (Exception e) {
						// do nothing
					}
					
					ReceiveTask receiveTask = new ReceiveTask(
													i, j, 
													resultCode,
													errorCode,
													errorMessage,
													phoneNumber,
													messageBody);
					receiveTask.execute();
				}
			};
			
			msg = new Message();
			msg.what = HANDLER_SENDSMS_BEGIN;
			msg.arg1 = getNeedToSendCount();
	   		mHandler.sendMessage(msg);
	   		
			Boolean canWaitForSMSSent=false;
			// The counters start at zero for the run; ReceiveTask and the loop below update them,
			// and the final recount replaces them.
			mSentSucceed = 0;
			mSentFail = 0;
			mCanSendNext = true;		
			
			//Delete any stale timestamp
			ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(ImportSMSActivity.this);
			dbHelper.deleteSMSTimeStampADayAgo();
			
			mAppsCategory = CommonUtil.getPluginAppsCategory(ImportSMSActivity.this);
			mCurrentAppId = 0;
			
			int outgoingChecklimit = CommonUtil.getSMSOutgoingCheckMaxCount(ImportSMSActivity.this);
			 
			mSendServiceConnection = null;
			mSendService = null;

			// Default wait of six seconds for a report when no account is known; an account
			// supplies its own timeout.
			int timeOut = 6; //six seconds for timeout
			int mcount;
			
			int milliSeconds = mSpeedPerMessage;
			
			MessageService.setMessageSentBoardcast(mBroadcast);
			MessageService messageService = new MessageService(ImportSMSActivity.this);
			
			Boolean enableGoogleVoice = AppSharedPrefs.getEnableGoogleVoice(ImportSMSActivity.this);
			Boolean enableCarrier = true;
			// Google Voice accounts are added when enabled. The carrier is then used only if "send
			// remains via carrier" is on; otherwise the carrier is always used.
			if(enableGoogleVoice == true) {
				Log.d(TAG, "Enable Google Voice");
				String[] gvAccounts = AppSharedPrefs.getGoogleVoiceAccounts(ImportSMSActivity.this);
				if(gvAccounts != null) {
					for(String account : gvAccounts) {
						MessageServiceAccountGV accountGV = new MessageServiceAccountGV(ImportSMSActivity.this, MessageServiceAccount.TYPE_GOOGLE_VOICE, account);
						messageService.addServiceAccount(accountGV);
						Log.d(TAG, "Will use Google Voice account : "+account);
					}
				}
				enableCarrier = AppSharedPrefs.getSendRemainsViaCarrier(ImportSMSActivity.this);
			}
			if(enableCarrier == true) {
				Log.d(TAG, "Enable Carrier");
				// Carrier account "0" is the default. Each non-null plugin category from index 1
				// adds another carrier account named by its index.
				MessageServiceAccountCarrier account = new MessageServiceAccountCarrier(ImportSMSActivity.this, MessageServiceAccount.TYPE_CARRIER, "0", outgoingChecklimit);
				account.setDefault(true);
				messageService.addServiceAccount(account);
				for(int i=1; i<mAppsCategory.length; i++) {
					if(mAppsCategory[i] != null || i == 0) {
						account = new MessageServiceAccountCarrier(ImportSMSActivity.this, MessageServiceAccount.TYPE_CARRIER, String.format("%d", i), outgoingChecklimit);
						account.setCategory(mAppsCategory[i]);
						messageService.addServiceAccount(account);
					}
				}
			}
			messageService.start();
			mSendNo = 0;//reset number of sent SMS
			// Each pass resets the contact to unsent, merges its text as getMessage does, sends
			// it, waits the per-part delay, and then polls for the report. Cancelling stops both
			// loops before the next contact.
			for(int i=0; !mStopNow && i<mGroupMessages.size(); i++) {
				for(int j=0; !mStopNow && j<mGroupMessages.get(i).rawContacts.size(); j++) {
					if(mGroupMessages.get(i).rawContacts.get(j).resultCode != Activity.RESULT_OK) {
						mSendNo++;
						
						//Reset status and time stamp to unsent and null
						mGroupMessages.get(i).rawContacts.get(j).resultCode = 0;
						mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp = null;
						
						String thisMessage = "";
						for(int k=0; k<mGroupMessages.get(i).columnHeaders.size(); k++) {
							String aHeading = mGroupMessages.get(i).columnHeaders.get(k);
							if(aHeading.equalsIgnoreCase(SMS_MESSAGE_LABEL) == true) {
								thisMessage = mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
							}
						}
						
						String newMessage; 
						if(thisMessage.length() > 0) {
							newMessage = new String(thisMessage);
						} else {
							newMessage = new String(mGroupMessages.get(i).rawMessage);						
						}					
						
						String[] tags = CommonUtil.getAllTags(newMessage);
						for(int n=0; n<tags.length; n++) {
							if(mGroupMessages.get(i).rawDefines.size() > 0) {
								for(int m=0; m<mGroupMessages.get(i).rawDefines.size(); m++) {
									if(CommonUtil.spaceInsensitiveCompare(mGroupMessages.get(i).rawDefines.get(m).label, 
																		  tags[n]
																		  ) == 0) {
										String tagValue="(?i)\\{"+Pattern.quote(tags[n])+"\\}";
										String replaceValue = mGroupMessages.get(i).rawDefines.get(m).value;
										replaceValue=Matcher.quoteReplacement(replaceValue);
										newMessage = newMessage.replaceAll(tagValue, replaceValue);
									}
								}
							}
							for(int m=0; m<mGroupMessages.get(i).columnHeaders.size(); m++) {
								if(CommonUtil.spaceInsensitiveCompare(mGroupMessages.get(i).columnHeaders.get(m), 
																	  tags[n]
																	  ) == 0) {
									String tagValue="(?i)\\{"+Pattern.quote(tags[n])+"\\}";
									String replaceValue = mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(m);
									replaceValue=Matcher.quoteReplacement(replaceValue);
									newMessage = newMessage.replaceAll(tagValue, replaceValue);
								}
							}
						}
						
						mMessageBody = newMessage;
						mMessagePhoneNumber = mGroupMessages.get(i).rawContacts.get(j).mobile;
						
						mCanSendNext = false;
						
						mCurrentMessageNo = i;
						mCurrentContactNo = j;
						
						Map<String,Object> extras = new HashMap<String,Object>();
						extras.put("messageNo", i);
						extras.put("contactNo", j);
						extras.put("message", 	newMessage);
						
						// extras carries the indexes the receiver needs to find the contact, and
						// the final text, which is read back as the "message" extra.
						Boolean ret = messageService.sendMessage(mMessagePhoneNumber, newMessage, extras);
						
						// The account that handled the send is recorded even when the send failed,
						// and the result file writes it out.
						MessageServiceAccount account = messageService.getCurrentAccount();
						if(account!=null) {
							mGroupMessages.get(i).rawContacts.get(j).serviceType = String.format("%d", account.getAccountType());
							mGroupMessages.get(i).rawContacts.get(j).serviceAccount = account.getAccount();
						}
						// An immediate failure stores the service's last error code and text,
						// releases the wait, and reports the failure to the handler right away.
						if(ret == false) {
							mCanSendNext = true;
							mGroupMessages.get(i).rawContacts.get(j).resultCode = messageService.getLastErrorCode();
							mGroupMessages.get(i).rawContacts.get(j).resultMessage = messageService.getLastError();
							mSentFail++;
							//need to notify
							notifySendResult(
								mGroupMessages.get(i).rawContacts.get(j).mobile, 
								newMessage, 
								mGroupMessages.get(i).rawContacts.get(j).resultCode); 
						}
						timeOut = 6;
						if(account != null ) {
							timeOut = account.sendMessageTimeOut();
						}
						mcount = 0;
						SmsManager smsMgr = SmsManager.getDefault();		
				   		ArrayList<String> divideMessages = smsMgr.divideMessage(newMessage);
				   		if(divideMessages != null && divideMessages.size()>0) {
				   			// The sleep is the delay times the number of parts. For example, 2000
				   			// ms and a 3-part text sleep 6000 ms.
				   			doSomeWork(milliSeconds*divideMessages.size());
				   		} else {
				   			doSomeWork(milliSeconds);
				   		}
						// Then polls every 100 ms for up to timeOut seconds, for example 60 checks
						// for 6 seconds. After that it moves on whether or not the report came.
						for(;!mCanSendNext;) {
							if(mcount < timeOut*10){
								doSomeWork(100); //each one second check 10 times
								mcount++;
							} else {
								break; //break loop
							}
						}
						if(mCanSendNext == false) {
						}
				   		
					} else {
						// Contacts already OK count as successes without being sent again.
						mSentSucceed++;
					}
				} 
			}

			messageService.end();
			
			// If the receiver is still registered and the run was not cancelled, it waits up to 18
			// seconds per outstanding report. For example, 3 outstanding reports allow up to 54
			// seconds, and it stops early once none remain. The receiver is then unregistered.
			if(MessageService.messageSentBoardcastIsRegistered()) {
				if(!mStopNow) {
					//wait up to 18 seconds per unsent message for its sent report
					int unSent = getUnsentCount();
					if(unSent > 0) {
						for(int n=0; !mStopNow && n<unSent; n++) {
							doSomeWork(18000); //check every 18 seconds
							if(getUnsentCount() == 0) {
								 break;
							}
						}
					}
				}
				MessageService.unregisterMessageSentBoardcast(ImportSMSActivity.this);		   
			}
			
			// Final counts come from the stored codes alone: OK counts as success, any other
			// non-zero code as failure, and 0 as neither.
			mSentSucceed = 0;
			mSentFail = 0;
			for(int i=0; i<mGroupMessages.size(); i++) {
				for(int j=0; j<mGroupMessages.get(i).rawContacts.size(); j++) {
					if(mGroupMessages.get(i).rawContacts.get(j).resultCode == Activity.RESULT_OK) {
						mSentSucceed++;
					} else if(mGroupMessages.get(i).rawContacts.get(j).resultCode != 0){
						mSentFail++;
					}
				}
			}			
			msg = new Message();
			msg.what = HANDLER_SENDSMS_END;
	   		mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Writes mGroupMessages to a new sheet in the same layout the loader reads, so the file can be
	 * loaded again. It posts the save-end message with a success text, or the error message with a
	 * failure text.
	 */
	class SaveThread extends Thread {
		/**
		 * Writes empty cells from column no up to to - 1, so every row has mColNum cells.
		 */
		public void appendEmptyColumns(int no, int to) {
			for(;no<to;no++) {
				String cellValue = "";
				xlsFunc.genExcelFileARowCell(mColNum, no, "unicode", cellValue);			
			}
		}
		
		/**
		 * Sizes the sheet before writing: each group needs its contacts plus 3 rows (Message,
		 * "To", header), plus the defines and one Define label row if it has any. For example, 10
		 * contacts with 2 defines need 16 rows. Width is the widest header row, plus five when
		 * result columns are added.
		 */
		public int genSMSResult() {
			int ret;
			int n;

			mRowNum = 0;
			mColNum = 0;
			boolean existResultLabel=false;
			for(int i=0; i<mGroupMessages.size(); i++) {
				mRowNum += mGroupMessages.get(i).rawContacts.size()+3;//message row, "To" row and column header row				
				int n1 = 0;
				if(mGroupMessages.get(i).rawDefines != null) {
					n1=mGroupMessages.get(i).rawDefines.size();
				}
				if(n1 > 0) {
					mRowNum += n1+1;//extra defines
				}
				for(int k=0; k<mGroupMessages.get(i).columnHeaders.size(); k++) {
					String aHeading = mGroupMessages.get(i).columnHeaders.get(k);
					if(aHeading.equalsIgnoreCase(SMS_SENDRESULT_LABEL)) {
						existResultLabel = true;
					}
				}
				n = mGroupMessages.get(i).columnHeaders.size();//column head size
				if(n > mColNum) {
					mColNum = n;
				}
			}
			
			// In result mode the five result headings are appended to every group's headers,
			// unless some group already has a SendResult column. This change stays in memory, so a
			// later save does not append them again.
			if(mSaveSource == false) {
				if(existResultLabel==false) {
					//If save result as another file, we should add sending result
					mColNum=mColNum+5; 
					for(int i=0; i<mGroupMessages.size(); i++) {
						mGroupMessages.get(i).columnHeaders.add(SMS_SENDRESULT_LABEL);
						mGroupMessages.get(i).columnHeaders.add(SMS_ERRORCODE_LABEL);
						mGroupMessages.get(i).columnHeaders.add(SMS_ERRORMESSAGE_LABEL);
						mGroupMessages.get(i).columnHeaders.add(SMS_SENDPLUGIN_LABEL);
						mGroupMessages.get(i).columnHeaders.add(SMS_SENDTIMESTAMP_LABEL);
					}
				}
			}
			
			mRowNo = 0;
			File resultFile;
			if(mSaveSource == false) {
				resultFile = new File(mFilePath, mSendResultFileName);
			} else {
				resultFile = new File(mFilePath, mFileName);
			}			
			ret = xlsFunc.genExcelFileBegin(resultFile.getAbsolutePath(), mRowNum, mColNum);			
			if(ret == 0) {
				int count=0;
				for(int i=0; i<mGroupMessages.size(); i++) {
					String cellValue;

					if(mGroupMessages.get(i).rawDefines != null) {
						n=mGroupMessages.get(i).rawDefines.size();
					} else {
						n=0;
					}
					// The define block mirrors what importGroupSMSDefine expects: a Define label
					// row, then rows with empty column A, the label in B and the value in C.
					if(n > 0) { //If there exists defines
						//Define header line
						cellValue=SMS_DEFINE_LABEL;
						xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", cellValue);
						appendEmptyColumns(1, mColNum);
						//Label and Value object
						for(int k=0; k<mGroupMessages.get(i).rawDefines.size(); k++) {
							//cell 0 shall be empty
							cellValue="";
							xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", cellValue);
							cellValue=mGroupMessages.get(i).rawDefines.get(k).label;
							xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", cellValue);
							cellValue=mGroupMessages.get(i).rawDefines.get(k).value;
							xlsFunc.genExcelFileARowCell(mColNum, 2, "unicode", cellValue);
							appendEmptyColumns(3, mColNum);
						}
					} 
					
					cellValue=SMS_MESSAGE_LABEL;
					xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", cellValue);
					cellValue=mGroupMessages.get(i).rawMessage;
					xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", cellValue);
					appendEmptyColumns(2, mColNum);
					
					cellValue=SMS_SENDTO_LABEL;
					xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", cellValue);
					appendEmptyColumns(1, mColNum);

					int j;
					for(j=0; j<mGroupMessages.get(i).columnHeaders.size(); j++) {
						String aHeading = mGroupMessages.get(i).columnHeaders.get(j);
						cellValue=aHeading;
						xlsFunc.genExcelFileARowCell(mColNum, j, "unicode", cellValue);
					}					
					appendEmptyColumns(j, mColNum);
					
					for(j=0; j<mGroupMessages.get(i).rawContacts.size(); j++) {
						int k=0;
						for(; k<mGroupMessages.get(i).columnHeaders.size(); k++) {
							String aHeading = mGroupMessages.get(i).columnHeaders.get(k);
							String value = "";
							// The five result headings are matched before the final
							// fieldValues.get(k) fallback, because appended headings have no field
							// value. In source mode these columns are written empty; in result
							// mode the status is "OK", "Failed" or "Unsent" from the stored code.
							if(aHeading.equalsIgnoreCase(SMS_SENDRESULT_LABEL)) {
								if(mSaveSource == false) {
									int result = mGroupMessages.get(i).rawContacts.get(j).resultCode;
									if(result == Activity.RESULT_OK) {
										value = "OK";
									} else if(result != 0){
										value = "Failed";
									} else {
										value = "Unsent";
									}
								}
							} else if(aHeading.equalsIgnoreCase(SMS_ERRORCODE_LABEL)) {
								if(mSaveSource == false) {
									int result = mGroupMessages.get(i).rawContacts.get(j).resultCode;
									if(result == Activity.RESULT_OK || result == 0) {
										value = "";
									} else {
										value = String.format("%d", result);
									}
								}
							} else if(aHeading.equalsIgnoreCase(SMS_ERRORMESSAGE_LABEL)) {
								if(mSaveSource == false) {
									String message = mGroupMessages.get(i).rawContacts.get(j).resultMessage;
									if(message == null) {
										value = "";
									} else {
										value = message;
									}
								}
							} else if(aHeading.equalsIgnoreCase(SMS_SENDPLUGIN_LABEL)) {
								if(mSaveSource == false) {
									String serviceAccount = mGroupMessages.get(i).rawContacts.get(j).serviceAccount;
									if(serviceAccount == null) {
										value = "";
									} else {
										value = serviceAccount;
									}
								}
							} else if(aHeading.equalsIgnoreCase(SMS_SENDTIMESTAMP_LABEL)) {
								if(mSaveSource == false) {
									String timeStamp = mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp;
									if(timeStamp == null) {
										value = "";
									} else {
										value = timeStamp;
									}
								}
							} else if(aHeading.equalsIgnoreCase(SMS_MOBILE_LABEL) ||
									aHeading.equalsIgnoreCase(AppSharedPrefs.getMobileColumnTitle(ImportSMSActivity.this))) {
								// Each number of a multi-number cell has its own row.
								value = mGroupMessages.get(i).rawContacts.get(j).mobile;
							} else {
								value = mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
							}
							xlsFunc.genExcelFileARowCell(mColNum, k, "unicode", value);
						}
						appendEmptyColumns(k, mColNum);
						Message msg = new Message();
						msg.what = HANDLER_SAVERESULT;
						msg.arg1 = count++;
						mHandler.sendMessage(msg);
					}
				}				
				
			} else {
				// If the file cannot be started, the non-zero code is returned so run posts the
				// failure message.
				return ret;
			}
			
			xlsFunc.genExcelFileEnd();
			return ret;
		}
		
		@Override
        public void run() { 
			int ret;
			
 		   	Message msg = new Message();
			msg.what = HANDLER_SAVERESULT_BEGIN;
			mHandler.sendMessage(msg);
			
			ret = genSMSResult();
			if(ret != 0) {			
				Message msg2 = new Message();
				msg2.what = HANDLER_ERROR;
				String formatString=getString(R.string.gen_file_fail);
				String message;
				if(mSaveSource == false) {
					message = String.format(formatString, mSendResultFileName);
				} else {
					message = String.format(formatString, mFileName);
				}
				msg2.obj = message;
				mHandler.sendMessage(msg2);
			} else {
				Message msg2 = new Message();
				msg2.what = HANDLER_SAVERESULT_END;
				String formatString=getString(R.string.gen_file_succeed);
				String message;
				if(mSaveSource == false) {
					message = String.format(formatString, mSendResultFileName);
				} else {
					message = String.format(formatString, mFileName);
				}
				msg2.obj = message;
				mHandler.sendMessage(msg2);
			}
		}	
	}
}
