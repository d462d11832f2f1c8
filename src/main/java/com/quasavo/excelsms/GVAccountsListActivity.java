/*
 * Manages the list of linked Google Voice accounts, shown with a trailing "add account" row and a
 * footer note. Tapping the add row opens a picker of device Google accounts that are not yet
 * linked. Confirming a choice builds a GVMessageHelper, and gvLink runs its link() on a worker
 * thread. The result is posted to mHandle, which on success adds the name to mAccounts, saves the
 * list to AppSharedPrefs and refreshes the rows. Tapping an account opens an options dialog whose
 * single action removes it, and that path also saves and refreshes.
 */
package com.quasavo.excelsms;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.excelsms.send_message.GVMessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GVAccountsListActivity extends ListActivity {
	/**
	 * Stored under the "action" key of the options dialog's row and compared in that dialog's
	 * click listener.
	 */
	public static final int ACTION_UNCHOOSE_ACCOUNT = 1;
	
	/**
	 * Values for Message.what, sent by gvLink's worker thread to mHandle.
	 */
	static final int HANDLER_LINK_OK = 1;
	static final int HANDLER_LINK_FAIL = 2;
	
	/**
	 * In-memory copy of the linked account names, loaded in onCreate; every change is written back
	 * to the prefs as an array, followed by refreshList.
	 */
	private List<String> mAccounts;
	/**
	 * Spinner shown by gvLink; the handler dismisses it and clears the field on either outcome.
	 */
	private ProgressDialog mDialog;
	/**
	 * Set by the picker's OK button just before gvLink; read by the worker thread and by the
	 * success branch of the handler.
	 */
	private GVMessageHelper mGVMessage;

	private AccountsListAdapter	mAdapter;

	/**
	 * Created without an explicit Looper while the activity is constructed, so handleMessage runs
	 * on that thread and can safely touch dialogs and the adapter.
	 */
	Handler	mHandle				= new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_LINK_OK:
					if (mDialog != null) {
						mDialog.dismiss();
					}
					mDialog = null;									
					
					if (mGVMessage != null && mGVMessage.getAccount() != null) {
						Boolean	found = false;
						for (int n = 0; n < mAccounts.size(); n++) {
							if (mAccounts.get(n).equalsIgnoreCase(mGVMessage.getAccount())) {
								found = true;
								break;
							}
						}
						if (found == false) {
							mAccounts.add(mGVMessage.getAccount());
						}

						String[] accounts = mAccounts.toArray(new String[mAccounts.size()]);
						AppSharedPrefs.setGoogleVoiceAccounts(GVAccountsListActivity.this, accounts);
						refreshList();
					}
										
					break;
				case HANDLER_LINK_FAIL:
					if (mDialog != null) {
						mDialog.dismiss();
					}
					mDialog = null;
					
					// The worker thread puts getLastError() here; a null error falls back to the
					// generic failure text.
					String message = (String) msg.obj;
					if (message == null) {
						message = getString(R.string.link_googlevoice_account_fail);
					}

					DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					};
					
					AlertDialog	alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(
							GVAccountsListActivity.this, android.R.style.Theme_DeviceDefault)).create();					
					alertDialog.setMessage(message);
					alertDialog.setButton(getString(R.string.ok), okButtonListener);
					alertDialog.setTitle(getString(R.string.pref_title_google_voice_accounts));
					alertDialog.show();
					break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.pref_title_google_voice_accounts);

		// Initialize vars.
		getIntent();
		
		// Null when nothing has been stored yet, which leaves mAccounts empty so only the add row
		// appears.
		String[] linked_accounts = AppSharedPrefs.getGoogleVoiceAccounts(this);
		mAccounts = new ArrayList<String>();
		
		if (linked_accounts != null) {
			for (String linked_account: linked_accounts) {
				mAccounts.add(linked_account);
			}
		}
		mGVMessage = null;

		// Init adapter
		ListView listView = getListView();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Add a footer with a note about Google Voice
		View footerView = inflater.inflate(R.layout.footer_sendsms, null, false);
		TextView noteTextView = (TextView) footerView.findViewById(R.id.textNotes);
		String message = getString(R.string.google_voice_note);
		noteTextView.setText(message);
		listView.addFooterView(footerView);

		// Init adapter
		ArrayList<String> accounts = new ArrayList<String>(mAccounts);
		accounts.add(getString(R.string.add_googlevoice_account));
		mAdapter = new AccountsListAdapter(this, R.layout.single_listitem, accounts);
		setListAdapter(mAdapter);
		
		// Tapping the last entry adds an account, tapping an account shows its options
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows 0 to size-1 are accounts, row size is the add entry, and higher positions
				// are the footer. For example, with 2 accounts, positions 0 and 1 are accounts, 2
				// is add, and 3 (the footer) is ignored.
				if (position < 0 || position > mAccounts.size())
					return;

				String account = (String) parent.getAdapter().getItem(position);

				// The add row is recognised by comparing its text to the label string, not by its
				// position.
				if (account.equals(getString(R.string.add_googlevoice_account)) == true) {
					chooseGoogleVoiceAccount();
				} else {
					unchooseGoogleVoiceAccount(account);

				}
			}
		});
	}
	
	/**
	 * Rebuilds the rows from mAccounts plus the add label, clearing first so no stale names
	 * remain; does nothing before onCreate has created the adapter.
	 */
	public void refreshList() {
		if (mAdapter != null) {
			mAdapter.clear();
			ArrayList<String> accounts = new ArrayList<String>(mAccounts);
			accounts.add(getString(R.string.add_googlevoice_account));
			mAdapter.addAll(accounts);
			mAdapter.notifyDataSetChanged();
		}
	}

	// Adapter showing one account name per row
	public class AccountsListAdapter extends ArrayAdapter<String> {
		private int		resourceId;
		private Context	mContext;

		public AccountsListAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			resourceId = textViewResourceId;
			mContext = context;
		}

		/*
		 * Always builds a new row showing the account name.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String account = getItem(position);
			LinearLayout listItem = new LinearLayout(getContext());

			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(resourceId, listItem, true);

			TextView accountTextView = (TextView) listItem.findViewById(R.id.title);
			accountTextView.setText(account);

			return listItem;
		}
	}

	public void chooseGoogleVoiceAccount() {
		@SuppressWarnings("unused")
		Dialog dDialog = new Dialog(this);

		AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_DeviceDefault));
		final ListView listView = new ListView(this);
		final List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
		final SimpleAdapter adapter;
		
		AccountManager manager = AccountManager.get(this);
		// Only accounts of the "com.google" type are offered.
		final Account accounts[] = manager.getAccountsByType("com.google");

		if (accounts == null || accounts.length == 0) {
			Toast error = Toast.makeText(GVAccountsListActivity.this,
					getString(R.string.not_found_google_account), Toast.LENGTH_LONG);
			error.show();
			return;
		}
		
		// Drops device accounts that are already linked, case-insensitively. For example, if the
		// device has 3 accounts and 1 is linked, 2 are offered.
		ArrayList<String>	availableAccounts = new ArrayList<String>();
		for (int n = 0; n < accounts.length; n++) {
			Boolean	found = false;
			for (String linked_account: mAccounts) {
				if (accounts[n].name.equalsIgnoreCase(linked_account)) {
					found = true;
					break;
				}
			}
			if (found == false) {
				availableAccounts.add(accounts[n].name);
			}
		}
		
		if (availableAccounts.size() == 0) {
			Toast error = Toast.makeText(this, getString(R.string.chosen_all_google_account), Toast.LENGTH_LONG);
			error.show();
			return;
		}

		// Each row is a map that SimpleAdapter binds by key: "title" goes to the text view and the
		// Boolean under "checked" goes to the checkbox.
		for (int n = 0; n < availableAccounts.size(); n++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", availableAccounts.get(n));
			map.put("checked", Boolean.valueOf(false));
			myData.add(map);
		}

		adapter = new SimpleAdapter(this, myData, R.layout.single_propertyitem, new String[] {
				"title", "checked" }, new int[] { R.id.propertytitle, R.id.propertycheckbox });

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				
				// Single selection is kept by clearing every flag and then setting the tapped row.
				// The item from getItemAtPosition is the same map object held in myData, so
				// notifyDataSetChanged shows the change.
				for (int n = 0; n < myData.size(); n++) {
					HashMap<String, Object> map = (HashMap<String, Object>) myData.get(n);
					map.put("checked", false);
				}
				HashMap<String, Object> map = (HashMap<String, Object>) listView.getItemAtPosition(position);
				map.put("checked", true);
				adapter.notifyDataSetChanged();				
			}
		});

		bDialog.setView(listView);
		bDialog.setTitle(getString(R.string.choose_googlevoice_account));
		bDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
		bDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Links only the first checked row. If no row was tapped, nothing is linked and
				// the dialog simply closes.
				for (int n = 0; n < myData.size(); n++) {
					HashMap<String, Object> map = (HashMap<String, Object>) myData.get(n);
					Boolean checked = (Boolean) map.get("checked");
					if (checked.booleanValue() == true) {
						String accountName = (String) map.get("title");
						mGVMessage = new GVMessageHelper(GVAccountsListActivity.this, accountName, "");
						gvLink();
						break;
					}
				}
			}
		});
		
		Dialog aDialog = bDialog.create();
		// Back and outside taps are disabled, so the dialog closes only through its two buttons.
		aDialog.setCancelable(false);
		aDialog.setCanceledOnTouchOutside(false);				
		aDialog.show();
	}

	public void unchooseGoogleVoiceAccount(final String accountName) {
		AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_DeviceDefault));
		final ListView listView = new ListView(this);

		final List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", getString(R.string.action_unchoose_googlevoice_account));
		map.put("action", ACTION_UNCHOOSE_ACCOUNT);
		myData.add(map);

		bDialog.setView(listView);
		bDialog.setTitle(getString(R.string.googlevoice_account_options));
		// The dialog is created before the click listener so the listener can capture it and close
		// it after an action.
		final Dialog aDialog = bDialog.create();

		SimpleAdapter adapter = new SimpleAdapter(this, myData, R.layout.single_listitem,
				new String[] { "title" }, new int[] { R.id.title });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> map = (HashMap<String, Object>) listView.getItemAtPosition(position);
			
				int action = ((Integer) map.get("action")).intValue();
				
				if (action == ACTION_UNCHOOSE_ACCOUNT) {
					// Removes only the first case-insensitive match; the list is saved and
					// refreshed even if nothing matched.
					for (int n = 0; n < mAccounts.size(); n++) {
						if (mAccounts.get(n).equalsIgnoreCase(accountName)) {
							mAccounts.remove(n);
							break;
						}
					}
					
					String	accounts[] = mAccounts.toArray(new String[mAccounts.size()]);
					AppSharedPrefs.setGoogleVoiceAccounts(GVAccountsListActivity.this, accounts);
					refreshList();
				}
				
				// Runs for any tapped row, so the options dialog always closes after one choice.
				aDialog.cancel();
			}
		});
		aDialog.show();
	}
	
	/**
	 * Requires mGVMessage to be set. The spinner cannot be cancelled, so no second link can start
	 * while one is running. link() runs on a separate thread to keep it off the UI thread, and its
	 * outcome returns through mHandle, which updates the UI on the handler's thread.
	 */
	public void gvLink() {
		mDialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);				
		mDialog.setMessage(getString(R.string.wait_for_link_googlevoice_account));
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.show();

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Boolean result = mGVMessage.link();
				if (result == true) {
					Message msg = new Message();
					msg.what = HANDLER_LINK_OK;
					mHandle.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = HANDLER_LINK_FAIL;
					msg.obj = mGVMessage.getLastError();
					mHandle.sendMessage(msg);
				}
			}
		});
		thread.start();
	}
}
