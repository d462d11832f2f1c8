/*
 * Reads and writes the app's settings through static accessors over one private SharedPreferences
 * file, so the class itself keeps no state. Each getter supplies its own default when a key is
 * absent. A few numbers are kept as strings and parsed on read, falling back to a fixed value when
 * parsing fails. Every setter opens an editor, puts one value and commits before returning. Two
 * methods do more than store: the three-argument setLicenseKey picks one of two key slots by IMEI,
 * and getDefaultExportFolder may create a folder and checks the stored path before returning it.
 */
package com.quasavo.excelsms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class AppSharedPrefs {
	
    /**
     * File name shared by every accessor; changing it leaves earlier values under the old name, so
     * every getter would fall back to its default.
     */
    public static final String PREFS_NAME = "excelsms_prefs";
 
    
    
    /**
     * An empty string comes back when no sort order was ever saved, so "" means unset.
     */
    public static String getRecipientsSortOrder(Context context) {
    	
    	SharedPreferences settings;
        String ret;
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file; every accessor here
        // uses the same mode.
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        ret = settings.getString("pref_key_recipients_sortorder", "");
        return ret;
    	
    }
    
    public static void setRecipientsSortOrder(Context context, String newValue) {
    	
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        prefsEditor.putString("pref_key_recipients_sortorder", newValue);
        // commit writes synchronously on the calling thread, unlike apply, and every setter here
        // ends the same way.
        prefsEditor.commit();
        
    }
	

    
    /**
     * "" comes back when no recipient choice was saved.
     */
    public static String getRecipientChoice(Context context) {
    	
    	SharedPreferences settings;
        String ret;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        ret = settings.getString("pref_key_recipient_choice", "");
        return ret;
    	
    }
    
    public static void setRecipientChoice(Context context, String newValue) {
    	
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        prefsEditor.putString("pref_key_recipient_choice", newValue);
        prefsEditor.commit();
        
    }
	
    
    /**
     * Stored as a real int with putInt, unlike the string-backed counts further down, so the two
     * styles must not be mixed under one key.
     */
    public static int getSMSCheckMaxCount(Context context) {
    	
    	SharedPreferences settings;
        int ret;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        ret = settings.getInt("sms_outgoing_check_max_count", 100);
        return ret;
    	
    }
    
    /**
     * Getter and setter share the literal key; both must change together or the getter keeps
     * returning 100.
     */
    public static void setSMSCheckMaxCount(Context context, int newValue) {
    	
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        prefsEditor.putInt("sms_outgoing_check_max_count", newValue);
        prefsEditor.commit();
        
    }
	
    
    public static double getSMSTransmissionSpeed(Context context) {
    	
    	SharedPreferences settings;
        String ret;
        double dret;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        // The key holds a String, so any writer must use putString, or getString throws
        // ClassCastException.
        ret = settings.getString("pref_key_sms_transmission_speed", "2");
        dret = 2;
        // Unset reads as "2" and gives 2.0; stored "1.50" gives 1.5; text that fails to parse,
        // such as "fast", leaves dret at 2. No range check is made, so 0 or negative values pass
        // through.
        try {
        	double dv = Double.parseDouble(ret);
        	dret = dv;
        }catch(Exception e) {
        	
        	
        }
        return dret;
    	
    }
    
    /**
     * Takes an int, so values set here are whole numbers even though the getter parses fractional
     * text.
     */
    public static void setSMSTransmissionSpeed(Context context, int newValue) {
    	
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        // The value is stored as a string with two decimals and a dot under every locale, so 3
        // becomes "3.00", which the getter parses.
        prefsEditor.putString("pref_key_sms_transmission_speed", String.format(Locale.US, "%.2f", (double) newValue));
        prefsEditor.commit();
        
    }
    
    
    public static boolean getSaveSMSInSent(Context context) {
    	
    	SharedPreferences settings;
        boolean ret;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        ret = settings.getBoolean("pref_key_save_sms_in_sent", true);
        return ret;
    	
    }
    
    public static void setSaveSMSInSent(Context context, boolean newValue) {
    	
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        prefsEditor.putBoolean("pref_key_save_sms_in_sent", newValue);
        prefsEditor.commit();
        
    }
    
    /**
     * "" comes back when no token was saved; nothing here checks the token's form.
     */
    public static String getLVLToken(Context context) {
    	
    	SharedPreferences settings;
        String ret;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        ret = settings.getString("pref_LVL_token", "");
        return ret;
    	
    }
    
    public static void setLVLToken(Context context, String newValue) {
    	
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        prefsEditor.putString("pref_LVL_token", newValue);
        prefsEditor.commit();
        
    }
    
    /**
     * Stored with putFloat, a different type from the string-backed speed above; writing this key
     * as a string elsewhere would make getFloat throw ClassCastException.
     */
    public static float getSendMessageElapsedSeconds(Context context) {
    	
    	SharedPreferences settings;
        float ret;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        ret = settings.getFloat("pref_key_send_message_elapsed_seconds", 1.5f);
        return ret;
    	
    }
    
    public static void setSendMessageElapsedSeconds(Context context, float newValue) {
    	
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        prefsEditor.putFloat("pref_key_send_message_elapsed_seconds", newValue);
        prefsEditor.commit();
        
    }
    
    /**
     * Getter and setter share the literal key; both must change together or the getter keeps
     * returning true.
     */
    public static boolean getScreenOnOff(Context context) {
    	
    	SharedPreferences settings;
        boolean ret;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        ret = settings.getBoolean("pref_key_screen_on_off", true);
        return ret;
    	
    }
    
    public static void setScreenOnOff(Context context, boolean newValue) {
    	
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        prefsEditor.putBoolean("pref_key_screen_on_off", newValue);
        prefsEditor.commit();
        
    }
	
    
    /**
     * First of two key slots; this getter reads slot one, and the two-argument setter below writes
     * it without any IMEI check.
     */
    public static String getLicenseKey(Context context) {
    	
    	SharedPreferences settings;
        String ret;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        ret = settings.getString("pref_LicenseKey", "");
        return ret;
    	
    }
    
    public static void setLicenseKey(Context context, String newValue) {
    	
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        prefsEditor.putString("pref_LicenseKey", newValue);
        prefsEditor.commit();
        
    }
    
    /**
     * IMEI recorded with slot one's key; an empty value means slot one is free, which the
     * three-argument setter tests.
     */
    public static String getLicenseKeyIMEI(Context context) {
    	
    	SharedPreferences settings;
        String ret;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        ret = settings.getString("pref_LicenseKeyIMEI", "");
        return ret;
    	
    }
    
    public static void setLicenseKeyIMEI(Context context, String newValue) {
    	
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        prefsEditor.putString("pref_LicenseKeyIMEI", newValue);
        prefsEditor.commit();
        
    }
    
    /**
     * Second slot, written by the three-argument setter only when the IMEI differs from slot
     * one's.
     */
    public static String getLicenseKey2(Context context) {
    	
    	SharedPreferences settings;
        String ret;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        ret = settings.getString("pref_LicenseKey2", "");
        return ret;
    	
    }
    
    public static void setLicenseKey2(Context context, String newValue) {
    	
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        prefsEditor.putString("pref_LicenseKey2", newValue);
        prefsEditor.commit();
        
    }
    
    public static String getLicenseKeyIMEI2(Context context) {
    	
    	SharedPreferences settings;
        String ret;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        ret = settings.getString("pref_LicenseKeyIMEI2", "");
        return ret;
    	
    }
    
    public static void setLicenseKeyIMEI2(Context context, String newValue) {
    	
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        prefsEditor.putString("pref_LicenseKeyIMEI2", newValue);
        prefsEditor.commit();
        
    }
    
    
    /**
     * Routes a key to a slot by IMEI. Example: with slot one empty, ("A1", k1) stores k1 and A1 in
     * slot one. Then ("a1", k2) matches ignoring case and replaces k1 with k2. Then ("B2", k3)
     * goes to slot two, and a later ("C3", k4) also goes to slot two and overwrites B2, since slot
     * two's IMEI is never compared.
     */
    public static void setLicenseKey(Context context, String IMEI, String newValue) {
    	
    	String imei = AppSharedPrefs.getLicenseKeyIMEI(context);
    	if (imei == null || imei.length() == 0) {
    		
    		AppSharedPrefs.setLicenseKey(context, newValue);
    		AppSharedPrefs.setLicenseKeyIMEI(context, IMEI);
    		
    	}else if (imei.compareToIgnoreCase(IMEI) == 0) {
    		
    		// Only the key changes; the stored IMEI keeps the case it was first saved with.
    		AppSharedPrefs.setLicenseKey(context, newValue);
    		
    	} else {
    		
    		// Both slot-two values are overwritten each time, whatever they held before.
    		AppSharedPrefs.setLicenseKey2(context, newValue);
    		AppSharedPrefs.setLicenseKeyIMEI2(context, IMEI);
    		
    	}
    	
    }
    
    
    /**
     * Each call may create the ExcelSMS folder as a side effect. The stored path is returned only
     * while it is still a listable directory; otherwise the computed default is returned, and the
     * stored preference is left unchanged either way.
     */
    public static String getDefaultExportFolder(Context context) {
    	
    	SharedPreferences settings;
        String ret;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        // Stays "" when storage is unavailable or read-only, so callers can get an empty path
        // back.
        String def = "";
    	if (CommonUtil.isExternalStorageAvailable() && !CommonUtil.isExternalStorageReadOnly())
    	{
    		File f = new File(
    			      Environment.getExternalStorageDirectory(),"ExcelSMS/");
    		// mkdir returns false when the folder already exists; the result is not checked and
    		// the path is used either way.
    		f.mkdir();
    		def = f.getAbsolutePath();
    	}
        // The computed default also serves as the fallback for an unset key, so an unset key
        // returns it without further checks.
        ret = settings.getString("pref_default_export_folder", def);
        
        // Only a stored path that differs from the default is validated; a stored folder that was
        // since deleted fails exists() and the default is returned.
        if (ret.compareTo(def) != 0) {
        
	        File f = new File(ret);
		    if(!(f.exists() && f.isDirectory())) {
		    	ret = def;
		    }else {
		    	// listFiles returns null for a path it cannot list, such as on an I/O error, so
		    	// such a folder also falls back; an empty folder gives an empty array and is kept.
		    	File[] fl = f.listFiles();
		    	if (fl == null)
		    		ret = def;
		    }
        
        }
        
        return ret;
    	
    }
    
    /**
     * Stores the path without checking it; validation happens only when getDefaultExportFolder
     * reads it back.
     */
    public static void setDefaultExportFolder(Context context, String newValue) {
    	
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        prefsEditor.putString("pref_default_export_folder", newValue);
        prefsEditor.commit();
        
    }
    
    
    /**
     * The literal "Mobile" comes back until a title is saved.
     */
    public static String getMobileColumnTitle(Context context) {
    	
    	SharedPreferences settings;
        String ret;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        ret = settings.getString("pref_MobileColumnTitle", "Mobile");
        return ret;
    	
    }
    
    public static void setMobileColumnTitle(Context context, String newValue) {
    	
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        prefsEditor.putString("pref_MobileColumnTitle", newValue);
        prefsEditor.commit();
        
    }
    
    /**
     * Off by default, unlike the resend and carrier flags, which default to on.
     */
    public static boolean getSendProgressNotification(Context context) {
    	
    	SharedPreferences settings;
        boolean ret;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        ret = settings.getBoolean("pref_key_send_progress_notification", false);
        return ret;
    	
    }
    
    public static void setSendProgressNotification(Context context, boolean newValue) {
    	
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        prefsEditor.putBoolean("pref_key_send_progress_notification", newValue);
        prefsEditor.commit();
        
    }
	
    
    public static boolean getResendFailedMessages(Context context) {
    	
    	SharedPreferences settings;
        boolean ret;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        ret = settings.getBoolean("pref_key_resend_failed_messages", true);
        return ret;
    	
    }
    
    public static void setResendFailedMessages(Context context, boolean newValue) {
    	
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        prefsEditor.putBoolean("pref_key_resend_failed_messages", newValue);
        prefsEditor.commit();
        
    }
	
    
    /**
     * Off by default; the account list below is read separately and may be null even when this
     * flag is on.
     */
    public static boolean getEnableGoogleVoice(Context context) {
    	
    	SharedPreferences settings;
        boolean ret;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        ret = settings.getBoolean("pref_key_enable_google_voice", false);
        return ret;
    	
    }
    
    public static void setEnableGoogleVoice(Context context, boolean newValue) {
    	
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        prefsEditor.putBoolean("pref_key_enable_google_voice", newValue);
        prefsEditor.commit();
        
    }
	
    //pref_key_send_remains_via_carrier
    public static boolean getSendRemainsViaCarrier(Context context) {
    	
    	SharedPreferences settings;
        boolean ret;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        ret = settings.getBoolean("pref_key_send_remains_via_carrier", true);
        return ret;
    	
    }
    
    public static void setSendRemainsViaCarrier(Context context, boolean newValue) {
    	
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        prefsEditor.putBoolean("pref_key_send_remains_via_carrier", newValue);
        prefsEditor.commit();
        
    }
    
    //pref_key_google_voice_accounts
    public static String[] getGoogleVoiceAccounts(Context context) {
    	
    	SharedPreferences settings;
        String ret;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        // Returns null, not an empty array, when no list is stored, so callers must check for
        // null.
        ret = settings.getString("pref_key_google_voice_accounts", "");
        // String.split drops trailing empty strings, so "a,b," gives [a, b], while "a,,b" keeps
        // the empty middle entry.
        if (ret == null || ret.length() == 0)
        	return null;
        else
        	return ret.split(",");
    	
    }
    
    
    /**
     * Joins the entries with commas in the form the getter splits. A null or empty array stores
     * "", which the getter turns back into null; an entry that itself contains a comma comes back
     * as two entries.
     */
    public static void setGoogleVoiceAccounts(Context context, String[] newValue) {
    	
    	String sValue = "";
    	if (newValue != null) {
    		for (int i=0; i < newValue.length; i++) {
    			// Tests the text built so far, not the index, so leading empty entries add no
    			// comma: ["", "b"] is stored as "b".
    			if (sValue.length() > 0)
    				sValue +=",";
    			// A null entry is appended as the text "null".
    			sValue += newValue[i];
    		}
    	}
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        prefsEditor.putString("pref_key_google_voice_accounts", sValue);
        prefsEditor.commit();
        
    }
    
    /**
     * The count is kept as a String with "200" as default. Anything Integer.parseInt rejects, such
     * as "" or "150.5", yields 200, while 0 or a negative number parses and is returned unchanged.
     */
    public static int getSMSSendForegroundMaxCount(Context context) {
    	
    	SharedPreferences settings;
        String ret;
        int iret;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        ret = settings.getString("pref_key_sms_send_foreground_max_count", "200");
        iret = 200;
        try {
        	iret = Integer.parseInt(ret);
        }catch(Exception e) {
        	
        	
        }
        return iret;
    	
    }
    
    public static void setSMSSendForegroundMaxCount(Context context, int newValue) {
    	
        SharedPreferences settings;
        SharedPreferences.Editor prefsEditor;
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        prefsEditor = settings.edit();
        // Writes the number as decimal text for the getter to parse back, e.g. 50 stored as "50"
        // and read as 50.
        prefsEditor.putString("pref_key_sms_send_foreground_max_count", String.format("%d", newValue));
        prefsEditor.commit();
        
    }
    
}
