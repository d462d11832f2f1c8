/*
 * Lets the user edit the shared SMS body held in the static
 * SendSMSFromContactsActivity.mMessageBody. The text is loaded into the editor on creation, and
 * listeners keep a character count and an encoding label current as the text changes. Tags picked
 * from a dialog, and template text returned by SMSTemplateGroupChooseActivity, are put in at the
 * cursor or over the selection. Done and Back write the text back to the static field and set
 * mMessageBodyModified only when it differs from the stored body or none was stored, while Cancel
 * leaves both as they were.
 */
package com.quasavo.excelsms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditMessageActivity extends Activity {
	
	/**
	 * Request code sent with the template chooser; onActivityResult handles only results that
	 * carry this code.
	 */
	private static int REQUESTCODE_TEMPLATE_GROUP = 1;
	
	TextView mTextCharactersCount;
	TextView mCharactersEncodingTextView;
	EditText mEditMessageBody;
	Button mButtonCancel;
	Button mButtonDone;
	Button mButtonAddATag;
	/**
	 * Parallel to mTagNames: the localized label at index i stands for the tag at the same index,
	 * and the dialog's list position indexes both.
	 */
	String mLocalizedTagNames[];
	String mTagNames[];
	Button mButtonTemplate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.activity_editmessagebody);
		
		mTextCharactersCount = (TextView)findViewById(R.id.textCharactersCount);
		mCharactersEncodingTextView = (TextView)findViewById(R.id.character_encoding);
		mButtonCancel = (Button)findViewById(R.id.ButtonCancel);
		mButtonDone = (Button)findViewById(R.id.ButtonDone);
		mButtonAddATag = (Button)findViewById(R.id.ButtonAddATag);
		mButtonTemplate = (Button)findViewById(R.id.ButtonTemplate);
		mEditMessageBody = (EditText)findViewById(R.id.EditMessageBody);
		
		// The editor starts from the body shared through the parent activity's static field, and
		// the count and encoding label are set once here because the text watcher only runs on
		// later edits.
		mEditMessageBody.setText(SendSMSFromContactsActivity.mMessageBody);
		mTextCharactersCount.setText(String.format("%d", mEditMessageBody.getText().toString().length()));
		mCharactersEncodingTextView.setText(getCharactersEncoding());
		
		mLocalizedTagNames = new String[6];
		mLocalizedTagNames[0] = getString(R.string.firstname);
		mLocalizedTagNames[1] = getString(R.string.middlename);
		mLocalizedTagNames[2] = getString(R.string.lastname);
		mLocalizedTagNames[3] = getString(R.string.nickname);
		mLocalizedTagNames[4] = getString(R.string.nickorfirstname);
		mLocalizedTagNames[5] = getString(R.string.jobtitle);
		
		mTagNames = new String[6];
		mTagNames[0] = "{FirstName}";
		mTagNames[1] = "{MiddleName}";
		mTagNames[2] = "{LastName}";
		mTagNames[3] = "{NickName}";
		mTagNames[4] = "{NickOrFirstName}";
		mTagNames[5] = "{JobTitle}";

		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Leaving an unchanged body alone keeps mMessageBodyModified from being raised when the
		// user only opened and closed the editor.
		mButtonDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//if message body is modified, notify parent activity		
				if (SendSMSFromContactsActivity.mMessageBody == null) {
					SendSMSFromContactsActivity.mMessageBody = mEditMessageBody.getText().toString();
					SendSMSFromContactsActivity.mMessageBodyModified = true;
				} else {
					if (SendSMSFromContactsActivity.mMessageBody.compareTo(mEditMessageBody.getText().toString()) != 0) {
						SendSMSFromContactsActivity.mMessageBody = mEditMessageBody.getText().toString();
						SendSMSFromContactsActivity.mMessageBodyModified = true;
					}
				}
				
				finish();
			}
		});
		
		// Returning false lets the EditText still handle the key; the text watcher below also
		// refreshes the count and adds the encoding after every edit, including pasted or inserted
		// text.
		mEditMessageBody.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				mTextCharactersCount.setText(String.format("%d", mEditMessageBody.getText().toString().length()));
				return false;
			}
			
		});
		
		mEditMessageBody.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
				mTextCharactersCount.setText(String.format("%d", mEditMessageBody.getText().toString().length()));
				mCharactersEncodingTextView.setText(getCharactersEncoding());
		    }
		 	public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void  onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		mButtonAddATag.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectATag();
			}
		});
		
		// The chooser's reply comes back through onActivityResult under
		// REQUESTCODE_TEMPLATE_GROUP.
		mButtonTemplate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent().setClass(EditMessageActivity.this, SMSTemplateGroupChooseActivity.class);
				startActivityForResult(intent, REQUESTCODE_TEMPLATE_GROUP);
			}
		});		
	}
	
	// Pads the text and checks how much fits in the first SMS part: short parts mean a non-latin encoding
	String getCharactersEncoding() {
		// The padding added below makes divideMessage split the text, so the length of the first
		// part shows how many characters one part holds in the encoding the platform picks. With
		// 7-bit GSM text a part of a multipart message holds 153 characters, which is 100 or more
		// and reads as latin. When UCS-2 is needed a part holds 67, which is under 100 and reads
		// as non-latin.
		String encoding;
		
		String messageBody = mEditMessageBody.getText().toString();
		if (messageBody == null) {
			return getString(R.string.encoding_latin);
		}
		
		String msgtext = messageBody + "                                                                                                                                                                ";
		SmsManager smsMgr = SmsManager.getDefault();
		ArrayList<String> parts = smsMgr.divideMessage(msgtext);
		
		String first_partText = parts.get(0);
		if (first_partText.length() < 100) {
			encoding = getString(R.string.encoding_non_latin);
		} else {
			encoding = getString(R.string.encoding_latin);
		}
		return encoding;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any other request code, or a result that is not RESULT_OK such as a back press in the
    	// chooser, leaves the text unchanged.
    	if (REQUESTCODE_TEMPLATE_GROUP == requestCode && resultCode == RESULT_OK ) {
        	Bundle ext = data.getExtras();
        	if (ext != null) {
        		String message = ext.getString("message");
        		if (message != null) {
        			// The selection start can be past the end when text was selected backwards, so
        			// min and max order the range; for a selection from 5 back to 2, characters 2
        			// to 5 are replaced. With no selection both are the cursor, and the template
        			// is simply inserted there.
        			int start = mEditMessageBody.getSelectionStart();
        			int end = mEditMessageBody.getSelectionEnd();
        			
        			mEditMessageBody.getText().replace(Math.min(start, end), Math.max(start, end),message, 0, message.length());        			
        		}
        	}
    	
    	}
    }
	
	/**
	 * Does the same write-back as the Done button, so Back also keeps the edits; only Cancel
	 * throws them away.
	 */
	@Override
	public void onBackPressed() {		
		super.onBackPressed();

		//if message body is modified, notify parent activity
		if (SendSMSFromContactsActivity.mMessageBody == null
				|| SendSMSFromContactsActivity.mMessageBody.compareTo(mEditMessageBody.getText().toString()) != 0) {
			SendSMSFromContactsActivity.mMessageBody = mEditMessageBody.getText().toString();
			SendSMSFromContactsActivity.mMessageBodyModified = true;
		}
		
        return;
	}	
	
    /**
     * Shows a list dialog of the localized tag names. Tapping an entry puts the matching literal
     * tag, such as {FirstName}, in at the cursor or over the selection, then closes the dialog.
     */
    public void selectATag() {        
        AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));
        final Dialog aDialog;
        final ListView listView = new ListView(this);
        
        List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
        for(int i=0; i<mLocalizedTagNames.length; i++){
        	Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", mLocalizedTagNames[i]);
            // Each row is bound to the tagitem layout, with the name in tagname and the false
            // value in tagcheckbox.
            map.put("checked", false);
            
            myData.add(map);
        }

        SimpleAdapter adapter = new SimpleAdapter(this, myData, R.layout.tagitem, new String[] {"title","checked"}, new int[] {R.id.tagname,R.id.tagcheckbox});
        listView.setAdapter(adapter);
        
        bDialog.setView(listView);
        bDialog.setTitle(getString(R.string.select_atag));        
        // This button, labelled cancel, does nothing itself; pressing it just dismisses the dialog
        // without inserting a tag.
        bDialog.setPositiveButton(R.string.cancel, new Dialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        
        // The dialog is built before the item listener is set so that the listener can close it
        // through the final aDialog. Because it cannot be cancelled by Back or by touching
        // outside, only the button or a tag choice closes it.
        aDialog = bDialog.create();
        aDialog.setCancelable(false);
        aDialog.setCanceledOnTouchOutside(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which,
                    long id) {
            	
    			int start = mEditMessageBody.getSelectionStart();
    			int end = mEditMessageBody.getSelectionEnd();
    			
    			// Same ordering of the selection range as in onActivityResult; which is the list
    			// position and indexes mTagNames.
    			mEditMessageBody.getText().replace(Math.min(start, end), Math.max(start, end),mTagNames[which], 0, mTagNames[which].length());
    			
                aDialog.cancel();
            }
            
        });
        aDialog.show();
        return;
    }
    
}
