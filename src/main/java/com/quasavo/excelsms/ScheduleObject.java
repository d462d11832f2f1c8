/*
 * Holds one scheduled SMS task: its settings, recurrence rule, weekday exclusions and send and
 * reply counters, plus the conversions around them. The getLocalized methods turn the fields into
 * display text through Android string resources and locale date formats. The ToString and
 * FromString pairs turn dates, times and the weekday flags into compact digit strings and back,
 * leaving a field or result null when parsing fails. getRecurrenceStartDateTime steps from the
 * start date and time by whole periods to find the first occurrence that is not before now and not
 * after the end date, and getGroupMessagesDataFilePath places a per-task data file beside the
 * source file.
 */
package com.quasavo.excelsms;

import android.content.Context;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ScheduleObject
{
	/**
	 * Task id; getGroupMessagesDataFilePath also uses it to name the data file.
	 */
	long mTaskId;
	Date mModified;
	/**
	 * Besides the values noted in the constructor, getLocalizedStatus also handles -1, 4 and 9.
	 */
	int mStatus;
    String mTaskName;
    String mSMSSourceFilePath;
    String mSMSResultFilePath;
    String mSMSReplyFilePath;
    Date mStartDate;
    /**
     * Only the hour and minute of mStartTime are used when start moments are built; the day comes
     * from mStartDate.
     */
    Date mStartTime;
    /**
     * Second sending window; getLocalizedStartTime shows it only after a first window that has
     * mEndTime set.
     */
    Date mStartTime2;
    Date mEndTime;
    Date mEndTime2;
    int mSendSpeed;
    /**
     * Minutes to wait for replies, shown as minutes or hours text by getLocalizedWaitForReply.
     */
    int mMinutesWaitForReply;
    Date mReplyStart;

    public static final int RecurrenceFrequencyNone = 0;
    public static final int RecurrenceFrequencyDaily = 1;
    public static final int RecurrenceFrequencyWeekly = 2;
    public static final int RecurrenceFrequencyMonthly = 3;
    public static final int RecurrenceFrequencyYearly = 4;
    /**
     * One of the RecurrenceFrequency constants; getRecurrenceStartDateTime treats any value other
     * than 0 to 3 as yearly.
     */
    int mFrequency;
    int mInterval;
    /**
     * Last day an occurrence may fall on; when it is null no recurrence is produced.
     */
    Date mEndDate;
    Boolean[] mWeekDayExcluded = new Boolean[7]; // 0-6: Mon-Sun
    
    int mTotalMessages;
    int mSentSucceed;
    int mSentFail;
    Boolean mGetReplies;
    int mTotalReplies;
    String mErrorMessage;

    public ScheduleObject()
    {
    	mWeekDayExcluded[0] = false;
    	mWeekDayExcluded[1] = false;
    	mWeekDayExcluded[2] = false;
    	mWeekDayExcluded[3] = false;
    	mWeekDayExcluded[4] = false;
    	mWeekDayExcluded[5] = false;
    	mWeekDayExcluded[6] = false;
    	
    	mStatus = 0; // 0 -- Just Created. 1 -- Sending. 2 -- Sent.
    	mSentSucceed = 0;
    	mSentFail = 0;
    	mGetReplies = false;
    	mTotalReplies = 0;
    	
    	mSendSpeed = 0;
    }
    
    public String getLocalizedStatus(Context ctx)
    {
    	// Maps the status code to text: 0 ready, -1 failed, 1 sending, 2 waiting for replies or
    	// sent depending on mGetReplies, 4 replied, 9 paused; any other code yields an empty
    	// string.
    	return mStatus == 0 ? ctx.getString(R.string.schedule_status_ready) :
    		mStatus == -1 ? ctx.getString(R.string.schedule_status_fail) :
    			mStatus == 1 ? ctx.getString(R.string.schedule_status_sending) :
    				mStatus == 2 ? (mGetReplies ? ctx.getString(R.string.schedule_status_waitreply) : ctx.getString(R.string.schedule_status_sent)) :
    					mStatus == 4 ? ctx.getString(R.string.schedule_status_replied):
    						mStatus == 9 ? ctx.getString(R.string.schedule_status_pause) : "";
    }
    
    public String getLocalizedProgress(Context ctx)
    {
    	// Before anything is sent it shows the recipient count; after that it shows
    	// processed/total, e.g. 10 of 12 handled gives 10/12, and in the replied state the reply
    	// count comes first, e.g. 3/10/12.
    	return (mSentSucceed + mSentFail) == 0 ? String.format(ctx.getString(R.string.n_recipients), mTotalMessages) :
            (
         mStatus == 4 /*replied*/ ? 
         String.format("%d/%d/%d", mTotalReplies,
        		 mSentSucceed + mSentFail, mTotalMessages) :
             		String.format("%d/%d", mSentSucceed + mSentFail, mTotalMessages));
    			
    }
    
    
    public String getLocalizedExcludeWeekDay(Context ctx)
    {
    	if (mWeekDayExcluded != null)
    	{
	    	Boolean allExcluded = true;
	    	String[] wds = 
	    		{ ctx.getString(R.string.mon), ctx.getString(R.string.tue),
	    		 ctx.getString(R.string.wed), ctx.getString(R.string.thu), 
	    		 ctx.getString(R.string.fri), ctx.getString(R.string.sat),
	    		 ctx.getString(R.string.sun)};
	    	String s = "";
	    	// Lists the excluded days in Monday-to-Sunday order, each preceded by a space, so
	    	// Saturday and Sunday excluded gives a string with a leading space followed by the two
	    	// localized day names.
	    	for (int i = 0; i < 7; ++i)
	    	{
	    		if (mWeekDayExcluded[i])
	    			s += " " + wds[i];
	    		else
	    			allExcluded = false;
	    	}
	    	
	    	// All seven excluded is shown as the everyday text; none excluded is shown as the none
	    	// text.
	    	if (allExcluded)
	    		s = ctx.getString(R.string.everyday);
	    	else if (s.length() == 0)
	    		s = ctx.getString(R.string.none);		    	
	    	
	    	return s;
    	}
    	else
    	{
    		return "";
    	}
    }
    
    public String getLocalizedStartDate(Context ctx)
    {
    	String s = "";
    	
       	if (mStartDate == null)
       		return "";
    	
    	DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
    	s = df.format(mStartDate);
    	
    	return s;
    }
    
    public String getLocalizedStartReplyDate(Context ctx)
    {
    	String s = "";
    	
       	if (mReplyStart == null)
       		return "";
    	
    	DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
    	s = df.format(mReplyStart);
    	
    	return s;
    }
    
    public String getLocalizedStartReplyTime(Context ctx)
    {
    	String s = "";
    	
       	if (mReplyStart == null)
       		return "";
    	
       	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
       	s = sdf.format(mReplyStart);
    	
    	return s;
    }
    
    public String getLocalizedEndDate(Context ctx)
    {
    	String s = "";
    	
       	if (mEndDate == null)
       		return "";
    	
    	DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
    	s = df.format(mEndDate);
    	
    	return s;
    }
    
    public String getLocalizedStartTime(Context ctx)
    {
    	String s = "";
    	
    	if (mStartTime == null)
    		return s;
    	
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    	s = sdf.format(mStartTime);
    	// The ranges join as "09:00 - 12:00; 14:00 - 18:00"; without mEndTime only the first start
    	// time is returned.
    	if (mEndTime != null)
    	{
    		sdf = new SimpleDateFormat("HH:mm");
    		s += " - " + sdf.format(mEndTime);
    		if(mStartTime2 != null)
    		{
        		sdf = new SimpleDateFormat("HH:mm");
        		s += "; " + sdf.format(mStartTime2);    			
        		if (mEndTime2 != null)
    			{
            		sdf = new SimpleDateFormat("HH:mm");
            		s += " - " + sdf.format(mEndTime2);        			
    			}
    		}
    	}

    	return s;
    }
    
    public String modifiedToString()
    {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    	// A missing modified stamp is set to now here, so later calls return the same stamp.
    	if (mModified == null)
    		mModified = new Date();
    	return sdf.format(mModified);
    }
    
    public void modifiedFromString(String d)
    {
    	// Null or unparseable input leaves mModified null instead of throwing.
    	if (d == null)
    		mModified = null;
    	else
    	{
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	    	try
	    	{
	    		mModified = sdf.parse(d);
	    	}
	    	catch(Exception ex)
	    	{
	    		mModified = null;
	    	}
    	}
    }
    
    public String replyStartToString()
    {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    	// Unlike dateToString and timeToString, a missing value gives null, not an empty string.
    	if (mReplyStart == null)
    		return null;
    	else
    		return sdf.format(mReplyStart);
    }
    
    public void replyStartFromString(String d)
    {
    	if (d == null)
    		mReplyStart = null;
    	else
    	{
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	    	try
	    	{
	    		mReplyStart = sdf.parse(d);
	    	}
	    	catch(Exception ex)
	    	{
	    		mReplyStart = null;
	    	}
    	}
    }
    
    public String dateToString(Date aDate)
    {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    	// The yyyyMMdd form sorts like the dates it encodes, which lets getRecurrenceStartDateTime
    	// compare days as strings; null gives an empty string.
    	if (aDate == null)
    		return "";
    	else
    		return sdf.format(aDate);
    }
    
    public Date dateFromString(String s)
    {
    	if (s == null)
    		return null;
    	
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    	try
    	{
    		return sdf.parse(s);
    	}
    	catch (Exception ex)
    	{
    		return null;
    	}
    }
    
    public String timeToString(Date aDate)
    {
    	// Only the time of day is kept, so a value parsed back carries hours, minutes and seconds
    	// but no meaningful day.
    	SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
    	if (aDate == null)
    		return "";
    	else
    		return sdf.format(aDate);
    }
    
    public Date timeFromString(String s)
    {
    	if (s == null)
    		return null;
    	
    	SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
    	try
    	{
    		return sdf.parse(s);
    	}
    	catch (Exception ex)
    	{
    		return null;
    	}
    }
    
    public String weekDayExcludedToString()
    {
    	String s = "";
    	// One digit per day, Monday first, with 1 for excluded and 0 for included, e.g. Saturday
    	// and Sunday excluded gives 0000011.
    	for (int i = 0; i < mWeekDayExcluded.length; ++i)
    	{
    		if (mWeekDayExcluded[i])
    			s += "1";
    		else
    			s += "0";
    	}
    	return s;
    }
    
    public void weekDayExcludedFromString(String s)
    {
    	// s must not be null. Every flag is reset first and only a literal 1 sets it; days past
    	// the end of a short string stay included, so "01" excludes only Tuesday.
    	for (int i = 0; i < mWeekDayExcluded.length; ++i)
    	{
    		mWeekDayExcluded[i] = false;
    		if (s.length() > i)
    		{
    			String c = s.substring(i, i + 1);
    			if (c.compareTo("1") == 0)
    			{
    				mWeekDayExcluded[i] = true;
    			}
    		}
    	}
    }
    
    public Date getNextStartDateTime()
    {
    	Date sdate = mStartDate;
    	Date stime = mStartTime;
    	
    	// Joins the calendar day of mStartDate with the hour and minute of mStartTime in the
    	// default time zone; both fields must be set.
    	Calendar c = Calendar.getInstance();
    	c.set(sdate.getYear() + 1900, sdate.getMonth(), 
    		sdate.getDate(), stime.getHours(), stime.getMinutes());
    	return c.getTime();
    }
    
    public Date getRecurrenceStartDateTime()
    {
    	// The search starts one period after the start date, so the start itself is never
    	// returned.
    	return getRecurrenceStartDateTime(1);
    }

    public Date getRecurrenceStartDateTime(int afterPeroid)
    {
    	Date sdate = mStartDate;
    	Date stime = mStartTime;
    	Boolean justReturnMe = true;
    	Date safeTime = new Date();
    	
    	// The base moment is built before the checks below, so mStartDate and mStartTime must be
    	// set even when no recurrence applies.
    	Calendar c = Calendar.getInstance();
    	c.set(sdate.getYear() + 1900, sdate.getMonth(), 
    		sdate.getDate(), stime.getHours(), stime.getMinutes());
    	
    	if (mFrequency == RecurrenceFrequencyNone)
    		return null;
    	else if (mEndDate == null)
    		return null;
    	else
    	{
        	if (mFrequency == RecurrenceFrequencyDaily)
        	{
        		// increase 1*afterPeroid days
        		c.add(Calendar.DATE, 1 * afterPeroid);
        	}
        	else if (mFrequency == RecurrenceFrequencyWeekly)
        	{
        		// increase 7*afterPeroid days
        		c.add(Calendar.DATE, 7 * afterPeroid);
        	}
        	else if (mFrequency == RecurrenceFrequencyMonthly)
        	{
        		// increase 1*afterPeroid months
        		int day = c.get(Calendar.DAY_OF_MONTH);
        		int month = c.get(Calendar.MONTH);
        		int year = c.get(Calendar.YEAR);
        		
        		// Steps one month at a time, wrapping December to January of the next year. The
        		// day is kept as is, and the lenient Calendar carries a day past a month's end
        		// forward, e.g. a start on 31 January with one period gives 3 March in a non-leap
        		// year.
        		for (int i = 0; i < afterPeroid; ++i)
        		{
        			if (month + 1 > 11)
        			{
        				month = 0;
        				year++;
        			}
        			else
        			{
        				++month;
        			}
        		}
        		c.set(year, month, day, stime.getHours(), stime.getMinutes());
        	}
        	else
        	{
        		// increase 1*afterPeroid years
        		int day = c.get(Calendar.DAY_OF_MONTH);
        		int month = c.get(Calendar.MONTH);
        		int year = c.get(Calendar.YEAR);
        		
        		// Any frequency not matched above, Yearly included, advances whole years; a start
        		// on 29 February lands on 1 March in a non-leap year through the same lenient set.
        		year += afterPeroid;
        		
        		c.set(year, month, day, stime.getHours(), stime.getMinutes());
        	}

        	// mEndDate is compared by its day, so an occurrence at any time on the end date still
        	// runs.
        	if (dateToString(c.getTime()).compareTo(dateToString(mEndDate)) > 0)
        		return null;  // return not found.
        	else
        	{
        		// Past occurrences are skipped by recursing with one more period until one is at
        		// or after now or the end date is passed. For example, a daily task from 1 March
        		// 09:00 checked on 3 March 10:00 tries 2 March and 3 March, then returns 4 March
        		// 09:00 if the end date allows it. Each skipped period adds a call level.
        		if (c.getTime().compareTo(safeTime) < 0) // too early
        		{
        			// go and find the next one.
        			return getRecurrenceStartDateTime(afterPeroid+1);
        		}
        		else
        			return c.getTime();  
        		
        	}
    	}   	
    }
    
    public String getLocalizedFrequency(Context ctx)
    {
    	if (mFrequency == RecurrenceFrequencyDaily)
    		return ctx.getString(R.string.frequency_daily);
    	else if (mFrequency == RecurrenceFrequencyWeekly)
    		return ctx.getString(R.string.frequency_weekly);    		
    	else if (mFrequency == RecurrenceFrequencyMonthly)
    		return ctx.getString(R.string.frequency_monthly);    	
    	else if (mFrequency == RecurrenceFrequencyYearly)
    		return ctx.getString(R.string.frequency_yearly);    	    	
    	else
    		return ctx.getString(R.string.frequency_none);
    }
    
    public String getLocalizedGetReplies(Context ctx)
    {
    	return mGetReplies ? ctx.getString(R.string.yes) : ctx.getString(R.string.no);    	
    }
    
    public String getLocalizedWaitForReply(Context ctx)
    {
    	if (!mGetReplies)
    		return "";
    	
    	String nhours = ctx.getString(R.string.n_hours);
    	String nminutes = ctx.getString(R.string.n_minutes);
    	String nmhours = ctx.getString(R.string.n_m_hours);
       	
    	// Under an hour it shows minutes. Whole hours show an integer, e.g. 120 gives 2; anything
    	// else shows fractional hours, e.g. 90 gives 1.5.
    	return 
    	mMinutesWaitForReply < 60 ? 
    			String.format(nminutes, mMinutesWaitForReply) : 
    				mMinutesWaitForReply % 60 == 0 ? 
    						String.format(nhours, mMinutesWaitForReply / 60) :
    							String.format(nmhours, (float) mMinutesWaitForReply / 60.0);
    			
    }
    
    /**
     * mSMSSourceFilePath must be set. For example, task 42 with source /sdcard/x/list.xls gives
     * /sdcard/x/42.dat, or 42(lite).dat when MainActivity.isLite is on.
     */
    public String getGroupMessagesDataFilePath()
    {
    	File sourceFile = new File(mSMSSourceFilePath);
    	String parent = sourceFile.getParent();
    	File dataFile;
    	
    	if(MainActivity.isLite)
    	{
    		dataFile = new File(parent, mTaskId + "(lite).dat");
    		
    	}
    	else
    	{
    		dataFile = new File(parent, mTaskId + ".dat");
    	}
    	return dataFile.getAbsolutePath();
    }

}
