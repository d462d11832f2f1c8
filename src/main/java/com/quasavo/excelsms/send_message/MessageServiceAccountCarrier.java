/*
 * Sends SMS either through the platform SmsManager or through a plugin service bound by intent.
 * The path is chosen by parsing the account string as an integer: zero means the device SMS path,
 * and a positive value means a plugin. Quota is enforced per hour by summing the message parts
 * recorded in the database over the last hour. startConnection binds the plugin and blocks while
 * polling for its binder, which the platform delivers on the main thread, so calling it from the
 * main thread waits out the full timeout. sendMessage then uses that binder and records the part
 * count after each accepted send.
 */
package com.quasavo.excelsms.send_message;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.util.Log;

import com.quasavo.excelsms.sendplugin.IBinarySendMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MessageServiceAccountCarrier extends MessageServiceAccount
{
	public static final String ACTION_SEND_PLUGIN = "com.quasavo.excelsms.intent.action.SEND_PLUGIN";
	
	/**
	 * Maximum message parts allowed in any rolling one-hour window.
	 */
	public int mLimitPerHour;
	private IBinarySendMessage mSendService;
	private SendServiceConnection mSendServiceConnection;
	/**
	 * Intent category that selects which plugin service to bind; set it before startConnection.
	 */
	private String mCategory;
	
	public MessageServiceAccountCarrier(Context _context, int _type,	String _account, int _limitPerHour)
	{
		super(_context, _type, _account);
		mLimitPerHour = _limitPerHour;
	}
	
	public void setCategory(String category)
	{
		mCategory = category;
	}
	
	/**
	 * Counts parts, not messages. Example: a text that splits into 3 parts, with 8 parts already
	 * sent and a limit of 10, gives 11 > 10, so it is over the limit.
	 */
	public Boolean exceedLimit(String nextMessage)
	{
		int countInAnHour = mDBHelper.getSMSCountInHours(mType, mAccount, 1);
		SmsManager smsMgr = SmsManager.getDefault();
		ArrayList<String> divideMessages = smsMgr.divideMessage(nextMessage);
		if ((divideMessages.size() + countInAnHour) > mLimitPerHour)
		{
			return true;
		}else
		{
			return false;
		}
	}
	
	/**
	 * Blocks the calling thread; an interrupt is logged and ends the wait early.
	 */
	private int doSomeWork(int milliseconds)
	{
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	class SendServiceConnection implements ServiceConnection
	{
		public void onServiceConnected(ComponentName className, IBinder boundService)
        {
        	// Sets the binder that the polling loop in startConnection waits on.
        	mSendService = IBinarySendMessage.Stub.asInterface(boundService);
        	Log.d("ImportSMSActivity", "classname=" + className + " service connected");
        }

        public void onServiceDisconnected(ComponentName className)
        {
        	mSendService = null;
        	Log.d("ImportSMSActivity", "classname=" + className + " service disconnected");
        }
	}
	
	public Boolean startConnection()
	{
		try
		{
			// Drops any earlier binding first, so repeated starts never leave two connections
			// registered.
			if (mSendServiceConnection != null)
			{
				mContext.getApplicationContext().unbindService(mSendServiceConnection);
	            mSendServiceConnection = null;
	            mSendService = null;
			}			
			
			// A non-numeric account throws NumberFormatException, which is caught below and
			// reported as a service error; zero or negative values skip binding and succeed at
			// once.
			int appid = Integer.parseInt(mAccount);
			if (appid > 0)
			{
				mSendServiceConnection = new SendServiceConnection();
				Intent pluginIntent = new Intent(ACTION_SEND_PLUGIN);
				pluginIntent.addCategory(mCategory);
	            boolean result = mContext.getApplicationContext().bindService(pluginIntent, mSendServiceConnection, Context.BIND_AUTO_CREATE);
	            // A failed bind is only logged; the polling loop below then runs to its end and
	            // the start fails.
	            if (!result)
	            {
	            	Log.d("SendSMSService", "bindService failed");
	            }
				
	            // wait up to about 10 seconds for the plugin service to connect
	            for (int mcount = 0; mcount < 100; mcount++)
				{
					if (mSendService != null)
					{
						break;
					}
					doSomeWork(100);
				}

				// Reached after 100 polls of 100 ms each with no binder, and reported with the
				// send-service error code.
				if (mSendService == null)
				{
					mLastErrorCode = MessageService.SMS_RESULT_ERROR_SENDSERVICE_EXCEPTION;
					return false;
				}
			}
			
		}catch (Exception ex)
		{
			ex.printStackTrace();
			mLastErrorCode = MessageService.SMS_RESULT_ERROR_SENDSERVICE_EXCEPTION;
			mLastError = ex.getLocalizedMessage();
			return false;
		}
		
		return true;
	}
	
	public Boolean endConnection()
	{
		try
		{
			if (mSendServiceConnection != null)
			{
				mContext.getApplicationContext().unbindService(mSendServiceConnection);
                mSendServiceConnection = null;
                mSendService = null;
			}
			
		}catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	public Boolean sendMessage(String destAddr, String text, Map<String, Object> extras)
	{
		SmsManager smsMgr = SmsManager.getDefault();
		ArrayList<String> divideMessages = smsMgr.divideMessage(text);
		ArrayList<PendingIntent>listOfIntents = new ArrayList<PendingIntent>();
		
		// Uptime in milliseconds makes the action unique per send, so the sent-status broadcasts
		// of different messages can be told apart.
		String action = "SENT_SMS_SERVICE_ACTION_" + android.os.SystemClock.uptimeMillis();
		
		int messageNo = 0;
		int contactNo = 0;
		
		for (int m = 0; m < divideMessages.size(); m++)
		{
			// One intent per part, each carrying the extras; only Integer and String values are
			// copied onto it.
			Intent sentIntent = new Intent(action);
			if (extras != null)
			{
				Set<Entry<String,Object>> entryKeyIterator = extras.entrySet();
				Iterator<Entry<String, Object>> iter = entryKeyIterator.iterator();
				while(iter.hasNext())
				{
					Entry<String,Object> e = iter.next(); 
					String key = e.getKey();
					if(Integer.class.isInstance(e.getValue())) 
					{
						sentIntent.putExtra(key, ((Integer)e.getValue()).intValue());
					}else if (String.class.isInstance(e.getValue())) 
					{
						sentIntent.putExtra(key, ((String)e.getValue()));
					}
					// messageNo and contactNo are also passed to the plugin as ints, so these two
					// extras must hold Integers.
					if (key.equalsIgnoreCase("messageNo"))
					{
						messageNo = ((Integer)e.getValue()).intValue();
					}
					if (key.equalsIgnoreCase("contactNo"))
					{
						contactNo = ((Integer)e.getValue()).intValue();
					}
				}
			}
			
			
			PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 
					0, sentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			// The shared sent receiver is registered for this send's action so it receives the
			// part results.
			MessageService.registerMessageSentBoardcast(mContext, action);
			
			listOfIntents.add(sentPI);
		}
		
		// Account 0 uses the device SMS path with the split parts; any other value goes through
		// the bound plugin, which receives the whole text and the action.
		int appid = Integer.parseInt(mAccount);
		if (appid == 0)
		{
			try
			{
				smsMgr.sendMultipartTextMessage(destAddr, null, divideMessages, listOfIntents, null);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				mLastErrorCode = MessageService.SMS_RESULT_ERROR_SEND_EXCEPTION;
				mLastError = ex.getLocalizedMessage();
				return false;
			}
		}else
		{
			boolean success = false;
			try
			{
				success = mSendService.sendMultipartTextMessage(destAddr, null, text, action, messageNo, contactNo);
			
			}catch (Exception ex)
			{
				mLastError = ex.getLocalizedMessage();
				success = false;
			}
			if (!success)
			{
				mLastErrorCode = MessageService.SMS_RESULT_ERROR_SENDSERVICE_EXCEPTION;
				return false;
			}
		}
		// Logs the part count rather than one message, so exceedLimit compares like with like.
		mDBHelper.addSMSTimeStamp(mType, mAccount, divideMessages.size());
		return true;
	}

	public int sendMessageTimeOut()
	{
		return 6;
	}
	
	/**
	 * Carrier sends never report a limit failure, so MessageService never retries them on another
	 * account; quota is checked before sending instead.
	 */
	public Boolean sendFailWithExceedLimit()
	{
		return false;
	}
}
