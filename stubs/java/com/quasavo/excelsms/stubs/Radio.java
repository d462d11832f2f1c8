package com.quasavo.excelsms.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the phone's radio. Robolectric's SmsManager records a send and reports nothing,
 * and cannot divide a message. This one divides a text into SMS parts (GSM 7-bit: 160 characters
 * alone, 153 a part; otherwise UCS-2: 70 and 67), refuses an empty address or body as the phone
 * does, keeps every message sent, and reports each part to its sent PendingIntent: RESULT_OK for
 * an address with digits, the generic failure with its cause for one without.
 */
@Implements(SmsManager.class)
public class Radio extends ShadowSmsManager {
	private static final String GSM = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
			+ "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
	private static final String GSM_EXTENDED = "^{}\\[~]|€\f";

	/** One message the phone sent: where to and its parts. */
	public static class Sent {
		public final String destination;
		public final List<String> parts;

		Sent(String destination, List<String> parts) {
			this.destination = destination;
			this.parts = parts;
		}

		public String text() {
			return String.join("", parts);
		}
	}

	public static final List<Sent> sent = Collections.synchronizedList(new ArrayList<Sent>());

	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		boolean gsm = true;
		for (char c : text.toCharArray()) {
			gsm &= GSM.indexOf(c) >= 0 || GSM_EXTENDED.indexOf(c) >= 0;
		}
		int single = gsm ? 160 : 70, part = gsm ? 153 : 67;
		ArrayList<String> parts = new ArrayList<String>();
		if (septets(text, gsm, 0, text.length()) <= single) {
			parts.add(text);
			return parts;
		}
		int start = 0;
		while (start < text.length()) {
			int end = start;
			while (end < text.length() && septets(text, gsm, start, end + 1) <= part) {
				end++;
			}
			parts.add(text.substring(start, end));
			start = end;
		}
		return parts;
	}

	private static int septets(String text, boolean gsm, int start, int end) {
		int n = 0;
		for (int i = start; i < end; i++) {
			n += gsm && GSM_EXTENDED.indexOf(text.charAt(i)) >= 0 ? 2 : 1;
		}
		return n;
	}

	@Implementation
	@Override
	protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
			ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
		super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
		if (destinationAddress == null || destinationAddress.isEmpty()) {
			throw new IllegalArgumentException("Invalid destinationAddress");
		}
		if (parts == null || parts.isEmpty() || parts.get(0).isEmpty()) {
			throw new IllegalArgumentException("Invalid message body");
		}
		sent.add(new Sent(destinationAddress, new ArrayList<String>(parts)));
		int result = destinationAddress.matches(".*\\d.*") ? Activity.RESULT_OK : SmsManager.RESULT_ERROR_GENERIC_FAILURE;
		// A failure carries the network's cause as "errorCode": 1 is an unassigned number.
		Intent report = result == Activity.RESULT_OK ? null : new Intent().putExtra("errorCode", 1);
		// Each part is reported while this call runs, unlike the phone, which reports after the
		// radio answers; deliveryIntents are never fired here.
		for (int i = 0; sentIntents != null && i < sentIntents.size(); i++) {
			try {
				sentIntents.get(i).send(Phone.app(), result, report);
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}
}
