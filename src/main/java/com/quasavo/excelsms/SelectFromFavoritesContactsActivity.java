/*
 * Lists the phone rows of starred contacts, optionally only mobile ones, and lets the user tick
 * them into the selection shared with the other recipient tabs. Each row shows the type label and
 * number, nickname, job title and a checkbox taken from that shared selection. A tap toggles one
 * row. Choose-all and unchoose-all broadcasts from SelectRecipientsActivity are tagged with the
 * current tab, and they add or remove every row when the tag is the favorites tab. The receivers
 * are registered in onCreate and unregistered in onDestroy, which also closes the cursor.
 */
package com.quasavo.excelsms;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

public class SelectFromFavoritesContactsActivity extends ListActivity {
	static final String TAG = "ExcelSMS";

	private SimpleCursorAdapter mAdapter;
	private BroadcastReceiver mChooseAllBroadcast;
	private BroadcastReceiver mUnchooseAllBroadcast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_recipientslist);

        String sort_key_name = "sort_key_alt";
        
        final Cursor cur_contacts;
    	// When the stored recipient choice equals "amobile", ignoring case, the filter also keeps
    	// only rows with data2 = 2. data2 is the column behind Phone.TYPE and 2 is
    	// Phone.TYPE_MOBILE. Otherwise every phone row of a starred contact is listed.
    	if (AppSharedPrefs.getRecipientChoice(SelectFromFavoritesContactsActivity.this).compareToIgnoreCase("amobile") == 0) {
            cur_contacts = this.getContentResolver().query(Phone.CONTENT_URI,
                		null,
                		Contacts.STARRED + "= 1 and data2 = 2",
                		null,
                		sort_key_name + " asc");
    	} else {
            cur_contacts = this.getContentResolver().query(Phone.CONTENT_URI,
            		null,
            		Contacts.STARRED + "= 1",
            		null,
            		sort_key_name + " asc");
    	}

        mAdapter = new SimpleCursorAdapter(this,
            	R.layout.recipients_listitem, 
            	cur_contacts, 
            	new String[] {Contacts.DISPLAY_NAME, Phone.NUMBER}, 
            	new int[] {R.id.recipientname, R.id.recipientphonenumber}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView moves the cursor to this position and binds name and number from
                // the column mapping. The code below then overwrites the number text and fills the
                // other fields.
                View row = super.getView(position, convertView, parent);
                TextView tv;
                Cursor contact_cur = (Cursor)getItem(position);

                tv = (TextView)row.findViewById(R.id.recipientphonenumber);
                int contact_id  = contact_cur.getInt(contact_cur.getColumnIndex(Phone.CONTACT_ID));
                int data2       = contact_cur.getInt(contact_cur.getColumnIndex(Phone.TYPE));
                String data3    = contact_cur.getString(contact_cur.getColumnIndex(Phone.LABEL));
                String phone_number = CommonUtil.emptyIfNull(contact_cur.getString(contact_cur.getColumnIndex(Phone.NUMBER)));
                String phone_type = RecipientObject.phoneNumberType2Label(data2, data3);
                // The number is shown as "label: number", with the label built from Phone.TYPE and
                // Phone.LABEL.
                tv.setText(String.format("%s: %s", phone_type , phone_number));
                
                tv = (TextView)row.findViewById(R.id.recipientnickname);
                // Nickname and job title are looked up by contact id each time a row is bound.
                String nickname = RecipientObject.getNickName(SelectFromFavoritesContactsActivity.this, contact_id);
                tv.setText(nickname);
                
                tv = (TextView)row.findViewById(R.id.recipientjobtitle);
                String jobtitle = RecipientObject.getJobTitle(SelectFromFavoritesContactsActivity.this, contact_id);
                tv.setText(jobtitle);
                
                SelectedRecipientsObject selected_recipients = SelectRecipientsActivity.getSelectedRecipientsObject();
                CheckBox ckb = (CheckBox)row.findViewById(R.id.recipientcheckbox);
                // Both branches are needed because rows are recycled through convertView, and a
                // reused row would otherwise keep the previous contact's tick.
                if (selected_recipients.isSelected(contact_id, phone_number))
                	ckb.setChecked(true);
                else
                	ckb.setChecked(false);
                
                return row;
            }
        };
        
        setListAdapter(mAdapter);

        mChooseAllBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	// A missing extra reads as 0, which never matches TAB_ALL_FAVORITES. The tag sent
            	// is the host's current tab index, and favorites is the third tab added, index 2,
            	// equal to TAB_ALL_FAVORITES.
            	int tabid = intent.getIntExtra("_tabid", 0);
				if (tabid == SelectRecipientsActivity.TAB_ALL_FAVORITES)
					chooseAll(true);
            }
        };
        registerReceiver(mChooseAllBroadcast, new IntentFilter(SelectRecipientsActivity.ACTION_CHOOSE_ALL_CONTACTS));

        mUnchooseAllBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	int tabid = intent.getIntExtra("_tabid", 0);
				if (tabid == SelectRecipientsActivity.TAB_ALL_FAVORITES)
					chooseAll(false);
            }
        };
        registerReceiver(mUnchooseAllBroadcast, new IntentFilter(SelectRecipientsActivity.ACTION_UNCHOOSE_ALL_CONTACTS));
    }

    /**
     * Applies flag to every row: true adds each number and false removes it. Adding a number that
     * is already selected only replaces its map entry, and removing one that is not selected
     * changes nothing.
     */
    private void chooseAll(Boolean flag){
    	if (mAdapter == null)
    		return;
    	
    	for(int k = 0; k < mAdapter.getCount(); k += 1) {
    		// getItem moves the adapter's cursor to row k and returns that cursor, so its values
    		// are read before the next iteration moves it again.
    		Cursor cursor = (Cursor)mAdapter.getItem(k);
    	    int contact_id;
    	    String phone_number;
    	    SelectedRecipientsObject selected_recipients;
    	
    	    contact_id  = cursor.getInt(cursor.getColumnIndex(Phone.CONTACT_ID));
    	    phone_number = CommonUtil.emptyIfNull(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
    	    selected_recipients = SelectRecipientsActivity.getSelectedRecipientsObject();
    	    if (flag)
    	    	// add this contact to selected list
    	    	selected_recipients.addRecipient(contact_id, phone_number);
    	    else
    	    	// remove this contact from selected list
    	    	selected_recipients.deleteRecipient(contact_id, phone_number);
    	}
    	// The loop changes only the selection, and this redraw is what updates the checkboxes.
    	mAdapter.notifyDataSetChanged();
    }
    
    @Override  
    protected void onListItemClick(ListView l, View v, int position, long id) {          
	    Cursor cursor = (Cursor)mAdapter.getItem(position);
	    int contact_id;
	    String phone_number;
	    SelectedRecipientsObject selected_recipients;
	
	    contact_id  = cursor.getInt(cursor.getColumnIndex(Phone.CONTACT_ID));
	    phone_number = CommonUtil.emptyIfNull(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));

	    selected_recipients = SelectRecipientsActivity.getSelectedRecipientsObject();
		CheckBox ckb = (CheckBox)v.findViewById(R.id.recipientcheckbox);
	    // The selection is keyed by phone number, so the checkbox follows the shared object rather
	    // than the box's current state.
	    if (selected_recipients.isSelected(contact_id, phone_number)) {
	    	// remove this selected contact
	    	ckb.setChecked(false);
	    	selected_recipients.deleteRecipient(contact_id, phone_number);
	    } else {
	    	// add this contact to selected list
	    	ckb.setChecked(true);
	    	selected_recipients.addRecipient(contact_id, phone_number);
	    }
    }
	
    @Override  
    protected void onResume(){
    	super.onResume();
    	// Redraws to pick up selections changed in other tabs while this one was hidden.
    	if (mAdapter != null)
    		mAdapter.notifyDataSetChanged();
    }

    @Override  
    protected void onDestroy(){
    	super.onDestroy();
		// Pairs with the two registerReceiver calls in onCreate, and changeCursor(null) then
		// closes the contacts cursor the adapter holds.
		unregisterReceiver(mChooseAllBroadcast);
		unregisterReceiver(mUnchooseAllBroadcast);
		mAdapter.changeCursor(null);
    }
}
