/*
 * Stores the state of SMS sending tasks in a private SQLite database. It holds task settings and
 * progress, per-row send results and replies, a log of sent-message counts that can be summed over
 * a time window, per-task heartbeat rows used to find tasks that stopped beating, copies of
 * messages for reply matching, and message templates organised into named groups. Callers usually
 * get one shared instance through Shared, which opens the database and creates or extends the
 * schema once; close releases it so the next Shared call reopens. Every method works on the single
 * db connection and builds ScheduleObject, SMSSendResultObject, SMSObject and template objects
 * from cursor columns by position. Tasks link to their results, messages and heartbeats by taskid,
 * and templates link to groups through a member table keyed by both ids. Most read methods swallow
 * SQLException and return an empty list, null or a sentinel instead of throwing.
 */
package com.quasavo.excelsms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ExcelSMSDBHelper {
	public static final int APPID_MAIN = 0;

    /**
     * Opened through Context.openOrCreateDatabase with MODE_PRIVATE, so the file lives in the
     * app's private database directory and is created on first use.
     */
    private static final String DATABASE_NAME = "ExcelSMSDB";
    
    /**
     * Table names are spliced directly into the SQL strings below and into query calls, so
     * renaming one makes the code create and use a new empty table while the old one stays on
     * disk.
     */
    private static final String TASK_TABLE = "Task";
    private static final String SMS_TIMESTAMP_TABLE = "sms_timestamp";
    private static final String SMS_SENDRESULT_TABLE = "sms_sendresult";
    private static final String SMS_HEART_BEAT_TABLE = "sms_task_heartbeat";
    private static final String SMS_ALL_TABLE = "sms_all";
    private static final String SMS_TEMPLATE_GROUP_TABLE = "sms_template_group";
    private static final String SMS_TEMPLATE_GROUP_MEMBER_TABLE = "sms_template_group_member";
    private static final String SMS_TEMPLATE_MESSAGE_TABLE = "sms_template_message";
    
    private static final int DATABASE_VERSION = 1;
    /**
     * Dates, times and the modified stamp are stored as short strings produced by ScheduleObject's
     * ToString helpers and parsed back by its FromString helpers, so both sides must agree on the
     * format; the columns read after weekdayexcluded come from the ALTER statements rather than
     * from this statement.
     */
    private static final String CREATE_TASK_TABLE = "create table if not exists "
    	+ TASK_TABLE
    	+ "("
    	+ "_id integer primary key autoincrement, "
    	+ "taskname varchar(255) not null,"
    	+ "sourcefilepath varchar(255),"
    	+ "resultfilepath varchar(255),"
    	+ "totalmessages integer,"
    	+ "sentsucceed integer,"
    	+ "sentfail integer,"
    	+ "status integer,"
    	+ "modified varchar(14),"
    	+ "errormessage text,"
    	+ "startdate varchar(8),"
    	+ "starttime varchar(6),"
    	+ "endtime varchar(6),"
    	+ "starttime2 varchar(6),"
    	+ "endtime2 varchar(6),"
    	+ "weekdayexcluded varchar(7)"
    	+ ");";
    
    /**
     * Each row records how many messages one app id sent at one moment, with sendtime in whole
     * seconds since the epoch; counts over a window come from summing rows rather than from a
     * running total.
     */
    private static final String CREATE_SMS_TIMESTAMP_TABLE = "create table if not exists "
    	+ SMS_TIMESTAMP_TABLE
    	+ "("
    	+ "_id integer primary key autoincrement, "
    	+ "appid integer,"
    	+ "sendtime integer,"
    	+ "messages integer"
    	+ ");";
    
    /**
     * Holds copies of messages per task; the composite key on (taskid, smsid) lets the same
     * message id appear once under each task, and a second insert of the same pair fails.
     */
    private static final String CREATE_SMS_ALL_TABLE = "create table if not exists "
    	+ SMS_ALL_TABLE
    	+ "("
    	+ "taskid integer not null, "
    	+ "smsid integer not null,"
    	+ "threadid integer not null,"
    	+ "address text,"
    	+ "person text,"
    	+ "body text,"
    	+ "smstime integer,"
    	+ "foldertype integer,"
    	+ "isread integer,"
    	+ "primary key (taskid,smsid)"
    	+ ");";
    
    /**
     * One row per source row of a task's group message, keyed by (taskid, groupmessageno, rowno);
     * send outcome and reply columns share the row and are written by separate update methods, and
     * the reply and service columns come from the ALTER statements below.
     */
    private static final String CREATE_SMS_SENDRESULT_TABLE = "create table if not exists "
    	+ SMS_SENDRESULT_TABLE
    	+ "("
    	+ "taskid integer not null, "
    	+ "groupmessageno integer not null,"
    	+ "rowno integer not null,"
    	+ "result integer,"
    	+ "sendplugin integer,"
    	+ "sendtimestamp varchar(19),"
    	+ "resultmessage varchar(255),"
    	+ "primary key (taskid,groupmessageno,rowno)"
    	+ ");";

    /**
     * taskid is the primary key, so a task can hold at most one heartbeat row; lastbeatingtime is
     * in seconds since the epoch.
     */
    private static final String CREATE_TASK_HEART_BEAT = "create table if not exists "
    	+ SMS_HEART_BEAT_TABLE
    	+ "("
    	+ "taskid integer primary key, "
    	+ "lastbeatingtime integer,"
    	+ "status integer"
    	+ ");";

    /**
     * Each ALTER adds one column to an existing table; the constructor runs all of them on every
     * open and treats a failure as the column already being present, so new columns can be
     * appended here without a version check.
     */
    private static final String ALTER_TASK_TABLE1 = "alter table "
    	+ TASK_TABLE
    	+ " add COLUMN frequency integer; ";

    private static final String ALTER_TASK_TABLE2 = "alter table "
    	+ TASK_TABLE
    	+ " add COLUMN enddate varchar(8);";
    
    private static final String ALTER_TASK_TABLE3 = "alter table "
    	+ TASK_TABLE
    	+ " add COLUMN sendserviceid varchar(60);";

    private static final String ALTER_TASK_TABLE4 = "alter table "
    	+ TASK_TABLE
    	+ " add COLUMN getreplies integer;";
    
    private static final String ALTER_TASK_TABLE5 = "alter table "
    	+ TASK_TABLE
    	+ " add COLUMN totalreplies integer;";

    private static final String ALTER_TASK_TABLE6 = "alter table "
    	+ TASK_TABLE
    	+ " add COLUMN replyfilepath varchar(255);";
    
    private static final String ALTER_TASK_TABLE7 = "alter table "
    	+ TASK_TABLE
    	+ " add COLUMN replywaitminutes int;";
    
    private static final String ALTER_TASK_TABLE8 = "alter table "
    	+ TASK_TABLE
    	+ " add COLUMN replystart varchar(14);";
    
    private static final String ALTER_TASK_TABLE9 = "alter table "
    	+ TASK_TABLE
    	+ " add COLUMN sendspeed int;";
    
    private static final String ALTER_SMS_SENDRESULT_TABLE1 = "alter table "
    	+ SMS_SENDRESULT_TABLE
    	+ " add COLUMN replytime varchar(19);";

    private static final String ALTER_SMS_SENDRESULT_TABLE2 = "alter table "
    	+ SMS_SENDRESULT_TABLE
    	+ " add COLUMN replymessage text;";
    
    private static final String ALTER_SMS_SENDRESULT_TABLE3 = "alter table "
    	+ SMS_SENDRESULT_TABLE
    	+ " add COLUMN servicetype text;";

    private static final String ALTER_SMS_SENDRESULT_TABLE4 = "alter table "
    	+ SMS_SENDRESULT_TABLE
    	+ " add COLUMN serviceaccount text;";
    
    /**
     * modified here is written in milliseconds (Date.getTime()), unlike the seconds used by the
     * timestamp and heartbeat tables.
     */
    private static final String CREATE_TEMPLATE_GROUP_TABLE = "create table if not exists "
    	+ SMS_TEMPLATE_GROUP_TABLE
    	+ "("
    	+ "_id integer primary key autoincrement, "
    	+ "groupname text,"
    	+ "modified long"
    	+ ");";
    
    /**
     * Link table between groups and templates; the composite key lets each template appear once
     * per group and in any number of groups.
     */
    private static final String CREATE_TEMPLATE_GROUP_MEMBER_TABLE = "create table if not exists "
    	+ SMS_TEMPLATE_GROUP_MEMBER_TABLE
    	+ "("
    	+ "groupid integer, "
    	+ "memberid integer,"
    	+ "primary key (groupid,memberid)"
    	+ ");";
    
    /**
     * digest is filled from SMSTemplateObject.calDigest and serves as the lookup key in
     * getTemplateByDigest, where the message text is then compared to confirm a match.
     */
    private static final String CREATE_TEMPLATE_MESSAGE_TABLE = "create table if not exists "
    	+ SMS_TEMPLATE_MESSAGE_TABLE
    	+ "("
    	+ "_id integer primary key autoincrement, "
    	+ "title text,"
    	+ "message text,"
    	+ "modified long,"
    	+ "digest text"
    	+ ");"
    	+ "create index if not exists digest on "
    	+ SMS_TEMPLATE_MESSAGE_TABLE
    	+ " (digest);";
    
    /**
     * Instance handed out by Shared and cleared by close.
     */
    private static ExcelSMSDBHelper shared;
    /**
     * Single connection used by every method; it is set to null only when opening the database
     * throws SQLiteException.
     */
    private SQLiteDatabase db;

    /**
     * Creates the helper on the first call and returns the same instance afterwards until close
     * clears it; the Context passed on later calls is ignored.
     */
    public static ExcelSMSDBHelper Shared(Context ctx) {
    	if ( shared == null )
    	{
    		shared = new ExcelSMSDBHelper(ctx);
    	}
    	return shared;
    }

    /**
     * Opens the database and brings the schema up to date on each construction: base tables first,
     * then column additions, then the later tables, so every ALTER runs against a table that
     * already exists.
     */
    public ExcelSMSDBHelper(Context ctx) {
    	try {
    		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
    	} catch (SQLiteException se) {
    		db = null;
    	}
    	// A failure in any of these three statements skips the rest of the group, and the error is
    	// only printed.
    	try {
    		db.execSQL(CREATE_TASK_TABLE);
    		db.execSQL(CREATE_SMS_TIMESTAMP_TABLE);
    		db.execSQL(CREATE_SMS_ALL_TABLE);
    	} catch (SQLException se) {
    		se.printStackTrace();
    	}
    	// columns added later; failures mean the column already exists
    	try {
    		db.execSQL(ALTER_TASK_TABLE1);
		} catch (SQLException se) {
		}
		try {
			db.execSQL(ALTER_TASK_TABLE2);
		} catch (SQLException se) {
		}
		try {
			db.execSQL(ALTER_TASK_TABLE3);
		} catch (SQLException se) {
		}
		try {
			db.execSQL(ALTER_TASK_TABLE4);
		} catch (SQLException se) {
		}
		try {
			db.execSQL(ALTER_TASK_TABLE5);
		} catch (SQLException se) {
		}
		try {
			db.execSQL(ALTER_TASK_TABLE6);
		} catch (SQLException se) {
		}
		try {
			db.execSQL(ALTER_TASK_TABLE7);
		} catch (SQLException se) {
		}
		try {
			db.execSQL(ALTER_TASK_TABLE8);
		} catch (SQLException se) {
		}
		try {
			db.execSQL(ALTER_TASK_TABLE9);
		} catch (SQLException se) {
		}
		// The send-result table must exist before ALTER_SMS_SENDRESULT_TABLE1 to 4 run, which is
		// why it is created at this point rather than with the first group.
		try {
    		db.execSQL(CREATE_SMS_SENDRESULT_TABLE);
    	} catch (SQLException se) {
    		se.printStackTrace();
    	}
		try {
    		db.execSQL(CREATE_TASK_HEART_BEAT);
    	} catch (SQLException se) {
    		se.printStackTrace();
    	}
		try {
    		db.execSQL(ALTER_SMS_SENDRESULT_TABLE1);
		} catch (SQLException se) {
		}
		try {
    		db.execSQL(ALTER_SMS_SENDRESULT_TABLE2);
		} catch (SQLException se) {
		}
		// Both columns share one try block, so if adding servicetype throws, adding serviceaccount
		// is not attempted on that open.
		try {
			db.execSQL(ALTER_SMS_SENDRESULT_TABLE3);
			db.execSQL(ALTER_SMS_SENDRESULT_TABLE4);
		} catch (SQLException se) {
		}
		
		// Template tables are created last and independently of the task tables; an error in one
		// of these three statements skips the ones after it.
		try {
			db.execSQL(CREATE_TEMPLATE_MESSAGE_TABLE);
			db.execSQL(CREATE_TEMPLATE_GROUP_TABLE);
			db.execSQL(CREATE_TEMPLATE_GROUP_MEMBER_TABLE);
		} catch (SQLException se) {
			se.printStackTrace();
		}
    }

    /**
     * Closes the connection and clears the shared instance so the next Shared call builds a fresh
     * helper; any other reference still held to this object keeps a closed db.
     */
    public void close() {
    	db.close();
    	shared = null;
    }

    /**
     * Inserts a task row from the object's fields and, on success, stores the new id back into
     * aTask and returns it; returns -1 when the insert fails. errormessage, replystart and
     * sendserviceid are not written here and start as NULL.
     */
    public long createTask(ScheduleObject aTask) {
        ContentValues initialValues = new ContentValues();
        
        initialValues.put("taskname", aTask.mTaskName);
        initialValues.put("sourcefilepath", aTask.mSMSSourceFilePath);
        initialValues.put("resultfilepath", aTask.mSMSResultFilePath);
        initialValues.put("totalmessages", aTask.mTotalMessages);
        initialValues.put("sentsucceed", aTask.mSentSucceed);
        initialValues.put("sentfail", aTask.mSentFail);
        initialValues.put("status", aTask.mStatus);
        initialValues.put("modified", aTask.modifiedToString());
        initialValues.put("startdate", aTask.dateToString(aTask.mStartDate));
        initialValues.put("starttime", aTask.timeToString(aTask.mStartTime));
        initialValues.put("endtime", aTask.timeToString(aTask.mEndTime));
        initialValues.put("starttime2", aTask.timeToString(aTask.mStartTime2));
        initialValues.put("endtime2", aTask.timeToString(aTask.mEndTime2));
        initialValues.put("weekdayexcluded", aTask.weekDayExcludedToString());
        initialValues.put("frequency", aTask.mFrequency);
        initialValues.put("enddate", aTask.dateToString(aTask.mEndDate));
        
        initialValues.put("replyfilepath", aTask.mSMSReplyFilePath);
        // getreplies is kept as an integer flag: true becomes 1, false becomes 0, and fetchTasks
        // maps only 1 back to true.
        if ( aTask.mGetReplies == true )
        {
        	initialValues.put("getreplies", 1);
        }
        else
        {
        	initialValues.put("getreplies", 0);
        }
        initialValues.put("replywaitminutes", aTask.mMinutesWaitForReply);
        initialValues.put("totalreplies", aTask.mTotalReplies);
        initialValues.put("sendspeed", aTask.mSendSpeed);

        // SQLiteDatabase.insert returns -1 on failure rather than throwing, so the check for a
        // non-negative row id is what separates success from failure.
        if ( db.insert(TASK_TABLE, null, initialValues) >= 0 )
        {
			// The id comes from sqlite_sequence rather than from the insert's return value; for
			// this autoincrement table the two match when no other insert into Task happens in
			// between.
			aTask.mTaskId = getLastInsertId(TASK_TABLE);

			// if there exists a dataFilePath, delete the file first
	    	String dataFilePath = aTask.getGroupMessagesDataFilePath();
	    	File dataFile = new File(dataFilePath);
	    	if ( dataFile.exists() )
	    	{
	    		Log.d("DEBUG", "createTask, id=" + aTask.mTaskId + ",delete dataFilePath=" + dataFilePath);
	    		dataFile.delete();
	    	}

        	return aTask.mTaskId;
        }
        return -1;
    }
    
    /**
     * Removes the task row, its send results and its stored messages by id, then deletes the
     * group-messages data file if it exists.
     */
    public void deleteTask(ScheduleObject aTask)
    {
    	db.delete(TASK_TABLE, "_id=" + aTask.mTaskId, null);
    	db.delete(SMS_SENDRESULT_TABLE, "taskid=" + aTask.mTaskId, null);
    	db.delete(SMS_ALL_TABLE, "taskid=" + aTask.mTaskId, null);
    	
    	String dataFilePath = aTask.getGroupMessagesDataFilePath();
    	File dataFile = new File(dataFilePath);
    	if ( dataFile.exists() )
    	{
    		dataFile.delete();
    	}
    }
    
    public void deleteTask(long taskId)
    {
    	// The task is loaded first because the data file path comes from a ScheduleObject, and
    	// that lookup must happen before the Task row is deleted or fetchTask would return null.
    	// When no single task matches, only the row deletions below run.
    	ScheduleObject aTask = fetchTask(taskId);
    	if ( aTask != null )
    	{
        	// if there exists a dataFilePath, delete the file
	    	String dataFilePath = aTask.getGroupMessagesDataFilePath();
	    	Log.d("DEBUG", "deleteTask, id=" + taskId + ",delete dataFilePath=" + dataFilePath);
	    	File dataFile = new File(dataFilePath);
	    	if ( dataFile.exists() )
	    	{
	    		dataFile.delete();
	    	}
    	}
    	db.delete(TASK_TABLE, "_id=" + taskId, null);
    	db.delete(SMS_SENDRESULT_TABLE, "taskid=" + taskId, null);
    	db.delete(SMS_ALL_TABLE, "taskid=" + taskId, null);
    }
    
    /**
     * Reads tasks with the most recent modified value first; taskId -1 selects every task and any
     * other value selects that id only. Column positions in the projection drive the getter
     * indices below, so a new column must be added at the same place in both projections and in
     * the reads.
     */
    public List<ScheduleObject> fetchTasks(long taskId) {
        List<ScheduleObject> ret = new ArrayList<ScheduleObject>();
        try {
        	Cursor cursor;
        	if ( taskId == -1 )
        	{
        		cursor = db.query(TASK_TABLE, new String[] {
            			"_id", "taskname", "sourcefilepath", "resultfilepath",
            			"totalmessages", "sentsucceed", "sentfail", "status",
            			"startdate", "starttime", "endtime", "starttime2", "endtime2",
            			"weekdayexcluded", "errormessage", "modified", "frequency", "enddate",
            			"getreplies", "totalreplies", "replyfilepath", "replywaitminutes",
            			"replystart", "sendspeed"},
            			null, null, null, null, "modified desc");
        	}
        	else
        	{
            	cursor = db.query(TASK_TABLE, new String[] {
            			"_id", "taskname", "sourcefilepath", "resultfilepath",
            			"totalmessages", "sentsucceed", "sentfail", "status",
            			"startdate", "starttime", "endtime", "starttime2", "endtime2",
            			"weekdayexcluded", "errormessage", "modified", "frequency", "enddate",
            			"getreplies", "totalreplies", "replyfilepath", "replywaitminutes",
            			"replystart", "sendspeed"},
            			"_id=" + taskId,
            			null, null, null, "modified desc");
        	}
        	// moveToFirst is false for an empty result, so no matching task yields an empty list
        	// rather than null.
        	if (cursor != null && cursor.moveToFirst()) {
            	do {
        			ScheduleObject aTask = new ScheduleObject();
        			aTask.mTaskId = cursor.getLong(0);
        			aTask.mTaskName = cursor.getString(1);
        			aTask.mSMSSourceFilePath = cursor.getString(2);
        			aTask.mSMSResultFilePath = cursor.getString(3);
        			aTask.mTotalMessages = cursor.getInt(4);
        			aTask.mSentSucceed = cursor.getInt(5);
        			aTask.mSentFail = cursor.getInt(6);
        			aTask.mStatus = cursor.getInt(7);
        			aTask.mStartDate = aTask.dateFromString(cursor.getString(8));
        			aTask.mStartTime = aTask.timeFromString(cursor.getString(9));
        			aTask.mEndTime = aTask.timeFromString(cursor.getString(10));
        			aTask.mStartTime2 = aTask.timeFromString(cursor.getString(11));
        			aTask.mEndTime2 = aTask.timeFromString(cursor.getString(12));
        			// Several fields are filled through ScheduleObject parsers that set the object
        			// directly instead of returning a value.
        			aTask.weekDayExcludedFromString(cursor.getString(13));
        			aTask.mErrorMessage = cursor.getString(14);
        			aTask.modifiedFromString(cursor.getString(15));
        			aTask.mFrequency = cursor.getInt(16);
        			aTask.mEndDate = aTask.dateFromString(cursor.getString(17));
        			int i_GetReplies = cursor.getInt(18);
        			if ( i_GetReplies == 1 ) {
        				aTask.mGetReplies = true;
        			} else {
        				aTask.mGetReplies = false;
        			}
        			aTask.mTotalReplies = cursor.getInt(19);
        			aTask.mSMSReplyFilePath = cursor.getString(20);
        			aTask.mMinutesWaitForReply = cursor.getInt(21);
        			aTask.replyStartFromString(cursor.getString(22));
        			aTask.mSendSpeed = cursor.getInt(23);
        			ret.add(aTask);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
        	    cursor.close();
            }
        } catch (SQLException e) {
        }

    	// When SQLException is caught above, whatever rows were already added are returned, so
    	// callers cannot tell a failed query from an empty table.
    	return ret;
    }
    
    /**
     * Same as fetchTasks(-1): every task, most recently modified first.
     */
    public List<ScheduleObject> fetchAllTasks() {
    	return fetchTasks(-1);
    }
    
    /**
     * Returns the task only when exactly one row matches; zero rows, including the empty list left
     * by a failed query, give null.
     */
    public ScheduleObject fetchTask(long taskId)
    {
    	List<ScheduleObject> ret = fetchTasks(taskId);
    	if ( ret == null || ret.size() != 1 ) return null;
    	else
    	{
    		return ret.get(0);
    	}
    }
    
    /**
     * Reads just the status column; -2 is returned when the id has no row or the query throws
     * SQLException.
     */
    public int getTaskStatus(long taskId) {
    	int status = -2;
        try {
    		Cursor cursor = db.query(TASK_TABLE, new String[] {
    			"_id", "status"},
    			"_id=" + taskId,
    			null, null, null, null);
    		if (cursor != null && cursor.moveToFirst()) {
    			status = cursor.getInt(1);
            }
            if (cursor != null) {
        	    cursor.close();
            }
        } catch (SQLException e) {
        }
        return status;
    }
    
    /**
     * Reads the seq value SQLite keeps in sqlite_sequence for AUTOINCREMENT tables, which is the
     * largest id issued so far for tableName; returns -1 when the table has no entry yet, as
     * before its first insert.
     */
    public long getLastInsertId(String tableName)
    {
    	long index = -1;
    	Cursor c = db.query("sqlite_sequence", // System Table
    		new String[] { "seq" }, // Which column to return
    		"name = ?", // Columns for the "where" clause
    		new String[] {tableName}, // Values for the "where" clause
    		null, // columns to group by
    		null, // columns to filter by row groups
    		null, // sort order
    		null); // limit
    	if (c.moveToFirst()) {
    		index = c.getLong(c.getColumnIndex("seq"));
    	}
    	c.close();
    	return index;
    }

    /**
     * Rewrites the task's columns from the object, matching on _id; modified is taken from aTask
     * as it stands, so callers set mModified themselves if it should change.
     */
    public void updateTask(ScheduleObject aTask) {
    	ContentValues args = new ContentValues();
    	args.put("taskname", aTask.mTaskName);
    	args.put("sourcefilepath", aTask.mSMSSourceFilePath);
    	args.put("resultfilepath", aTask.mSMSResultFilePath);
    	args.put("totalmessages", aTask.mTotalMessages);
    	args.put("sentsucceed", aTask.mSentSucceed);
    	args.put("sentfail", aTask.mSentFail);
    	args.put("status", aTask.mStatus);
    	args.put("modified", aTask.modifiedToString());
    	args.put("errormessage", aTask.mErrorMessage);
    	args.put("startdate", aTask.dateToString(aTask.mStartDate));
        args.put("starttime", aTask.timeToString(aTask.mStartTime));
        args.put("endtime", aTask.timeToString(aTask.mEndTime));
        args.put("starttime2", aTask.timeToString(aTask.mStartTime2));
        args.put("endtime2", aTask.timeToString(aTask.mEndTime2));
        args.put("weekdayexcluded", aTask.weekDayExcludedToString());
    	args.put("frequency", aTask.mFrequency);
    	args.put("enddate", aTask.dateToString(aTask.mEndDate));
    	// Same 1/0 encoding as createTask, so fetchTasks reads it back consistently.
    	int i_GetReplies = 0;
    	if ( aTask.mGetReplies ) {
    		i_GetReplies = 1;
    	}
    	args.put("getreplies", i_GetReplies);
    	args.put("totalreplies", aTask.mTotalReplies);
    	args.put("replyfilepath", aTask.mSMSReplyFilePath);
    	args.put("replywaitminutes", aTask.mMinutesWaitForReply);
    	args.put("replystart", aTask.replyStartToString());
    	db.update(TASK_TABLE, args, "_id=" + aTask.mTaskId, null);
    }
    
    /**
     * Writes only the progress-related columns, and first stamps mModified on the object with the
     * current time so that the stored modified value and the caller's object agree.
     */
    public void updateTaskStatus(ScheduleObject aTask) {
    	aTask.mModified = new Date();
    	ContentValues args = new ContentValues();
    	args.put("resultfilepath", aTask.mSMSResultFilePath);
    	args.put("sentsucceed", aTask.mSentSucceed);
    	args.put("sentfail", aTask.mSentFail);
    	args.put("status", aTask.mStatus);
    	args.put("startdate", aTask.dateToString(aTask.mStartDate));
        args.put("starttime", aTask.timeToString(aTask.mStartTime));
        args.put("endtime", aTask.timeToString(aTask.mEndTime));
    	args.put("modified", aTask.modifiedToString());
    	args.put("errormessage", aTask.mErrorMessage);
    	db.update(TASK_TABLE, args, "_id=" + aTask.mTaskId, null);
    }
    
    /**
     * Reply-side counterpart of updateTaskStatus: refreshes mModified, then writes the reply
     * counters, reply file, wait minutes, reply start, status and error message, while the send
     * counters stay untouched.
     */
    public void updateTaskReply(ScheduleObject aTask) {
    	aTask.mModified = new Date();
    	ContentValues args = new ContentValues();
    	args.put("totalreplies", aTask.mTotalReplies);
    	args.put("replyfilepath", aTask.mSMSReplyFilePath);
    	args.put("replywaitminutes", aTask.mMinutesWaitForReply);
    	args.put("replystart", aTask.replyStartToString());
    	args.put("status", aTask.mStatus);
    	args.put("modified", aTask.modifiedToString());
    	args.put("errormessage", aTask.mErrorMessage);
    	db.update(TASK_TABLE, args, "_id=" + aTask.mTaskId, null);
    }

    /**
     * Appends one row stamped in whole seconds, e.g. 5,000,999 ms becomes 5,000. Rows accumulate
     * until deleteSMSTimeStampBefore or deleteSMSTimeStampADayAgo removes them.
     */
    public void addSMSTimeStamp(int appid, int messagesCount)
    {
    	Date current = new Date();
		long sendtime = current.getTime() / 1000;
        ContentValues initialValues = new ContentValues();
        initialValues.put("appid", appid);
        initialValues.put("sendtime", sendtime);
        initialValues.put("messages", messagesCount);
        db.insert(SMS_TIMESTAMP_TABLE, null, initialValues);
    }
    
    /**
     * Sums messages for appid with sendtime at or after starttime, both in seconds. SUM always
     * yields one row, so moveToFirst succeeds even without matches; the summed value is NULL in
     * that case.
     */
    public int getSMSCountAfter(int appid, long starttime)
    {
    	int count = 0;
    	// The query text is built with Locale.US so %d renders plain ASCII digits whatever the
    	// device locale; all three inserted values are a constant table name or numbers, so no
    	// quoting is needed.
    	String sqlStr = String.format(Locale.US, "SELECT SUM(messages) FROM %s where appid=%d and sendtime>=%d",
    			SMS_TIMESTAMP_TABLE, appid, starttime);
    	Cursor cursor = db.rawQuery(sqlStr, null);
    	if (cursor != null && cursor.moveToFirst()) {
    		count = cursor.getInt(0);
        }
        if (cursor != null) {
    	    cursor.close();
        }
    	return count;
    }
    
    /**
     * The window is the last 3600 seconds: with a current time of 10,000 s the sum covers rows
     * with sendtime >= 6,400.
     */
    public int getSMSCountInAnHour(int appid)
    {
    	int count = 0;
    	Date current = new Date();
    	long secondsInHour = 3600;
		long starttime = current.getTime() / 1000 - secondsInHour;
		count = getSMSCountAfter(appid, starttime); 
    	return count;
    }
    
    /**
     * Deletes rows strictly older than beforetime in seconds and logs how many were removed; a row
     * stamped exactly at beforetime is kept.
     */
    public void deleteSMSTimeStampBefore(long beforetime)
    {
    	String deleteStr = String.format(Locale.US, "sendtime < %d", beforetime);
    	int deletedrows = db.delete(SMS_TIMESTAMP_TABLE, deleteStr, null);
    	Log.d("ExcelSMSDBHelper", deleteStr + " deletedrows=" + deletedrows);
    }
    
    /**
     * Keeps the last 86400 seconds of history: at 100,000 s, rows with sendtime below 13,600 are
     * removed. This bounds the table while leaving every row that getSMSCountInAnHour reads.
     */
    public void deleteSMSTimeStampADayAgo()
    {
    	Date current = new Date();
		long secondsInADay = 86400;
		long beforetime = current.getTime() / 1000 - secondsInADay;
		deleteSMSTimeStampBefore(beforetime);
    }
    
    /**
     * Debug aid that writes every timestamp row to the log, newest first; it reads the whole
     * table, so its cost grows with the number of rows kept.
     */
    public void logSMSTimeStamps()
    {
        try {
            Cursor cursor = db.query(SMS_TIMESTAMP_TABLE, new String[] {
            			"appid", "sendtime", "messages",
            			}, null, null, null, null, "sendtime desc"); 
        	if (cursor != null && cursor.moveToFirst()) {
            	do {
            		int i_appid = cursor.getInt(0);
            		long sendtime = cursor.getLong(1);
            		int messages = cursor.getInt(2);
					Log.d("Debug", 
							"appid=" + i_appid + " sendtime=" + sendtime + 
							" messages=" + messages );
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
        	    cursor.close();
            }
            
        } catch (SQLException e) {
        }

    }
    
    /**
     * groupmessageno -1 returns every result row of the task ordered by rowno, and rowno is
     * ignored in that case; any other value selects the single row matching all three key parts,
     * so that list holds at most one entry.
     */
    public List<SMSSendResultObject> fetchSendResults(long taskId, int groupmessageno, int rowno) {
    	List<SMSSendResultObject> ret = new ArrayList<SMSSendResultObject>();
        try {
        	Cursor cursor;
        	if ( groupmessageno == -1 )
        	{
        		cursor = db.query(SMS_SENDRESULT_TABLE, new String[] {
            			"taskid", "groupmessageno", "rowno",
            			"result", "sendplugin", "sendtimestamp",
            			"resultmessage", "replytime", "replymessage",
            			"servicetype", "serviceaccount",
            			},
            			"taskid=" + taskId,
            			null, null, null, "rowno");
        	}
        	else
        	{
        		cursor = db.query(SMS_SENDRESULT_TABLE, new String[] {
            			"taskid", "groupmessageno", "rowno",
            			"result", "sendplugin", "sendtimestamp",
            			"resultmessage", "replytime", "replymessage",
            			"servicetype", "serviceaccount",},
            			"taskid=" + taskId + " and " +
            			"groupmessageno=" + groupmessageno + " and " +
            			"rowno=" + rowno,
            			null, null, null, null);
        	}
        	// Getter indices follow the projection order above, from 0 for taskid to 10 for
        	// serviceaccount.
        	if (cursor != null && cursor.moveToFirst()) {
            	do {
            		SMSSendResultObject aDetail = new SMSSendResultObject();
            		aDetail.mTaskId = cursor.getLong(0);
            		aDetail.mGroupMessageNo = cursor.getInt(1);
            		aDetail.mRowNo = cursor.getInt(2);
            		aDetail.mResult = cursor.getInt(3);
            		aDetail.mSendPlugin = cursor.getInt(4);
            		aDetail.mSendTimeStamp = cursor.getString(5);
            		aDetail.mResultMessage = cursor.getString(6);
            		aDetail.mReplyTime = cursor.getString(7);
            		aDetail.mReplyMessage = cursor.getString(8);
            		aDetail.mServiceType = cursor.getString(9);
            		aDetail.mServiceAccount = cursor.getString(10);
            		ret.add(aDetail);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
        	    cursor.close();
            }
        } catch (SQLException e) {
        }
    	return ret;
    }
    
    /**
     * All result rows for one task, ordered by rowno.
     */
    public List<SMSSendResultObject> fetchAllSendResults(long taskId) {
    	return fetchSendResults(taskId, -1, -1);
    }
    
    /**
     * Inserts a full result row; because (taskid, groupmessageno, rowno) is the primary key,
     * inserting an existing triple fails inside insert and leaves the old row unchanged.
     */
    public void createSendResult(SMSSendResultObject aDetail)
    {
		ContentValues initialValues = new ContentValues();
		initialValues.put("taskid", aDetail.mTaskId);
        initialValues.put("groupmessageno", aDetail.mGroupMessageNo);
        initialValues.put("rowno", aDetail.mRowNo);
        initialValues.put("result", aDetail.mResult);
        initialValues.put("sendplugin", aDetail.mSendPlugin);
        initialValues.put("sendtimestamp", aDetail.mSendTimeStamp);
        initialValues.put("resultmessage", aDetail.mResultMessage);
        initialValues.put("replytime", aDetail.mReplyTime);
        initialValues.put("replymessage", aDetail.mReplyMessage);
        initialValues.put("servicetype", aDetail.mServiceType);
        initialValues.put("serviceaccount", aDetail.mServiceAccount);
        db.insert(SMS_SENDRESULT_TABLE, null, initialValues);
    }
    
    /**
     * Overload for a send through a plugin: the plugin number is stored and both reply fields
     * start as null.
     */
    public void createSendResult(long taskId,
    								int groupMessageNo,
    								int rowNo,
    								int result,
    								int sendplugin,
    								String sendTimeStamp,
    								String resultMessage)
    {
    	SMSSendResultObject sendResult = new SMSSendResultObject();
    	sendResult.mTaskId = taskId;
    	sendResult.mGroupMessageNo = groupMessageNo;
    	sendResult.mRowNo = rowNo;
    	sendResult.mResult = result;
		sendResult.mSendPlugin = sendplugin;
		sendResult.mSendTimeStamp = sendTimeStamp;
		sendResult.mResultMessage = resultMessage;
		sendResult.mReplyTime = null;
		sendResult.mReplyMessage = null;
		
		createSendResult(sendResult);
    }
    
    /**
     * Overload for a send through a named service: sendplugin is fixed at 0 and the service type
     * and account are stored instead.
     */
    public void createSendResult(long taskId,
			int groupMessageNo,
			int rowNo,
			int result,
			String serviceType,
			String serviceAccount,
			String sendTimeStamp,
			String resultMessage)
    {
		SMSSendResultObject sendResult = new SMSSendResultObject();
		sendResult.mTaskId = taskId;
		sendResult.mGroupMessageNo = groupMessageNo;
		sendResult.mRowNo = rowNo;
		sendResult.mResult = result;
		sendResult.mSendPlugin = 0;
		sendResult.mServiceType = serviceType;
		sendResult.mServiceAccount = serviceAccount;
		sendResult.mSendTimeStamp = sendTimeStamp;
		sendResult.mResultMessage = resultMessage;
		sendResult.mReplyTime = null;
		sendResult.mReplyMessage = null;
		
		createSendResult(sendResult);
	}
    
    /**
     * Updates the outcome columns of one existing row, found by its three key parts; reply columns
     * are left as they are, so a reply recorded earlier survives an outcome update. No row is
     * created if the key is absent.
     */
    public void updateSendResult(SMSSendResultObject aDetail)
    {
    	ContentValues args = new ContentValues();
    	args.put("result", aDetail.mResult);
    	args.put("sendplugin", aDetail.mSendPlugin);
    	args.put("sendtimestamp", aDetail.mSendTimeStamp);
    	args.put("resultmessage", aDetail.mResultMessage);
    	args.put("servicetype", aDetail.mServiceType);
		args.put("serviceaccount", aDetail.mServiceAccount);
    	db.update(SMS_SENDRESULT_TABLE, args, "taskid=" + aDetail.mTaskId +
    			" and groupmessageno=" + aDetail.mGroupMessageNo +
    			" and rowno=" + aDetail.mRowNo, null);
    }
    
    /**
     * Writes only replytime and replymessage, leaving the send outcome untouched, so this and
     * updateSendResult can run on the same row in either order.
     */
    public void updateSendReply(SMSSendResultObject aDetail)
    {
    	ContentValues args = new ContentValues();
    	args.put("replytime", aDetail.mReplyTime);
    	args.put("replymessage", aDetail.mReplyMessage);
    	db.update(SMS_SENDRESULT_TABLE, args, "taskid=" + aDetail.mTaskId +
    			" and groupmessageno=" + aDetail.mGroupMessageNo +
    			" and rowno=" + aDetail.mRowNo, null);
    }
    
    /**
     * Builds the object from the arguments and reuses updateSendResult, so the same three-part key
     * decides which row changes.
     */
    public void updateSendResult(long taskId,
			int groupMessageNo,
			int rowNo,
			int result,
			int sendplugin,
			String sendTimeStamp,
			String resultMessage)
    {
    	SMSSendResultObject sendResult = new SMSSendResultObject();
    	sendResult.mTaskId = taskId;
    	sendResult.mGroupMessageNo = groupMessageNo;
    	sendResult.mRowNo = rowNo;
    	sendResult.mResult = result;
    	sendResult.mSendPlugin = sendplugin;
    	sendResult.mSendTimeStamp = sendTimeStamp;
    	sendResult.mResultMessage = resultMessage;
		
    	updateSendResult(sendResult);
    }
    
    /**
     * Removes every result row of the task, successful or not.
     */
    public void deleteSendResult(long taskId)
    {
    	db.delete(SMS_SENDRESULT_TABLE, "taskid=" + taskId, null);
    }
    
    /**
     * Keeps only rows whose result equals successResultCode; e.g. with code 0, rows holding 1 or 2
     * are deleted. A row with a NULL result compares as unknown in SQL and is kept.
     */
    public void deleteFailedSendResult(long taskId, int successResultCode)
    {
    	db.delete(SMS_SENDRESULT_TABLE, "taskid=" + taskId
    									+ " and result"
    									+ " !=" + successResultCode, null);
    }
    
    /**
     * create heartbeat when we starts
     * @param taskId
     */
    public void startHeartBeat(long taskId)
    {
    	// Starts the row with status 0 and the current second; since taskid is the primary key, a
    	// second call for the same task fails inside insert and keeps the earlier time.
    	Date current = new Date();
		long beattime = current.getTime() / 1000;
        ContentValues initialValues = new ContentValues();
        initialValues.put("taskid", taskId);
        initialValues.put("lastbeatingtime", beattime);
        initialValues.put("status", 0);
        db.insert(SMS_HEART_BEAT_TABLE, null, initialValues);
    }
    
    /**
     * heartbeat without updating status
     * @param taskId
     */
    public void heartBeat(long taskId)
    {
    	// Only updates an existing row; if startHeartBeat was never called or endHeartBeat already
    	// ran, nothing changes.
    	Date current = new Date();
		long beattime = current.getTime() / 1000;
		ContentValues args = new ContentValues();
    	args.put("lastbeatingtime", beattime);
    	db.update(SMS_HEART_BEAT_TABLE, args, "taskid=" + taskId, null);
    }
    
    /** delete the heartbeat record
     * 
     * @param taskId
     */
    public void endHeartBeat(long taskId)
    {
    	// Once the row is gone the task no longer appears in fetchDeadTasks.
    	db.delete(SMS_HEART_BEAT_TABLE, "taskid=" + taskId, null);
    }

    /**
     * tasks whose last heartbeat is older than the given time
     * @param seconds longest non-functional time allowed
     */
    public List<Long> fetchDeadTasks(long seconds)
    {
    	// The cutoff is now minus seconds: at 10,000 s with seconds 300, tasks whose
    	// lastbeatingtime is below 9,700 are returned. A task that beat exactly at the cutoff
    	// still counts as alive.
    	Date current = new Date();
    	long beatingtime = current.getTime() / 1000 - seconds;
    	
    	List<Long> ret = new ArrayList<Long>();
        try {
        	Cursor cursor;
        	cursor = db.query(SMS_HEART_BEAT_TABLE, new String[] {
        			"taskid"},
        			"lastbeatingtime<" + beatingtime,
        			null, null, null, null);
    		if (cursor != null && cursor.moveToFirst()) {
            	do {
            		Long aTaskId = cursor.getLong(0);
					ret.add(aTaskId);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
        	    cursor.close();
            }
        } catch (SQLException e) {
        }
    	return ret;
    }
    
    /**
     * Returns an empty string when the task is missing or the query throws, and the column value
     * itself, which is null if never set, when the row exists.
     */
    public String getTaskSendServiceId(long taskId) {
    	String serviceId = "";
        try {
    		Cursor cursor = db.query(TASK_TABLE, new String[] {
    			"_id", "sendserviceid"},
    			"_id=" + taskId,
    			null, null, null, null);
    		if (cursor != null && cursor.moveToFirst()) {
    			serviceId = cursor.getString(1);
            }
            if (cursor != null) {
        	    cursor.close();
            }
        } catch (SQLException e) {
        }
        return serviceId;
    }
    
    /**
     * Writes only sendserviceid; the modified stamp is not changed, so the task's place in
     * fetchTasks ordering stays the same.
     */
    public void updateTaskSendServiceId(long taskId, String serviceId)
    {
    	ContentValues args = new ContentValues();
    	args.put("sendserviceid", serviceId);
    	db.update(TASK_TABLE, args, "_id=" + taskId, null);
    }

    /**
     * add a received message
     * @param taskId
     * @param aSMSObject
     */
    public void createSMS(long taskId, SMSObject aSMSObject)
    {
		// Stores a message under the task with isread encoded as 1 or 0; a duplicate (taskid,
		// smsid) insert fails and the existing copy stays.
		ContentValues initialValues = new ContentValues();
		initialValues.put("taskid", taskId);
        initialValues.put("smsid", aSMSObject.mSmsId);
        initialValues.put("threadid", aSMSObject.mThreadId);
        initialValues.put("address", aSMSObject.mAddress);
        initialValues.put("person", aSMSObject.mPerson);
        initialValues.put("body", aSMSObject.mBody);
        initialValues.put("smstime", aSMSObject.mSmsTime);
        initialValues.put("foldertype", aSMSObject.mFolderType);
        int i_isRead = 0;
        if ( aSMSObject.mIsRead ) i_isRead = 1;
        initialValues.put("isread", i_isRead);
        db.insert(SMS_ALL_TABLE, null, initialValues);
    }
    
    /**
     * Clears every stored message of the task; both deleteTask overloads do the same as part of
     * removing a task.
     */
    public void deleteTaskSMS(long taskId)
    {
    	db.delete(SMS_ALL_TABLE, "taskid=" + taskId, null);
    }
    
    /**
     * fetch the first received reply
     * @param taskId
     * @param address
     * @param startTime receive the SMS after this time
     */
    public SMSObject fetchFirstReply(long taskId, String address, long startTime)
    {
    	// Strips dashes, parentheses and spaces from the address before comparing, so "(555)
    	// 123-4567" is looked up as "5551234567"; other characters such as a leading plus stay.
    	// Stored addresses are compared as they are, so they match only when already in that
    	// stripped form.
    	SMSObject smsObj = null;
    	String s = address.replaceAll("[-]", "");
		s = s.replaceAll("[(]", "");
		s = s.replaceAll("[)]", "");
		s = s.replaceAll(" ", "");
		// Only inbox rows (foldertype 1) at or after startTime count, ordered by smstime
		// ascending, so the first cursor row is the earliest reply and later rows are ignored.
		// Returns null when nothing matches.
		try {
    		Cursor cursor = db.query(SMS_ALL_TABLE, new String[] {
    				"smsid", "threadid", "address",
    				"person", "body", "smstime",
    				"foldertype", "isread",},
    				"taskid=" + taskId +
    				" and smstime >=" + startTime +
    				" and foldertype= 1" + //inbox
    				" and address=?",
    				new String[] {s},
    				null, null, "smstime");
    		if (cursor != null && cursor.moveToFirst()) {
    			smsObj = new SMSObject();
    			smsObj.mSmsId = cursor.getLong(0);
    			smsObj.mThreadId = cursor.getLong(1);
    			smsObj.mAddress = cursor.getString(2);
    			smsObj.mPerson = cursor.getString(3);
    			smsObj.mBody = cursor.getString(4);
    			smsObj.mSmsTime = cursor.getLong(5);
    			smsObj.mFolderType = cursor.getInt(6);
    			int i_isRead = cursor.getInt(7);
    			if ( i_isRead == 1 )
    			{
    				smsObj.mIsRead = true;
    			}
    			else
    			{
    				smsObj.mIsRead = false;
    			}
    		}
    		if (cursor != null) {
    			cursor.close();
    		}
    	} catch (SQLException e) {
    	}
    	return smsObj;
    }

    /** add template   
     * @param aTemplate
     */
    public long createTemplate(SMSTemplateObject aTemplate) {
        // Inserts a template with its digest and a millisecond modified time, stores the new id in
        // aTemplate and returns it, or -1 when the insert fails.
        Date date = new Date();
    	
        ContentValues initialValues = new ContentValues();
        initialValues.put("title", aTemplate.mTitle);
        initialValues.put("message", aTemplate.mMessage);
        // calDigest must run before mDigest is read, otherwise the row would get a digest that
        // does not belong to the current message.
        aTemplate.calDigest(); 
        initialValues.put("digest", aTemplate.mDigest);
        initialValues.put("modified", date.getTime());

        if ( db.insert(SMS_TEMPLATE_MESSAGE_TABLE, null, initialValues) >= 0 )
        {
			aTemplate.mTemplateId = getLastInsertId(SMS_TEMPLATE_MESSAGE_TABLE);
        	return aTemplate.mTemplateId;
        }
        return -1;
    }

    /**
     * Rewrites title, message and a recomputed digest for the template's id and refreshes
     * modified; group links are untouched.
     */
    public void updateTemplate(SMSTemplateObject aTemplate) {
        Date date = new Date();
        
    	ContentValues args = new ContentValues();
    	args.put("title", aTemplate.mTitle);
        args.put("message", aTemplate.mMessage);
        aTemplate.calDigest(); 
        args.put("digest", aTemplate.mDigest);
        args.put("modified", date.getTime());
    	db.update(SMS_TEMPLATE_MESSAGE_TABLE, args, "_id=" + aTemplate.mTemplateId, null);
    }
    
    //delete a template and its template-group links
    public void deleteTemplate(long templateId) {
    	// Links go first so no member row is left pointing at the removed template id.
    	db.delete(SMS_TEMPLATE_GROUP_MEMBER_TABLE, "memberid=" + templateId, null);
    	db.delete(SMS_TEMPLATE_MESSAGE_TABLE, "_id=" + templateId, null);
    }
    
    /**
     * Loads one template by id, or returns null when absent or on query failure; the id passed in
     * is reused for the object rather than read from the row.
     */
    public SMSTemplateObject getTemplate (long templateId) {
    	SMSTemplateObject template = null;
    	try {
    		Cursor cursor = db.query(SMS_TEMPLATE_MESSAGE_TABLE, new String[] {
    				"title", "message", "digest", "modified",},
    				"_id=" + templateId,
    				null, null, null, null);
    		if (cursor != null && cursor.moveToFirst()) {
    			String title = cursor.getString(0);
        		String message = cursor.getString(1);
        		String digest = cursor.getString(2);
        		long modified = cursor.getLong(3);
        		template = new SMSTemplateObject(templateId, title, message);
        		template.mModified = modified;
        		template.mDigest = digest;
    		}
    		if (cursor != null) {
    			cursor.close();
    		}
    	} catch (SQLException e) {
    	}
    	return template;
    }
    
    /**
     * Finds a template whose digest and full message both match: the digest narrows the rows and
     * the string comparison settles it, so two messages sharing a digest are told apart. If
     * several rows match both, the last one read wins. Null inputs return null at once.
     */
    public SMSTemplateObject getTemplateByDigest(String digest, String message)
    {
    	SMSTemplateObject template = null;
    	if ( digest == null || message == null )
    	{
    		return template;
    	}
    	try {
    		Cursor cursor = db.query(SMS_TEMPLATE_MESSAGE_TABLE, new String[] {
    				"_id", "title",
    				"message", "modified",},
    				"digest=?",
    				new String[]{digest},
    				null, null, null);
    		if (cursor != null && cursor.moveToFirst()) {
    			do
    			{
    				String i_message = cursor.getString(2);
    				// compareTo gives 0 only for identical strings, so this is an exact,
    				// case-sensitive match.
    				if ( message.compareTo(i_message) == 0 )
    				{
    					long i_aId = cursor.getLong(0);
    					String title = cursor.getString(1);
    	        		long modified = cursor.getLong(3);
    	        		template = new SMSTemplateObject(i_aId, title, i_message);
    	        		template.mModified = modified;
    	        		template.mDigest = digest;
    				}
    			}
    			while (cursor.moveToNext());
    		}
    		if (cursor != null) {
    			cursor.close();
    		}
    	} catch (SQLException e) {
    	}
    	return template;
    }
    
    /**
     * Returns only template ids, sorted by message text; an empty list means no templates or a
     * failed query.
     */
    public List<Long> fetchAllTemplates() {
    	List<Long> ret = new ArrayList<Long>();
    	
    	try {
            Cursor cursor = db.query(SMS_TEMPLATE_MESSAGE_TABLE, new String[] {
            			"_id"},
            			null,
            			null, null, null, "message");
        	if (cursor != null && cursor.moveToFirst()) {
            	do {
            		Long aId = cursor.getLong(0);
					ret.add(aId);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
        	    cursor.close();
            }
        } catch (SQLException e) {
        }

    	return ret;
    }
    
    /**
     * Builds each group with its member ids by running fetchTemplatesInGroup for every row, so one
     * call issues one query plus one per group; e.g. 3 groups take 4 queries.
     */
    public List<SMSTemplateGroupObject> fetchAllTemplateGroups()
    {
    	List<SMSTemplateGroupObject> ret = new ArrayList<SMSTemplateGroupObject>();
    	try {
            Cursor cursor = db.query(SMS_TEMPLATE_GROUP_TABLE, new String[] {
            			"_id", "groupname",
            			"modified"},
            			null,
            			null, null, null, null);
        	if (cursor != null && cursor.moveToFirst()) {
            	do {
            		long aId = cursor.getLong(0);
            		String groupName = cursor.getString(1);
            		cursor.getLong(2);
            		SMSTemplateGroupObject groupObj = new SMSTemplateGroupObject(aId, groupName);
            		groupObj.mTemplateIds = fetchTemplatesInGroup(aId);
					ret.add(groupObj);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
        	    cursor.close();
            }
        } catch (SQLException e) {
        }

    	return ret;
    }
    
    /**
     * groupname is not unique in the schema, so when several groups share a name the first row the
     * cursor returns is used; member ids are not loaded here.
     */
    public SMSTemplateGroupObject getTemplateGroupByName(String groupName)
    {
    	SMSTemplateGroupObject groupObj = null;
    	try {
            Cursor cursor = db.query(SMS_TEMPLATE_GROUP_TABLE, new String[] {
            			"_id", "groupname",
            			"modified"},
            			"groupname=?",
            			new String[]{groupName},
            			null, null, null);
        	if (cursor != null && cursor.moveToFirst()) {
        		long aId = cursor.getLong(0);
    			String aName = cursor.getString(1);
    			cursor.getLong(2);
    			groupObj = new SMSTemplateGroupObject(aId, aName);
            }
            if (cursor != null) {
        	    cursor.close();
            }
        } catch (SQLException e) {
        }
    	return groupObj;
    }

    /**
     * The join drops links whose template row no longer exists, and orders ids by message text
     * like fetchAllTemplates.
     */
    public List<Long> fetchTemplatesInGroup(long groupId) {
    	List<Long> ret = new ArrayList<Long>();

    	try {
    		String s = "SELECT a._id FROM " +
    				SMS_TEMPLATE_MESSAGE_TABLE + " a, " + SMS_TEMPLATE_GROUP_MEMBER_TABLE + " b" +
    				" WHERE a._id = b.memberid" +
    				" AND b.groupid=" + groupId +
    				" ORDER BY a.message";
            Cursor cursor = db.rawQuery(s, null);
        	if (cursor != null && cursor.moveToFirst()) {
            	do {
            		Long aId = cursor.getLong(0);
					ret.add(aId);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
        	    cursor.close();
            }
    	} catch (SQLException e) {
    		e.printStackTrace();
    	}
    	
    	return ret;
    }
    
    /**
     * Reads group ids straight from the link table without joining the group table, so the result
     * follows the link rows alone.
     */
    public List<Long> fetchGroupIdsOfTemplate(long templateId) {
    	List<Long> ret = new ArrayList<Long>();
    	try {
            Cursor cursor = db.query(SMS_TEMPLATE_GROUP_MEMBER_TABLE, new String[] {
            			"groupid"},
            			"memberid=" + templateId,
            			null, null, null, null);
        	if (cursor != null && cursor.moveToFirst()) {
            	do {
            		Long aId = cursor.getLong(0);
					ret.add(aId);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
        	    cursor.close();
            }
        } catch (SQLException e) {
        }

    	return ret;
    }
    
    /**
     * Returns names rather than ids through a join with the group table, so only groups that still
     * have a row appear; no ORDER BY is given.
     */
    public List<String> fetchGroupsOfTemplate(long templateId) {
    	List<String> ret = new ArrayList<String>();
    	try {
    		String s = "SELECT a.groupname FROM " +
    				SMS_TEMPLATE_GROUP_TABLE + " a, " + SMS_TEMPLATE_GROUP_MEMBER_TABLE + " b" +
    				" WHERE a._id = b.groupid" +
    				" AND b.memberid=" + templateId;
            Cursor cursor = db.rawQuery(s, null);
        	if (cursor != null && cursor.moveToFirst()) {
            	do {
            		String aName = cursor.getString(0);
					ret.add(aName);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
        	    cursor.close();
            }
        } catch (SQLException e) {
        }
    	return ret;
    }
    
    /**
     * Inserts a group with a millisecond modified time, writes the new id into aTemplateGroup and
     * returns it, or -1 on failure; member links are not written.
     */
    public long createTemplateGroup(SMSTemplateGroupObject aTemplateGroup) {
        Date date = new Date();
    	
        ContentValues initialValues = new ContentValues();
        initialValues.put("groupname", aTemplateGroup.mGroupName);
        initialValues.put("modified", date.getTime());

        if ( db.insert(SMS_TEMPLATE_GROUP_TABLE, null, initialValues) >= 0 )
        {
			aTemplateGroup.mGroupId = getLastInsertId(SMS_TEMPLATE_GROUP_TABLE);
        	return aTemplateGroup.mGroupId;
        }
        return -1;
    }
    
    /**
     * Renames the group and refreshes modified; its member links stay as they are.
     */
    public void updateTemplateGroup(SMSTemplateGroupObject aTemplateGroup) {
        Date date = new Date();
        
    	ContentValues args = new ContentValues();
    	args.put("groupname", aTemplateGroup.mGroupName);
        args.put("modified", date.getTime());
    	db.update(SMS_TEMPLATE_GROUP_TABLE, args, "_id=" + aTemplateGroup.mGroupId, null);
    }
    
    /**
     * Links are removed before the group so none outlive it; the templates themselves stay.
     */
    public void deleteTemplateGroup(long groupId) {
    	db.delete(SMS_TEMPLATE_GROUP_MEMBER_TABLE, "groupid=" + groupId, null);
    	db.delete(SMS_TEMPLATE_GROUP_TABLE, "_id=" + groupId, null);
    }
    
    /**
     * True when a link row for the pair exists; false also when the query throws.
     */
    public Boolean templateIsMemberOfGroup(long templateId, long groupId) {
    	Boolean found = false;
    	try {
            Cursor cursor = db.query(SMS_TEMPLATE_GROUP_MEMBER_TABLE, new String[] {
            			"memberid"},
            			"groupid=" + groupId +
            			" and memberid=" + templateId,
            			null, null, null, null);
        	if (cursor != null && cursor.moveToFirst()) {
        		found = true;
            }
            if (cursor != null) {
        	    cursor.close();
            }
        } catch (SQLException e) {
        }
    	return found;
    }
    
    /**
     * A second insert of the same pair fails on the composite key, so adding twice leaves a single
     * link.
     */
    public void addTemplateGroupMember(long groupId, long templateId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("groupid", groupId);
        initialValues.put("memberid", templateId);
        db.insert(SMS_TEMPLATE_GROUP_MEMBER_TABLE, null, initialValues);
    }
    
    //delete template-group link
    public void deleteGroupTemplateLink(long groupId, long templateId) {
    	// Removes at most one row, given the composite key; the template's links to other groups
    	// are kept.
    	db.delete(SMS_TEMPLATE_GROUP_MEMBER_TABLE, "groupid=" + groupId +
    			" and memberid=" + templateId, null);
    }
    
    //delete template-group links for template
    public void deleteTemplateGroupLinks(long templateId) {
    	// Removes the template from every group while keeping the template row, unlike
    	// deleteTemplate.
    	db.delete(SMS_TEMPLATE_GROUP_MEMBER_TABLE, "memberid=" + templateId, null);
    }
    
    //delete all templates and groups
    public void deleteAllTemplatesAndGroups() {
    	// Order matches the single-item deletes: links, then groups, then templates.
    	// sqlite_sequence is not reset, so ids issued afterwards continue from the previous
    	// highest values.
    	db.delete(SMS_TEMPLATE_GROUP_MEMBER_TABLE, null, null);
    	db.delete(SMS_TEMPLATE_GROUP_TABLE, null, null);
    	db.delete(SMS_TEMPLATE_MESSAGE_TABLE, null, null);
    }
}
