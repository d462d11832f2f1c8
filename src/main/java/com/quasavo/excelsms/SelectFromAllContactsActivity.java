/*
 * Shows phone-number rows from the contacts provider as a checkable list and records ticks in the
 * selection object shared through SelectRecipientsActivity. showResults runs the query, limiting
 * rows to mobile numbers when the stored recipient choice is amobile and to names or numbers that
 * contain the search text. It then swaps in a new adapter whose rows read their checkbox state
 * from the shared selection. Three broadcast receivers registered in onCreate re-run the search or
 * tick or untick every row, and onDestroy unregisters them and closes the current cursor.
 */
package com.quasavo.excelsms;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

public class SelectFromAllContactsActivity extends ListActivity
{
	static final String TAG = "ExcelSMS";
    private SimpleCursorAdapter mAdapter;
    private BroadcastReceiver mSearchBroadcast;
    private BroadcastReceiver mChooseAllBroadcast;
    private BroadcastReceiver mUnchooseAllBroadcast;
    /**
     * Latest search text; null or empty means no filter.
     */
    private String mQuery;
    /**
     * Cursor behind mAdapter, kept so it can be closed when it is replaced or when the activity is
     * destroyed.
     */
    private Cursor mCurrentCursor;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipientslist);
     
        // Do search.
        mQuery = null;
        // mQuery is still null, so the first list holds every phone row allowed by the recipient
        // choice.
        showResults("");
        
        mSearchBroadcast = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				mQuery = intent.getStringExtra("_query");
				Log.d(TAG, "query=" + mQuery);
				// Without window focus the text is only stored, and it takes effect at the next
				// showResults call.
				if (hasWindowFocus()) 
				{
					Log.d(TAG, "Get Window Focus");
					showResults(mQuery);
				}
			}
		};
		
		registerReceiver(mSearchBroadcast, 
				new IntentFilter("com.quasavo.excelsms.search_contacts"));

		mChooseAllBroadcast = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				int tabId = intent.getIntExtra("_tabid", 0);
				// Only tab 1 acts on this list; a missing extra reads as 0 and is ignored.
				if (tabId == 1)
				{
					chooseAll(true);
				}
			}
			
		};
		
		registerReceiver(mChooseAllBroadcast,
				new IntentFilter("com.quasavo.excelsms.choose_all_contacts"));

		mUnchooseAllBroadcast = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent)
			{
				int tabId = intent.getIntExtra("_tabid", 0);
				if (tabId == 1)
				{
					chooseAll(false);
				}
			}
			
		};
		
		registerReceiver(mUnchooseAllBroadcast, new IntentFilter(
				"com.quasavo.excelsms.unchoose_all_contacts"));    
    }
    
    private void chooseAll(Boolean choosed)
	{
		if (mAdapter != null)
		{
			int count = mAdapter.getCount();
			// Each row is one phone number, so a contact with two numbers is added or removed once
			// per number.
			for (int i = 0; i < count; ++i)
			{
				Cursor cursor = (Cursor) mAdapter.getItem(i);
				int contactId = cursor.getInt(cursor
						.getColumnIndex(Phone.CONTACT_ID));
				String number = CommonUtil.emptyIfNull(cursor.getString(cursor
						.getColumnIndex(Phone.NUMBER)));

				SelectedRecipientsObject selected = SelectRecipientsActivity
						.getSelectedRecipientsObject();
				if (choosed)
				{
					selected.addRecipient(contactId, number);
				}
				else
				{
					selected.deleteRecipient(contactId, number);
				}
			}
			
			// Redraws the rows so their checkboxes match the changed selection.
			mAdapter.notifyDataSetChanged();
		}
	}
    
	@Override
	protected void onResume()
	{
		super.onResume();
		// The selection is held outside this activity, so rows are redrawn from it each time the
		// activity comes back to the front.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mSearchBroadcast);
		unregisterReceiver(mChooseAllBroadcast);
		unregisterReceiver(mUnchooseAllBroadcast);
		if (mCurrentCursor != null)
			mCurrentCursor.close();
	}
    
	// The search text is taken from mQuery, not from the parameter.
	private void showResults(String query) 
	{    	
		String choice = AppSharedPrefs.getRecipientChoice(this);
		Cursor previousCursor = mCurrentCursor;
		String[] projections = new String[]{Phone._ID, 
				Phone.CONTACT_ID, Phone.DISPLAY_NAME,
				Phone.TYPE, Phone.LABEL, Phone.NUMBER};
		
		// The choice is compared ignoring case; only amobile restricts rows to TYPE_MOBILE, and
		// any other value lists every phone type.
		if (choice.compareToIgnoreCase("amobile") == 0)
		{
			if (mQuery != null && mQuery.length() != 0)
			{
				// The search text is bound as arguments wrapped in %, so it matches anywhere in
				// the name or number, e.g. 555 matches any number containing 555; rows are sorted
				// by the alternative sort key.
				String s1 = Phone.DISPLAY_NAME + " LIKE ?";
				String s2 = Phone.NUMBER + " LIKE ?";
				mCurrentCursor = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						projections,
						Phone.TYPE + " = " + Phone.TYPE_MOBILE + " and (" + s1
								+ " or " + s2 + ")",
						new String[]
						{ "%" + mQuery + "%", "%" + mQuery + "%" },
						Phone.SORT_KEY_ALTERNATIVE + " asc");
			}
			else
			{
				mCurrentCursor = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						projections, Phone.TYPE + " = " + Phone.TYPE_MOBILE,
						null, 
						Phone.SORT_KEY_ALTERNATIVE + " asc");
			}
		}
		else
		{
			if (mQuery != null && mQuery.length() != 0)
			{
				String s1 = Phone.DISPLAY_NAME + " LIKE ?";
				String s2 = Phone.NUMBER + " LIKE ?";
				mCurrentCursor = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						projections, 
						s1 + " or " + s2,
						new String[]
						{ "%" + mQuery + "%", "%" + mQuery + "%" }, 
						Phone.SORT_KEY_ALTERNATIVE + " asc");
			}
			else
			{
				mCurrentCursor = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						projections, null, null, 
						Phone.SORT_KEY_ALTERNATIVE + " asc");				
			}
		}
		
		// Each search creates a new cursor and adapter. The previous cursor is closed once the new
		// adapter is in place.
		mAdapter = new SimpleCursorAdapter(this,
				R.layout.recipients_listitem, 
				mCurrentCursor,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER },
				new int[] { R.id.recipientname, R.id.recipientphonenumber }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base adapter binds only name and number; this override rewrites the number
				// with its type label and looks up nickname and job title by contact id on every
				// draw.
				View result = super.getView(position, convertView, parent);

				TextView phoneView = (TextView) result.findViewById(R.id.recipientphonenumber);
				Cursor cursor = (Cursor) getItem(position);
				int contactId = cursor.getInt(cursor.getColumnIndex(Phone.CONTACT_ID));
				int phoneType = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
				String phoneLabel = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
				String number = CommonUtil.emptyIfNull(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
				
				String label = RecipientObject.phoneNumberType2Label(phoneType, phoneLabel);
				phoneView.setText(String.format("%s: %s", label, number));
				
				TextView nickNameView = (TextView) result
						.findViewById(R.id.recipientnickname);
				String nickName = RecipientObject.getNickName(SelectFromAllContactsActivity.this, contactId);
				nickNameView.setText(nickName);
				
				TextView jobTitleView = (TextView) result
						.findViewById(R.id.recipientjobtitle);
				String jobTitle = RecipientObject.getJobTitle(SelectFromAllContactsActivity.this, contactId);
				jobTitleView.setText(jobTitle);
				SelectedRecipientsObject selected = SelectRecipientsActivity
						.getSelectedRecipientsObject();
				
				CheckBox selectBox = (CheckBox) result
						.findViewById(R.id.recipientcheckbox);
				// The checkbox is set on both branches because recycled row views keep the state
				// of the row they showed before.
				if (selected.isSelected(contactId, number))
				{
					selectBox.setChecked(true);
				}
				else
				{
					selectBox.setChecked(false);
				}
				return result;
			}
		};

		setListAdapter(mAdapter);
		if (previousCursor != null)
			previousCursor.close();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		int contactId = cursor.getInt(cursor
				.getColumnIndex(Phone.CONTACT_ID));
		String number = CommonUtil.emptyIfNull(cursor.getString(cursor
				.getColumnIndex(Phone.NUMBER)));

		SelectedRecipientsObject selected = SelectRecipientsActivity
				.getSelectedRecipientsObject();
		CheckBox selectBox = (CheckBox) v
				.findViewById(R.id.recipientcheckbox);
		// A tap toggles the pair: the checkbox flips at once and the selection is updated to
		// match, without redrawing the list.
		if (selected.isSelected(contactId, number))
		{
			selectBox.setChecked(false);
			selected.deleteRecipient(contactId, number);
		}
		else
		{
			selectBox.setChecked(true);
			selected.addRecipient(contactId, number);
		}
	}
}
