/*
 * Builds a scheduled SMS-sending task from a spreadsheet file named in the starting Intent, lets
 * the user edit its timing and reply options through dialogs, then saves it and sets an alarm for
 * it. onCreate copies the Intent extras into one ScheduleObject, mTask, and builds an eight-row
 * list model, mMyData, that a SimpleAdapter renders. Each row click opens a dialog whose confirm
 * or list-click handler writes into mTask and then calls refreshItems to redraw the detail texts.
 * The commit button checks the time order, stores the task through ExcelSMSDBHelper and asks the
 * task for its next start. If the user confirms, an AlarmManager alarm is set that starts
 * SendSMSService with the task id.
 */
package com.quasavo.excelsms;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All list, dialog and button callbacks run on the UI thread and write into the one mTask, so the
 * last confirmed choice for each field is the one saved.
 */
public class EditScheduleActivity extends Activity {

	/**
	 * Source file name taken from the "sourcefilename" extra; it also becomes the task name.
	 */
	private String mImportFileName;
	/**
	 * Derived in onCreate by dropping the last four characters of the source name and appending
	 * _result.xls.
	 */
	private String mSendResultFileName;
	private int mTotalMessages;
	/**
	 * Send speed passed straight through to the task; it is 2000 when the extra is absent.
	 */
	private int mSendSpeed;
	private String mFilePath;
	
