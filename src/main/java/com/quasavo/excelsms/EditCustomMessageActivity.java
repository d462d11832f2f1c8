package com.quasavo.excelsms;

import android.os.Bundle;
import android.view.View;

/**
 * The message editor for a group of an imported sheet: the tags offered are the group's column
 * headers, and the edited text goes back to the caller as "messageBody" with its "groupIndex".
 */
public class EditCustomMessageActivity extends EditMessageActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEditMessageBody.setText(getIntent().getStringExtra("messageBody"));
		mLocalizedTagNames = getIntent().getStringArrayExtra("tagNames");
		if (mLocalizedTagNames == null) {
			mLocalizedTagNames = new String[0];
		}
		mTagNames = new String[mLocalizedTagNames.length];
		for (int i = 0; i < mTagNames.length; i++) {
			mTagNames[i] = "{" + mLocalizedTagNames[i] + "}";
		}
		mButtonDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnMessage();
			}
		});
	}

	/** Back keeps the edit like Done, so only Cancel drops it. */
	@Override
	public void onBackPressed() {
		returnMessage();
	}

	private void returnMessage() {
		getIntent().putExtra("messageBody", mEditMessageBody.getText().toString());
		setResult(RESULT_OK, getIntent());
		finish();
	}
}
