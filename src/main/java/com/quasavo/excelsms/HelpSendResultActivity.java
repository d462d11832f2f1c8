package com.quasavo.excelsms;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Explains the result columns that a send adds to a sheet and the codes in ResultCode.
 */
public class HelpSendResultActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_help_send_result);
		TextView text = new TextView(this);
		text.setPadding(16, 16, 16, 16);
		text.setText(R.string.help_send_result);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