	/**
	 * Task being edited: every dialog writes into it, refreshItems reads from it and commit
	 * persists it.
	 */
	private ScheduleObject mTask;
	/**
	 * Picker of the most recently opened time dialog; the confirm listener reads this field, so it
	 * is assigned before the dialog is shown.
	 */
	private TimePicker mTimePicker;
	/**
	 * Picker of the most recently opened date dialog, read the same way by its confirm listener.
	 */
	private DatePicker mDatePicker;
	/**
	 * Row model for the main list: 0 file, 1 total, 2 start date, 3 start time, 4 repeat, 5 end
	 * repeat, 6 get replies, 7 reply wait; the click handler and refreshItems both index rows by
	 * this fixed order.
	 */
	private List<Map<String, Object>> mMyData;
	private SimpleAdapter mAdapter; 
	/**
	 * Row clicked last; dialog confirm listeners branch on it because they run after onItemClick
	 * has returned.
	 */
	private int mPosition;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{ 
	    super.onCreate(savedInstanceState); 
	    setContentView(R.layout.activity_editschedule); 
	    
	    // Extras read: filepath, sourcefilename, totalmessages (0 if absent) and sendspeed (2000
	    // if absent).
	    mFilePath = getIntent().getStringExtra("filepath");
	    mImportFileName = getIntent().getStringExtra("sourcefilename");
		// For example "list.xls" becomes "list_result.xls"; the source name must be non-null and
		// at least four characters long, or this line throws.
		mSendResultFileName = mImportFileName.substring(0, mImportFileName.length() - 4) + "_result.xls";
		mTotalMessages = getIntent().getIntExtra("totalmessages", 0);
		mSendSpeed = getIntent().getIntExtra("sendspeed", 2000);
	    
	    mTask = new ScheduleObject();
	    mTask.mTaskName = mImportFileName;
	    // Source and result paths are resolved against the same directory, so the result file sits
	    // next to the source.
	    File f = new File(mFilePath, mImportFileName);		    	
	    mTask.mSMSSourceFilePath = f.getAbsolutePath();
	    f = new File(mFilePath, mSendResultFileName);
	    mTask.mSMSResultFilePath = f.getAbsolutePath();
	    mTask.mTotalMessages = mTotalMessages;
	    mTask.mSendSpeed = mSendSpeed;

		// 设定要绑定的数据
		mMyData = new ArrayList<>();
		
		Map<String, Object> item = new HashMap<>();
		item.put( "title", getString(R.string.title_file));
	    item.put( "detail", mImportFileName);
	    // actived marks rows that open an editor; rows 0 and 1 are read-only and hide their
	    // indicator image.
	    item.put( "actived", false);
	    mMyData.add(item);
	    
	    Map<String, Object> item1 = new HashMap<>();
		String str = getString(R.string.n_messages);
		// n_messages is a format string that takes the count, so 250 becomes that text with 250
		// filled in.
		String strDetail = String.format(str, mTotalMessages);
	    item1.put( "title", getString(R.string.title_total));
	    item1.put( "detail", strDetail);
	    item1.put( "actived", false);
	    mMyData.add(item1);
	    
	    Map<String, Object> item2 = new HashMap<>();
	    item2.put( "title", getString(R.string.title_startdate));
	    // Details of editable rows start empty and are filled by the refreshItems call at the end
	    // of onCreate.
	    item2.put( "detail", "");
	    item2.put( "actived", true);
	    mMyData.add(item2);

	    Map<String, Object> item3 = new HashMap<>();
	    item3.put( "title", getString(R.string.title_starttime));
	    item3.put( "detail", "");
	    item3.put( "actived", true);
	    mMyData.add(item3);

	    Map<String, Object> item4 = new HashMap<>();
	    item4.put( "title", getString(R.string.title_repeat));
	    item4.put( "detail", "");
	    item4.put( "actived", true);
	    mMyData.add(item4);

	    Map<String, Object> item5 = new HashMap<>();
	    item5.put( "title", getString(R.string.title_endrepeat));
	    item5.put( "detail", "");
	    item5.put( "actived", true);
	    mMyData.add(item5);

	    Map<String, Object> item8 = new HashMap<>();
	    item8.put( "title", getString(R.string.title_getreplies));
	    item8.put( "detail", "");
	    item8.put( "actived", true);
	    mMyData.add(item8);
	    
	    Map<String, Object> item9 = new HashMap<>();
	    item9.put( "title", getString(R.string.title_waitingforreply));
	    item9.put( "detail", "");
	    item9.put( "actived", true);
	    mMyData.add(item9);
		
	    // Only title and detail are bound by key; the actived flag is not in the from-array and is
	    // applied in getView instead.
	    mAdapter = new SimpleAdapter(
	    		this, 
	    		mMyData, 
	    		R.layout.input_listitem,		// 设定资料来源 (资料集, 画面布局档)
	    		new String[] {"title", "detail"},
	    		new int[] {R.id.inputitemtitle, R.id.inputitemdetail}
	    		) { 
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        // super.getView may hand back a recycled row, so visibility is set in both
		        // branches to clear an indicator left over from another position.
		        View view = super.getView(position, convertView, parent);
		        ImageView imgView = (ImageView)view.findViewById(R.id.inputitemimage);
		        // The flag is looked up by position in mMyData, which matches the adapter's own
		        // rows one to one.
		        boolean actived = (boolean) ((HashMap)mMyData.get(position)).get("actived");
		        if (actived) {
			        imgView.setVisibility(View.VISIBLE);
		        }
		        else {
			        imgView.setVisibility(View.INVISIBLE);		        	
		        }
		        return view;
		    }
		};
		
		ListView mListView = (ListView)findViewById(R.id.list); 
	    
	    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent so that only addFooterView attaches it; it is added before
		// setAdapter, which older platform versions require for footers.
		View footerView = inflater.inflate(R.layout.footer_editschedule, null, false);
	    mListView.addFooterView(footerView);
	    
