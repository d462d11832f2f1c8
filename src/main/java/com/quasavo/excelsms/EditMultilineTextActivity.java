/*
 * Edits one multiline value passed in the launching intent's extras as textLabel (shown as a
 * caption) and textValue (the starting text). Done and Back both put the edited text back into
 * that same intent under textValue and return it with RESULT_OK. Cancel finishes without setting a
 * result, so the caller gets RESULT_CANCELED. The intent has to carry extras, because getExtras is
 * read without a null check.
 */
package com.quasavo.excelsms;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EditMultilineTextActivity extends Activity {	
	TextView mTextLabel;
	EditText mEditTextBody;
	Button mButtonCancel;
	Button mButtonDone;
	
	String mLabelValue;
	String mTextValue;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.activity_editmultilinetext);
		
		Bundle ext = getIntent().getExtras();
		mLabelValue = ext.getString("textLabel");
		mTextValue = ext.getString("textValue");
		
		mTextLabel = (TextView)findViewById(R.id.textLabel);
		mButtonCancel = (Button)findViewById(R.id.ButtonCancel);
		mButtonDone = (Button)findViewById(R.id.ButtonDone);
		mEditTextBody = (EditText)findViewById(R.id.EditTextBody);
		
		mEditTextBody.setText(mTextValue);
		mTextLabel.setText(mLabelValue);

		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				finish();
			}
		});
				
		mButtonDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Using the launching intent as the reply returns its other extras, such as
				// textLabel, to the caller too.
				getIntent().putExtra("textValue", mEditTextBody.getText().toString());
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});
		
	}
	
	@Override
	public void onBackPressed() {
		
		// The result is set before super.onBackPressed finishes the activity, so a back press
		// still returns the edited text.
		getIntent().putExtra("textValue", mEditTextBody.getText().toString());
		setResult(RESULT_OK, getIntent());
	
		super.onBackPressed();
	}
}
