package com.quasavo.excelsms.send_message;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quasavo.excelsms.AppSharedPrefs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends SMS through a Google account's Google Voice: the auth token comes from the phone's
 * AccountManager, the _rnr_se form token from Google Voice's page. Each send's outcome is
 * broadcast as SENT_ACTION with the sender's extras and its result code.
 */
public class GVMessageHelper {
	/**
	 * The broadcast carries "errorCode" and "errorMessage" plus the Integer and String extras the
	 * caller passed in.
	 */
	public static final String SENT_ACTION = "com.quasavo.excelsms.googlevoice_message.SENT";
	/**
	 * Sent each time a new _rnr_se is read from the page, with the value in the "_rnr_se" extra.
	 */
	public static final String RNRSE_ACTION = "com.quasavo.excelsms.googlevoice_message.RNRSE";
	/** The preference that holds Google Voice's address. */
	public static final String PREF_GOOGLE_VOICE_URL = "pref_google_voice_url";
	public static final String DEFAULT_GOOGLE_VOICE_URL = "https://www.google.com/voice";
	private static final String AUTH_TOKEN_TYPE = "grandcentral";
	/**
	 * Takes the single-quoted value that follows '_rnr_se':. A value containing a quote would not
	 * match.
	 */
	private static final Pattern RNR_SE = Pattern.compile("'_rnr_se'\\s*:\\s*'([^']+)'");
	/**
	 * A send counts as successful only when the answer contains "ok": true. Otherwise "code":
	 * digits gives the error code.
	 */
	private static final Pattern RESULT_OK = Pattern.compile("\"ok\"\\s*:\\s*true");
	private static final Pattern RESULT_CODE = Pattern.compile("\"code\"\\s*:\\s*(\\d+)");

	private Context mContext;
	private String mAccount;
	private String mRnrSe;
	private String mLastError;
	private int mLastErrorCode;

	public GVMessageHelper(Context ctx, String account, String rnrSe) {
		mContext = ctx;
		mAccount = account;
		mRnrSe = rnrSe;
	}

	public String getAccount() {
		return mAccount;
	}

	public String getLastError() {
		return mLastError;
	}

	public int getLastErrorCode() {
		return mLastErrorCode;
	}

	/** Gets the account's auth token and _rnr_se and stores them; runs off the main thread. */
	public Boolean link() {
		String token = getAuthToken();
		if (token == null || !fetchRnrSe(token)) {
			return false;
		}
		MessageServiceDBHelper.Shared(mContext).addGoogleVoiceAccount(new GoogleVoiceAccount(mAccount, token, mRnrSe));
		return true;
	}

	/** Posts one SMS to Google Voice and broadcasts its outcome; true when it was sent. */
	public Boolean sendVoiceMessage(String destAddr, String text, Map<String, Object> extras) {
		boolean sent = false;
		// Reset so that an error from the previous send does not carry over.
		mLastErrorCode = 0;
		mLastError = null;
		String token = getAuthToken();
		// A stored non-empty _rnr_se is reused. The page is fetched only when it is missing, and
		// the fetch also sets mRnrSe.
		if (token != null && (mRnrSe != null && mRnrSe.length() > 0 || fetchRnrSe(token))) {
			try {
				String form = "id=&phoneNumber=" + URLEncoder.encode(destAddr, "UTF-8")
						+ "&text=" + URLEncoder.encode(text, "UTF-8")
						+ "&_rnr_se=" + URLEncoder.encode(mRnrSe, "UTF-8");
				String answer = request("/sms/send/", token, form);
				if (answer != null) {
					sent = RESULT_OK.matcher(answer).find();
					Matcher code = RESULT_CODE.matcher(answer);
					if (!sent) {
						// For example, {"ok":false,"code":58} gives error code 58. An answer with
						// no code gives 1.
						mLastErrorCode = code.find() ? Integer.parseInt(code.group(1)) : 1;
						mLastError = "Google Voice error " + mLastErrorCode;
					}
				}
			} catch (Exception e) {
				setError(e);
			}
		}
		// An exception or a missing token still reports a nonzero code. Code 0 means success only.
		if (!sent && mLastErrorCode == 0) {
			mLastErrorCode = 1;
		}

		Intent intent = new Intent(SENT_ACTION);
		if (extras != null) {
			for (Map.Entry<String, Object> e : extras.entrySet()) {
				// Only Integer and String values are copied; extras of other types are dropped.
				if (e.getValue() instanceof Integer) {
					intent.putExtra(e.getKey(), ((Integer) e.getValue()).intValue());
				} else if (e.getValue() instanceof String) {
					intent.putExtra(e.getKey(), (String) e.getValue());
				}
			}
		}
		intent.putExtra("errorCode", sent ? 0 : mLastErrorCode);
		// On failure the message may be null when no step recorded one.
		intent.putExtra("errorMessage", sent ? "" : mLastError);
		// Request code 0 with FLAG_UPDATE_CURRENT means every send reuses one PendingIntent, with
		// its extras replaced by this send's. On success the result code is Activity.RESULT_OK,
		// not 0.
		try {
			// Sent as the carrier reports a send: the result code travels with the broadcast.
			PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
					.send(mContext, sent ? Activity.RESULT_OK : mLastErrorCode, null);
		} catch (PendingIntent.CanceledException e) {
			setError(e);
		}
		return sent;
	}

	/**
	 * Returns null when AccountManager throws. Passing true lets the platform post a notification
	 * when the user must approve access.
	 */
	private String getAuthToken() {
		try {
			return AccountManager.get(mContext).blockingGetAuthToken(
					new Account(mAccount, "com.google"), AUTH_TOKEN_TYPE, true);
		} catch (Exception e) {
			setError(e);
			return null;
		}
	}

	/** Reads _rnr_se from Google Voice's page and tells the senders of the new value. */
	private boolean fetchRnrSe(String token) {
		// Request failures have already set mLastError.
		String page = request("/", token, null);
		if (page == null) {
			return false;
		}
		Matcher m = RNR_SE.matcher(page);
		if (!m.find()) {
			mLastError = "Google Voice is not set up for " + mAccount;
			return false;
		}
		mRnrSe = m.group(1);
		mContext.sendBroadcast(new Intent(RNRSE_ACTION).putExtra("_rnr_se", mRnrSe));
		return true;
	}

	/** GET when form is null, else POST of the form; the answer, or null after an error. */
	private String request(String path, String token, String form) {
		try {
			String base = mContext.getSharedPreferences(AppSharedPrefs.PREFS_NAME, 0)
					.getString(PREF_GOOGLE_VOICE_URL, DEFAULT_GOOGLE_VOICE_URL);
			HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
			conn.setRequestProperty("Authorization", "GoogleLogin auth=" + token);
			// The connect timeout is 15 s and the read timeout 30 s.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			// Any status other than 200 is a failure, and its body is not read.
			if (status != HttpURLConnection.HTTP_OK) {
				mLastError = "Google Voice answered HTTP " + status;
				conn.disconnect();
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// The whole body is collected before decoding, so UTF-8 characters split across buffer
			// reads stay intact.
			while ((n = in.read(buffer)) > 0) {
				body.write(buffer, 0, n);
			}
			in.close();
			conn.disconnect();
			return body.toString("UTF-8");
		} catch (Exception e) {
			setError(e);
			return null;
		}
	}

	private void setError(Exception e) {
		// Falls back to toString(), so an exception always leaves a non-null mLastError.
		mLastError = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
	}
}