	    mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
		    @Override 
		    public void onItemClick(AdapterView< ? > parent, View v, int position, long id) { 
		    	// Kept for the dialog listeners; clicks on the footer get positions from 8 up and
		    	// match no branch.
		    	mPosition = position;
		    	// Rows 2 and 5 both edit a date and share this dialog; the title, the default and
		    	// the target field depend on the position.
		    	if (position == 2 || position == 5) {
		            AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(EditScheduleActivity.this,
							android.R.style.Theme_DeviceDefault));
		            
		            LayoutInflater factory = LayoutInflater.from(EditScheduleActivity.this);
		            LinearLayout LView = (LinearLayout)factory.inflate(R.layout.date_picker, null);

		            if (position == 2) {
		            	bDialog.setTitle(getString(R.string.title_startdate));
		            }
		            else {
		            	bDialog.setTitle(getString(R.string.title_endrepeat));
		            }
		            bDialog.setView(LView);

		            // The start-date default is now plus one minute, so just before midnight it
		            // already shows the next day; the end-date default is tomorrow.
		            Calendar c = Calendar.getInstance();
		            if (position == 2) {
		            	c.add(Calendar.MINUTE, 1);
		            }
		            else {
		            	c.add(Calendar.DAY_OF_YEAR, 1);
		            }
		            int mYear = c.get(Calendar.YEAR);
		            int mMonth = c.get(Calendar.MONTH);
		            int mDay = c.get(Calendar.DAY_OF_MONTH);
		            if (position == 2) {
		            	if (mTask.mStartDate != null) {
			                // The deprecated Date getters count the year from 1900 and the month
			                // from 0, which matches what DatePicker.init expects.
			                mYear = mTask.mStartDate.getYear() + 1900;
			                mMonth = mTask.mStartDate.getMonth();
			                mDay = mTask.mStartDate.getDate();
		            	}
		            }
		            else {
		            	if (mTask.mEndDate != null) {
			                mYear = mTask.mEndDate.getYear() + 1900;
			                mMonth = mTask.mEndDate.getMonth();
			                mDay = mTask.mEndDate.getDate();
		            	}
		            }		            
		            
		            mDatePicker = (DatePicker)LView.findViewById(R.id.datepicker01);
		            // Null listener: the picker value is only read when confirm is pressed.
		            mDatePicker.init(mYear, mMonth, mDay, null);
		            
		            bDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		                @Override  
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		               } 
		            });

		            bDialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
		                @Override  
		                public void onClick(DialogInterface dialog, int which) {   
		                	// These locals shadow the outer defaults and hold what the user
		                	// picked.
		                	int mYear = mDatePicker.getYear();
		                	int mMonth = mDatePicker.getMonth();
		                	int mDay = mDatePicker.getDayOfMonth();
		                	               	
		                	if (mPosition == 2) {
			                	// The picker month is 0-based, so 1 is added; month index 0 and
			                	// day 7 give a string ending in 0107 in year-month-day order for
			                	// dateFromString.
			                	String strDate = String.format("%04d%02d%02d", mYear, mMonth + 1, mDay);
			                	mTask.mStartDate = mTask.dateFromString(strDate);
		                	}
		                	else {
		                		String strDate = String.format("%04d%02d%02d", mYear, mMonth + 1, mDay);
		                		mTask.mEndDate = mTask.dateFromString(strDate);
		                	}
		                	// Redraws the details so the new date shows at once.
		                	refreshItems();
		                	
		                	dialog.dismiss(); 
		                } 
		            });
		            bDialog.show();
		            
		    	}
		    	else if (position == 3) {
		            // Only row 3 reaches this branch; the time defaults to one minute from now
		            // unless a start time is already set.
		            AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(EditScheduleActivity.this,
							android.R.style.Theme_DeviceDefault));
		            
		            LayoutInflater factory = LayoutInflater.from(EditScheduleActivity.this);
		            LinearLayout LView = (LinearLayout)factory.inflate(R.layout.time_picker, null);

		            if (position == 3) {
		            	bDialog.setTitle(getString(R.string.title_starttime));
		            }
		            else if (position == 4) {
		            	bDialog.setTitle(getString(R.string.title_endtime));
		            }
		            else if (position == 5) {
		            	bDialog.setTitle(getString(R.string.title_starttime2));
		            }
		            else if (position == 6) {
		            	bDialog.setTitle(getString(R.string.title_endtime2));
		            }
		            bDialog.setView(LView);
		            
		            Calendar c = Calendar.getInstance();
		            // The minute is added before the hour is read, so 10:59 becomes 11:00 and the
		            // hour rolls over correctly.
		            c.add(Calendar.MINUTE, 1);
		            int mHour = c.get(Calendar.HOUR_OF_DAY);
		            int mMinute = c.get(Calendar.MINUTE);
		            if (position == 3) {
			            if (mTask.mStartTime != null) {
			                mHour = mTask.mStartTime.getHours();
			                mMinute = mTask.mStartTime.getMinutes();
			            }
		            }
		            if (position == 4) {
			            if (mTask.mEndTime != null) {
			                mHour = mTask.mEndTime.getHours();
			                mMinute = mTask.mEndTime.getMinutes();
			            }
		            }
		            if (position == 5) {
			            if (mTask.mStartTime2 != null) {
			                mHour = mTask.mStartTime2.getHours();
			                mMinute = mTask.mStartTime2.getMinutes();
			            }
		            }
		            if (position == 6) {
			            if (mTask.mEndTime2 != null) {
			                mHour = mTask.mEndTime2.getHours();
			                mMinute = mTask.mEndTime2.getMinutes();
			            }
		            }		            

		            
		            mTimePicker = (TimePicker)LView.findViewById(R.id.timepicker01);
		            
		            // The hour is given on the 24-hour scale that HOUR_OF_DAY and Date.getHours
		            // both use.
		            mTimePicker.setCurrentHour(mHour);
		            mTimePicker.setCurrentMinute(mMinute);
		            
		            bDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		                @Override  
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		               } 
		            });

		            bDialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
		                @Override  
		                public void onClick(DialogInterface dialog, int which) {   
		                	int mHour = mTimePicker.getCurrentHour();
		                	int mMinute = mTimePicker.getCurrentMinute();
		                	
		                	if (mPosition == 3) {
			                	// Seconds are fixed at zero: 9:05 gives "090500" for
			                	// timeToString's counterpart timeFromString.
			                	String strTime = String.format("%02d%02d%02d", mHour, mMinute, 0);
			                	mTask.mStartTime = mTask.timeFromString(strTime);
		                	}
		                	else if (mPosition == 4) {
			                	String strTime = String.format("%02d%02d%02d", mHour, mMinute, 0);
			                	mTask.mEndTime = mTask.timeFromString(strTime);
		                	}
		                	else if (mPosition == 5) {
			                	String strTime = String.format("%02d%02d%02d", mHour, mMinute, 0);
			                	mTask.mStartTime2 = mTask.timeFromString(strTime);
		                	}
		                	else if (mPosition == 6) {
			                	String strTime = String.format("%02d%02d%02d", mHour, mMinute, 0);
			                	mTask.mEndTime2 = mTask.timeFromString(strTime);
		                	}	                	
		                	
		                	refreshItems();
		                	dialog.dismiss(); 
		                } 
		            });
		            bDialog.show();
		    	}
		    	else if (position == 4) {
		            // Repeat choices; the list index maps straight to a frequency constant, so the
		            // order of these five rows must match the branches in the click listener.
		            AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(EditScheduleActivity.this,
							android.R.style.Theme_DeviceDefault));

		            ListView listView = new ListView(EditScheduleActivity.this);
		            
		            List<Map<String, Object>> myData = new ArrayList<>();
		            
		            Map<String, Object> item = new HashMap<>();
		            item.put("title", getString(R.string.frequency_none));
		            item.put("checked", false);
		            myData.add(item);

		            Map<String, Object> item1 = new HashMap<>();
		            item1.put("title", getString(R.string.frequency_daily));
		            item1.put("checked", false);
		            myData.add(item1);

		            Map<String, Object> item2 = new HashMap<>();
		            item2.put("title", getString(R.string.frequency_weekly));
		            item2.put("checked", false);
		            myData.add(item2);

		            Map<String, Object> item3 = new HashMap<>();
		            item3.put("title", getString(R.string.frequency_monthly));
		            item3.put("checked", false);
		            myData.add(item3);

		            Map<String, Object> item4 = new HashMap<>();
		            item4.put("title", getString(R.string.frequency_yearly));
		            item4.put("checked", false);
		            myData.add(item4);
		            
		            // SimpleAdapter applies the Boolean checked value to the checkbox; every row
		            // starts false, so none shows as selected.
		            SimpleAdapter adapter = new SimpleAdapter(EditScheduleActivity.this, 
		                    myData, 
		                    R.layout.weekdayitem, 
		                    new String[] { "title", "checked" }, 
		                    new int[] { R.id.propertytitle, R.id.propertycheckbox });
		            listView.setAdapter(adapter);
		            
		            bDialog.setView(listView);
		            bDialog.setTitle(getString(R.string.title_repeat));
		            
		            // Created before the item listener so the listener can dismiss it; tapping a
		            // row takes the place of a confirm button.
		            final Dialog aDialog = bDialog.create();
		            
		            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
		                @Override 
		                public void onItemClick(AdapterView< ? > parent, View v, int position, long id) { 
		                	if (position == 0) {
		                		mTask.mFrequency = ScheduleObject.RecurrenceFrequencyNone;
		                	}
		                	else if (position == 1) {
		                		mTask.mFrequency = ScheduleObject.RecurrenceFrequencyDaily;
		                	}
		                	else if (position == 2) {
		                		mTask.mFrequency = ScheduleObject.RecurrenceFrequencyWeekly;
		                	}
		                	else if (position == 3) {
		                		mTask.mFrequency = ScheduleObject.RecurrenceFrequencyMonthly;
		                	}
		                	else if (position == 4) {
		                		mTask.mFrequency = ScheduleObject.RecurrenceFrequencyYearly;
		                	}
		                	refreshItems();
		                	aDialog.dismiss();
		            	}
		            });
		            aDialog.show();
		    	}
		    	else if (position == 6) {
		            // Reply choice: index 0 is No and index 1 is Yes.
		            AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(EditScheduleActivity.this,
							android.R.style.Theme_DeviceDefault));
		            ListView listView = new ListView(EditScheduleActivity.this);
		            
		            List<Map<String, Object>> myData = new ArrayList<>();
		            
		            Map<String, Object> item = new HashMap<>();
		            item.put("title", getString(R.string.no));
		            item.put("checked", false);
		            myData.add(item);

		            Map<String, Object> item1 = new HashMap<>();
		            item1.put("title", getString(R.string.yes));
		            item1.put("checked", false);
		            myData.add(item1);
		            
		            SimpleAdapter adapter = new SimpleAdapter(EditScheduleActivity.this, 
		                    myData, 
		                    R.layout.weekdayitem, 
		                    new String[] { "title", "checked" }, 
		                    new int[] { R.id.propertytitle, R.id.propertycheckbox });
		            listView.setAdapter(adapter);
		            
		            bDialog.setView(listView);
		            bDialog.setTitle(getString(R.string.title_getreplies));
		            
		            final Dialog aDialog = bDialog.create();
		            
		            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
		                @Override 
		                public void onItemClick(AdapterView< ? > parent, View v, int position, long id) { 
		                	if (position == 0) {
		                		mTask.mGetReplies = false;
		                	}
		                	else if (position == 1) {
		                		mTask.mGetReplies = true;
		                		// Turning replies on sets a default wait of 120 minutes when none
		                		// was chosen, so the wait row never reads zero; an existing wait
		                		// is kept.
		                		if (mTask.mMinutesWaitForReply == 0) {
		                			mTask.mMinutesWaitForReply = 60 * 2;
		                		}
		                	}
		                	refreshItems();
		                	aDialog.dismiss();
		            	}
		            });
		            aDialog.show();
		    	}
		    	else if (position == 7) {
		            AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(EditScheduleActivity.this,
							android.R.style.Theme_DeviceDefault));
		            // Wait choices in list order are 30, 60, 120, 240, 360, 720 and 1440 minutes.
		            ListView listView = new ListView(EditScheduleActivity.this);
		            
		            List<Map<String, Object>> myData = new ArrayList<>();
		            
		            // n_hours and n_minutes are format strings that take the number shown in each
		            // row.
		            String str1 = getString(R.string.n_hours);
		            String str2 = getString(R.string.n_minutes);
		            
		            Map<String, Object> item = new HashMap<>();
		            item.put("title", String.format(str2, 30));
		            item.put("checked", false);
		            myData.add(item);

		            Map<String, Object> item1 = new HashMap<>();
		            item1.put("title", String.format(str1, 1));
		            item1.put("checked", false);
		            myData.add(item1);

		            Map<String, Object> item2 = new HashMap<>();
		            item2.put("title", String.format(str1, 2));
		            item2.put("checked", false);
		            myData.add(item2);

		            Map<String, Object> item3 = new HashMap<>();
		            item3.put("title", String.format(str1, 4));
		            item3.put("checked", false);
		            myData.add(item3);

		            Map<String, Object> item4 = new HashMap<>();
		            item4.put("title", String.format(str1, 6));
		            item4.put("checked", false);
		            myData.add(item4);

		            Map<String, Object> item5 = new HashMap<>();
		            item5.put("title", String.format(str1, 12));
		            item5.put("checked", false);
		            myData.add(item5);

		            Map<String, Object> item6 = new HashMap<>();
		            item6.put("title", String.format(str1, 24));
		            item6.put("checked", false);
		            myData.add(item6);
		            
		            SimpleAdapter adapter = new SimpleAdapter(EditScheduleActivity.this, 
		                    myData, 
		                    R.layout.weekdayitem, 
		                    new String[] { "title", "checked" }, 
		                    new int[] { R.id.propertytitle, R.id.propertycheckbox });
		            listView.setAdapter(adapter);
		            
		            bDialog.setView(listView);
		            bDialog.setTitle(getString(R.string.title_waitingforreply));
		            
		            final Dialog aDialog = bDialog.create();
		            
		            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
		                @Override 
		                public void onItemClick(AdapterView< ? > parent, View v, int position, long id) { 
		                	// Each index stores the matching row's wait as minutes, e.g. index 3
		                	// gives 240.
		                	if (position == 0) {
		                		mTask.mMinutesWaitForReply = 30;
		                	}
		                	else if (position == 1) {
		                		mTask.mMinutesWaitForReply = 60;
		                	}
		                	else if (position == 2) {
		                		mTask.mMinutesWaitForReply = 60 * 2;
		                	}
		                	else if (position == 3) {
		                		mTask.mMinutesWaitForReply = 60 * 4;
		                	}
		                	else if (position == 4) {
		                		mTask.mMinutesWaitForReply = 60 * 6;
		                	}
		                	else if (position == 5) {
		                		mTask.mMinutesWaitForReply = 60 * 12;
		                	}
		                	else if (position == 6) {
		                		mTask.mMinutesWaitForReply = 60 * 24;
		                	}
		                	else if (position == 7) {
		                		mTask.mMinutesWaitForReply = 60 * 24 * 2;
		                	}

		                	refreshItems();
		                	aDialog.dismiss();
		            	}
		            });
		            aDialog.show();
		    	}
		    } 
		});
		
		// Leaves without saving; nothing has been written to the database up to this point.
		Button cancelButton = (Button)findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new Button.OnClickListener(){  
            @Override  
            public void onClick(View v) {                
            	EditScheduleActivity.this.finish();
            }  
        });

		Button commitButton = (Button)findViewById(R.id.commit);
		commitButton.setOnClickListener(new Button.OnClickListener(){  
            @Override
            public void onClick(View v) {
            	// Checks compare the timeToString results as strings; each order check runs only
            	// when the end string is non-empty.
            	String strStartTime = mTask.timeToString(mTask.mStartTime);
            	String strEndTime = mTask.timeToString(mTask.mEndTime);
            	if (strEndTime != null && strEndTime.length() > 0) {
            		// A start that sorts after its end shows a toast and stops the commit before
            		// anything is saved.
            		if (strStartTime.compareTo(strEndTime) > 0) {
            			Toast.makeText(getBaseContext(), getString(R.string.error_starttime_large_endtime), Toast.LENGTH_LONG).show();
            			return;
            		}
            	}

            	// The same variables are reused for the second window's start and end.
            	strStartTime = mTask.timeToString(mTask.mStartTime2);
            	strEndTime = mTask.timeToString(mTask.mEndTime2);
            	if (strEndTime != null && strEndTime.length() > 0) {
            		if (strStartTime.compareTo(strEndTime) > 0) {
            			Toast.makeText(getBaseContext(), getString(R.string.error_starttime2_large_endtime2), Toast.LENGTH_LONG).show();
            			return;
            		}
            	}
            	
            	// strStartTime still holds the second window's start; commit is refused when that
            	// start is set and the first end is missing, empty or sorts after it.
            	strEndTime = mTask.timeToString(mTask.mEndTime);
            	if (strStartTime != null && strStartTime.length() > 0 && (strEndTime == null || strEndTime.length() == 0 || strEndTime.compareTo(strStartTime) > 0)) {
        			Toast.makeText(getBaseContext(), getString(R.string.error_starttime2_large_endtime), Toast.LENGTH_LONG).show();
        			return;           		
            	}
            	
            	final ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared(EditScheduleActivity.this);
            	// createTask returns the new row id; a negative id means the insert failed and
            	// nothing further happens.
            	mTask.mTaskId = db.createTask(mTask);
            	Log.d("ExcelSMS", "created taskId=" + mTask.mTaskId);
            	if (mTask.mTaskId < 0) {
        			Toast.makeText(getBaseContext(), getString(R.string.error_save_task), Toast.LENGTH_LONG).show();
        			return;           		
            	}
            	
            	// Computed only after saving, so when no start can be found the new row is deleted
            	// again and no unscheduled task is left behind.
            	final Date nextStartDateTime = mTask.getNextStartDateTime();
            	if (nextStartDateTime == null) {
            		db.deleteTask(mTask);
        			Toast.makeText(getBaseContext(), getString(R.string.error_schedule_cannot_start), Toast.LENGTH_LONG).show();
        			return;           		
            	}
            	
                // Runs only if the user confirms; it sets the alarm and closes the screen.
                DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// start schedule
                    	AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
                    	Intent intent = new Intent(EditScheduleActivity.this, SendSMSService.class); 
                    	intent.putExtra("taskid", mTask.mTaskId);
                    	// The request code is the task id, so each task gets its own PendingIntent
                    	// instead of replacing another task's alarm.
                    	PendingIntent sender = PendingIntent.getService(EditScheduleActivity.this, (int)mTask.mTaskId, intent, 0);
                    	
                    	Calendar c1 = Calendar.getInstance();
    					
                    	Calendar c2 = Calendar.getInstance();
    		            // Calendar.set with hour and minute leaves the seconds and milliseconds
    		            // from getInstance, so the target keeps the current second.
    		            c2.set(nextStartDateTime.getYear() + 1900, nextStartDateTime.getMonth(), nextStartDateTime.getDate(), nextStartDateTime.getHours(), nextStartDateTime.getMinutes());
    					// The delay is in milliseconds despite the name; now 10:00:30 with start
    					// 10:05 gives 300000, and a start in the past or under a second away is
    					// raised to 1000.
    					long sec = c2.getTimeInMillis() - c1.getTimeInMillis();
    					if (sec < 1000) {
    						sec = 1000;
    					}
    		            Log.d("ExcelSMS", "start schedule " + mTask.mTaskId + " at " + c2.getTime());
    					// The alarm time is now plus the clamped delay rather than c2 itself, so
    					// the clamp takes effect.
    					c1.setTimeInMillis(c1.getTimeInMillis() + sec);
    					
                    	// RTC_WAKEUP fires at that wall-clock time even if the device is asleep
                    	// and starts SendSMSService with the task id.
                    	alarmManager.set(AlarmManager.RTC_WAKEUP, c1.getTimeInMillis(), sender);
                    	EditScheduleActivity.this.finish();
                    }
                };
                
                // Declining deletes the task just saved and leaves the screen open so the user can
                // change settings and commit again.
                DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// remove this task
                    	db.deleteTask(mTask);
                    }
                };
                
            	AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(EditScheduleActivity.this,
						android.R.style.Theme_DeviceDefault));
            	bDialog.setPositiveButton(getString(R.string.confirm), okButtonListener);
            	bDialog.setNegativeButton(getString(R.string.cancel), cancelButtonListener);
            	
            	bDialog.setTitle(getString(R.string.title_schedule_message));
            	// The proposed first run is shown in the locale's date and time format.
            	bDialog.setMessage(String.format(getString(R.string.do_you_want_to_schedule), nextStartDateTime.toLocaleString()));
            	
            	Dialog aDialog = bDialog.create();
            	// Back and outside touches are both disabled, so one of the two buttons always
            	// decides whether the saved task is kept.
            	aDialog.setCancelable(false);
            	aDialog.setCanceledOnTouchOutside(false);
            	aDialog.show();
            }  
        });
		
		// default start time
		mTask.mStartDate = new Date();
		// Both start fields default to now before the first refreshItems; the dialogs set up above
		// read them only when opened later.
		mTask.mStartTime = new Date();
		
		refreshItems();
	}
	
	/**
	 * Rewrites the detail text of rows 2 to 7 from mTask, then tells the adapter to redraw; rows 0
	 * and 1 keep the text set in onCreate.
	 */
	private void refreshItems() {
		HashMap<String, Object> hm;
		String strDetail;
		
		// The cast holds because every row was built as a HashMap.
		hm = (HashMap<String, Object>) mMyData.get(2);
		if (mTask.mStartDate != null) {
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			strDetail = df.format(mTask.mStartDate);
		}
		else {
			strDetail = "";
		}
		hm.put("detail", strDetail);

		hm = (HashMap<String, Object>) mMyData.get(3);
		if (mTask.mStartTime != null) {
			// 12-hour clock with an AM/PM marker in the default locale, so 14:05 shows as 02:05 PM
			// in English.
			SimpleDateFormat stf = new SimpleDateFormat("hh:mm a");
			strDetail = stf.format(mTask.mStartTime);
		}
		else {
			strDetail = "";
		}
		hm.put("detail", strDetail);

		hm = (HashMap<String, Object>) mMyData.get(4);
		Log.d("ExcelSMS", "frequency=" + mTask.getLocalizedFrequency(this));
		// The repeat row shows the task's localized frequency text, including when no repetition
		// is set.
		hm.put("detail", mTask.getLocalizedFrequency(this));
		
		hm = (HashMap<String, Object>) mMyData.get(5);
		if (mTask.mEndDate != null) {
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			strDetail = df.format(mTask.mEndDate);
		}
		else {
			strDetail = "";
		}
		hm.put("detail", strDetail);

		hm = (HashMap<String, Object>) mMyData.get(6);
		// Rows 6 and 7 take their text from the task, so a default wait set by the reply dialog
		// shows at once.
		hm.put("detail", mTask.getLocalizedGetReplies(this));
		
		hm = (HashMap<String, Object>) mMyData.get(7);
		hm.put("detail", mTask.getLocalizedWaitForReply(this));

		// The row maps were changed in place, so this call is what makes the ListView show the new
		// details.
		mAdapter.notifyDataSetChanged();
	}
}
