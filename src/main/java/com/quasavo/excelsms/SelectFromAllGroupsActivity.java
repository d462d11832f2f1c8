/*
 * Shows the device's contact groups as an expandable list whose children are phone rows, and lets
 * the user tick single recipients or a whole group into the selection that all recipient tabs
 * share. onCreate shows a non-cancelable loading dialog and starts LoadThread, which queries the
 * groups summary off the main thread and posts the resulting cursor to mHandler. The handler then
 * builds the adapter on the main thread and removes the dialog. Clicks read and write the
 * selection object from SelectRecipientsActivity, and onResume redraws rows to show changes made
 * in other tabs.
 */
package com.quasavo.excelsms;

import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

public class SelectFromAllGroupsActivity extends ExpandableListActivity {
	static final String TAG = "ExcelSMS";
	static final int LOADING_DIALOG = 1;
	static final int HANDLER_END = 1;
	
	GroupsCursorTreeAdapter mAdapter;
	/**
	 * Set by LoadThread when the groups summary cursor has a SUMMARY_WITH_PHONES column, and it
	 * decides whether the second query keeps only groups with at least one phone contact. It stays
	 * false when there are no groups at all, because the column is checked only after moveToFirst
	 * succeeds.
	 */
	Boolean mExistSummaryPhones;

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * the list and the dialog, which LoadThread must not do.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
	        switch (msg.what) {
			case HANDLER_END:
				Cursor cur_groups = (Cursor)msg.obj;
				GroupsCursorTreeAdapter.mContext = SelectFromAllGroupsActivity.this;
				mAdapter = new GroupsCursorTreeAdapter(
						cur_groups,
						SelectFromAllGroupsActivity.this,
        				R.layout.groups_listitem,
        				R.layout.recipients_listitem,
        				new String[] {ContactsContract.Groups.TITLE}, 
        				new int[] {R.id.groupname},
        				new String[] {Contacts.DISPLAY_NAME, Phone.NUMBER},
        				new int[] {R.id.recipientname, R.id.recipientphonenumber});
				setListAdapter(mAdapter);
				
	            // removeDialog both dismisses the loading dialog and drops it, so a later
	            // showDialog would build a fresh one through onCreateDialog.
	            removeDialog(LOADING_DIALOG);
	            
				break;
			}
		}
	};

	@Override  
	protected Dialog onCreateDialog(int id) {   
		Dialog dialog;
	    switch(id) {  
	    case LOADING_DIALOG:  
	    	ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper( this, android.R.style.Theme_DeviceDefault );
	    	ProgressDialog loadingDialog = new ProgressDialog(contextThemeWrapper);
	        loadingDialog.setMessage(getString(R.string.wait_for_reading_groups));
	        // Not cancelable, so the list cannot be used before the handler has installed the
	        // adapter.
	        loadingDialog.setCancelable(false);  
	        dialog = loadingDialog;
	        break;  
	    default:  
	        dialog = null;  
	        break;  
	    }  
	    return dialog;  
	}  

	class LoadThread extends Thread
	{ 
		@Override 
		public void run() {
			mExistSummaryPhones = false;
			Uri groupsUri = ContactsContract.Groups.CONTENT_SUMMARY_URI;
			Cursor cur_groups;
			cur_groups = getContentResolver().query(groupsUri, null, null, null, null);
			if (cur_groups.moveToFirst()) {
				int column_index = cur_groups.getColumnIndex(ContactsContract.Groups.SUMMARY_WITH_PHONES);
				if (column_index >= 0)
					mExistSummaryPhones = true;
			}
			cur_groups.close();
		
			if (mExistSummaryPhones)
				cur_groups = getContentResolver().query(groupsUri,
					null,
					ContactsContract.Groups.SUMMARY_WITH_PHONES + ">0",
					null,
					ContactsContract.Groups.TITLE + " COLLATE LOCALIZED ASC");
			else
				cur_groups = getContentResolver().query(groupsUri,
					null,
					null,
					null,
					ContactsContract.Groups.TITLE + " COLLATE LOCALIZED ASC");
			
       		// The sorted groups cursor goes over in msg.obj and then belongs to the adapter, which
       		// onDestroy closes through changeCursor(null).
       		Message msg = new Message();
       		msg.what = HANDLER_END;
       		msg.obj  = cur_groups;
       		mHandler.sendMessage(msg);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		// The dialog is shown before the worker thread starts, so it is already up when the
		// handler removes it.
		showDialog(LOADING_DIALOG);
		
		setContentView(R.layout.activity_groupslist);

		// The list starts with no adapter, and mAdapter stays null until the handler runs, which
		// is why onDestroy and onResume check it.
		mAdapter = null;
		setListAdapter(mAdapter);
		
		LoadThread thread = new LoadThread();
		thread.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The groups cursor handed to the adapter is closed with the screen.
		if (mAdapter != null)
			mAdapter.changeCursor(null);
	}
	
	// Toggles the selection of a recipient, or of the whole group for the first child
    @Override
 	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
           int childPosition, long id) {
    	Cursor cursor = mAdapter.getChild(groupPosition, childPosition);
        int contact_id;
        String phone_number;
        SelectedRecipientsObject selected_recipients;
        
        CheckBox checkbox = (CheckBox)v.findViewById(R.id.recipientcheckbox);

        // The group entry's new state comes from flipping its checkbox, and each phone row is then
        // added or removed to match it; rows already in the wanted state are left as they are.
        if (childPosition == 0)
        {
        	// user choose "all contacts in this group"
        	Boolean choose_flag = checkbox.isChecked ();
    		choose_flag = !choose_flag;  // toggle flag
    		if (choose_flag)
    			checkbox.setChecked(true);
    		else
    			checkbox.setChecked(false);
    		
        	// moveToFirst followed by moveToNext starts the loop at the second row, so the row at
        	// position 0, which backs this toggle entry, is not itself added or removed.
        	cursor.moveToFirst();
        	while (cursor.moveToNext()){
            	contact_id  = cursor.getInt(cursor.getColumnIndex(Phone.CONTACT_ID));
            	phone_number = CommonUtil.emptyIfNull(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
            	selected_recipients = SelectRecipientsActivity.getSelectedRecipientsObject();
            	if (selected_recipients.isSelected(contact_id, phone_number))
            	{
            		if (!choose_flag)
            			// remove this selected contact
            			selected_recipients.deleteRecipient(contact_id, phone_number);
            	}
            	else
            	{
            		if (choose_flag)
            			// add this contact to selected list
            			selected_recipients.addRecipient(contact_id, phone_number);
            	}
            }
        	// Redraws the visible rows so each contact's checkbox follows the new selection.
        	mAdapter.notifyDataSetChanged();
        	
        	return true;
        }
        
    	contact_id  = cursor.getInt(cursor.getColumnIndex(Phone.CONTACT_ID));
    	phone_number = CommonUtil.emptyIfNull(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
    	selected_recipients = SelectRecipientsActivity.getSelectedRecipientsObject();
    	if (selected_recipients.isSelected(contact_id, phone_number))
    	{
    		// remove this selected contact
    		checkbox.setChecked(false);
    		selected_recipients.deleteRecipient(contact_id, phone_number);
    	}
    	else
    	{
    		// add this contact to selected list
    		checkbox.setChecked(true);
    		selected_recipients.addRecipient(contact_id, phone_number);
    	}

    	return true;
	}

    @Override  
    protected void onResume(){
    	super.onResume();
    	// Other tabs can change the shared selection while this one is hidden, and redrawing
    	// re-reads it for every visible row.
    	if (mAdapter != null)
    		mAdapter.notifyDataSetChanged();
    }
}
