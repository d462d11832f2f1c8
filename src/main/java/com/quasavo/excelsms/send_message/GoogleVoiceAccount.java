package com.quasavo.excelsms.send_message;

/**
 * A linked Google Voice account: the Google account's name, its auth token and Google Voice's
 * _rnr_se form token (one row of gv_account).
 */
public class GoogleVoiceAccount {
	public String account;
	public String authToken;
	public String rnrSe;

	public GoogleVoiceAccount(String account) {
		// The token and _rnr_se start as empty strings, not null, until the account is linked.
		this(account, "", "");
	}

	public GoogleVoiceAccount(String account, String authToken, String rnrSe) {
		this.account = account;
		this.authToken = authToken;
		this.rnrSe = rnrSe;
	}
}
