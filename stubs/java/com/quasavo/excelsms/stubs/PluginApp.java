package com.quasavo.excelsms.stubs;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.quasavo.excelsms.sendplugin.IBinarySendMessage;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for send-plugin app n (package com.quasavo.excelsms.sendplugin<n>): its service
 * answers com.quasavo.excelsms.intent.action.SEND_PLUGIN with its own category and sends each
 * message through the phone's SmsManager, broadcasting every part's result on the action it is
 * given, with messageNo and contactNo.
 */
public class PluginApp extends IBinarySendMessage.Stub {
	public static final String ACTION_SEND_PLUGIN = "com.quasavo.excelsms.intent.action.SEND_PLUGIN";

	/** Installs plugin n on the phone. */
	public static void install(int n) {
		String pkg = "com.quasavo.excelsms.sendplugin" + n;
		String category = pkg + ".SEND";
		ComponentName service = new ComponentName(pkg, pkg + ".SendService");
		shadowOf(Phone.app().getPackageManager()).addServiceIfNotPresent(service);
		IntentFilter filter = new IntentFilter(ACTION_SEND_PLUGIN);
		filter.addCategory(category);
		shadowOf(Phone.app().getPackageManager()).addIntentFilterForService(service, filter);
		shadowOf(Phone.app()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(ACTION_SEND_PLUGIN).addCategory(category), service, new PluginApp());
	}

	@Override
	public boolean sendMultipartTextMessage(String destinationAddress, String scAddress, String text,
			String sentAction, int messageNo, int contactNo) {
		SmsManager sms = SmsManager.getDefault();
		ArrayList<String> parts = sms.divideMessage(text);
		ArrayList<PendingIntent> sent = new ArrayList<PendingIntent>();
		for (int i = 0; i < parts.size(); i++) {
			Intent result = new Intent(sentAction).putExtra("messageNo", messageNo).putExtra("contactNo", contactNo)
					.putExtra("phoneNumber", destinationAddress).putExtra("message", text);
			sent.add(PendingIntent.getBroadcast(Phone.app(), i, result, PendingIntent.FLAG_UPDATE_CURRENT
					| PendingIntent.FLAG_MUTABLE));
		}
		try {
			sms.sendMultipartTextMessage(destinationAddress, scAddress, parts, sent, null);
		} catch (IllegalArgumentException e) {
			return false;
		}
		return true;
	}
}
