package com.quasavo.excelsms;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * A group's templates to pick from: tapping one returns its text as "message"; Back returns
 * nothing.
 */
public class SMSTemplateChooseActivity extends SMSTemplateListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				long templateId = (Long) ((Adapter) parent.getAdapter()).getItem(position);
				SMSTemplateObject template = ExcelSMSDBHelper.Shared(SMSTemplateChooseActivity.this).getTemplate(templateId);
				setResult(RESULT_OK, new Intent().putExtra("message", template.mMessage));
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
