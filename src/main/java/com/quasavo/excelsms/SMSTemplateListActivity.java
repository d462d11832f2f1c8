/*
 * Shows the template ids of one group, or of every template when groupId is -1 or absent. The user
 * can add or edit a template, delete every listed template, or delete the group once it is empty.
 * Each row loads its template from the database to show the message. Each change made here, and
 * each RESULT_OK from SMSTemplateEditActivity, goes through refreshList, which reloads the ids and
 * rebuilds the menu so the delete actions match the list.
 */
package com.quasavo.excelsms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class SMSTemplateListActivity extends ListActivity {
	private List<Long> mTemplates;
	private TemplateListAdapter mAdapter;
	private long mGroupId;
	private String mGroupName;
	/**
	 * Kept from onCreateOptionsMenu so that invalidOptionsMenuHelper can rebuild the menu on
	 * versions without invalidateOptionsMenu.
	 */
	private Menu mOptionsMenu;

	private static int REQUESTCODE_EDITTEMPLATE = 1;
	private static int ALL_TEMPLATES_ID = -1;

	// / Action bar callback
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Save menu to member for later MenuItem update
		mOptionsMenu = menu;

		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_template_list, menu);

		return super.onCreateOptionsMenu(menu);
	}

// / Update action bar on the fly
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItemDeleteAll = menu.findItem(R.id.action_template_list_delete_all);
		MenuItem menuItemDeleteGroup = menu.findItem(R.id.action_template_list_delete_group);
		// The two delete actions exclude each other. A non-empty list offers "delete all", and an
		// empty list offers "delete group", except in the all-templates view. For example, groupId
		// 5 with no templates shows only "delete group", and groupId -1 with no templates shows
		// neither.
		if (mTemplates == null || mTemplates.size() == 0) {
			menuItemDeleteAll.setEnabled(false).setVisible(false);
			if (mGroupId == ALL_TEMPLATES_ID) {
				menuItemDeleteGroup.setEnabled(false).setVisible(false);
			} else {
				menuItemDeleteGroup.setEnabled(true).setVisible(true);
			}
		} else {
			menuItemDeleteAll.setEnabled(true).setVisible(true);
			menuItemDeleteGroup.setEnabled(false).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressLint("NewApi")
	private void invalidOptionsMenuHelper() {
		// From Honeycomb on, invalidateOptionsMenu asks the system to rebuild the menu. On earlier
		// versions the saved menu is cleared and inflated again directly.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		} else if (mOptionsMenu != null) {
			mOptionsMenu.clear();
			onCreateOptionsMenu(mOptionsMenu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		int itemId = item.getItemId();
		if (itemId == R.id.action_template_list_add) {
			Intent intent = new Intent().setClass(this, SMSTemplateEditActivity.class);
			// A new template gets only the groupId extra and no templateId.
			intent.putExtra("groupId", mGroupId);
			startActivityForResult(intent, REQUESTCODE_EDITTEMPLATE);
		} else if (itemId == R.id.action_template_list_delete_all) {
			// Setup Alert Dialog
			DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Deletes by the ids currently listed, so in the all-templates view this
					// removes every template.
					for (int i = 0; i < mTemplates.size(); ++i) {
						long templateId = mTemplates.get(i);
						ExcelSMSDBHelper.Shared(SMSTemplateListActivity.this).deleteTemplate(templateId);
					}

					// Reloads the now empty list and rebuilds the menu, which swaps "delete all"
					// for "delete group".
					refreshList();
				}
			};
			DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Just cancel and close dialog
				}
			};
			AlertDialog alertDialog = new AlertDialog.Builder(
					new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault)).create();
			alertDialog.setMessage(getString(R.string.do_you_want_to_delete_all_templates));
			alertDialog.setButton(getString(R.string.ok), okButtonListener);
			alertDialog.setButton2(getString(R.string.cancel), cancelButtonListener);
			alertDialog.setCancelable(true);
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.setTitle(getString(R.string.action_template_list_delete_all));
			alertDialog.show();
		} else if (itemId == R.id.action_template_list_delete_group) {
			// Reachable only when the list is empty and the id is a stored group's, as set up in
			// onPrepareOptionsMenu.
			ExcelSMSDBHelper.Shared(this).deleteTemplateGroup(mGroupId);

			setResult(Activity.RESULT_OK, getIntent());
			finish();
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	// / Android activity life cycle callback
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_templatelist);

		Intent intent = getIntent();
		Bundle extra = intent.getExtras();
		// Missing extras fall back to the all-templates id and an empty title.
		if (extra != null && extra.containsKey("groupId")) {
			mGroupId = extra.getLong("groupId");
		} else {
			mGroupId = ALL_TEMPLATES_ID;
		}
		if (extra != null && extra.containsKey("groupName")) {
			mGroupName = extra.getString("groupName");
		} else {
			mGroupName = "";
		}
		this.setTitle(mGroupName);

		fetchData();

		mAdapter = new TemplateListAdapter(this, R.layout.template_listitem, mTemplates);
		setListAdapter(mAdapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Adapter items are template ids, unboxed here. The edit screen receives both the
				// template id and the current group id.
				long templateId = (Long) ((Adapter) parent.getAdapter()).getItem(position);
				Intent intent = new Intent().setClass(SMSTemplateListActivity.this, SMSTemplateEditActivity.class);
				intent.putExtra("templateId", templateId);
				intent.putExtra("groupId", mGroupId);
				startActivityForResult(intent, REQUESTCODE_EDITTEMPLATE);
			}
		});
	}

	// / Fetch template data
	public void fetchData() {
		// An id of -1 loads every template; any other id loads only that group's templates.
		if (mGroupId == ALL_TEMPLATES_ID) {
			mTemplates = ExcelSMSDBHelper.Shared(this).fetchAllTemplates();
		} else {
			mTemplates = ExcelSMSDBHelper.Shared(this).fetchTemplatesInGroup(mGroupId);
		}
	}

	// / Refresh list data
	public void refreshList() {
		if (mAdapter != null) {
			// The adapter keeps the list it was built with. clear empties that list, fetchData
			// then points mTemplates at a new list, and addAll copies those ids back into the
			// adapter's list.
			mAdapter.clear();
			fetchData();
			mAdapter.addAll(mTemplates);
			mAdapter.notifyDataSetChanged();

			// Needed because which delete action shows depends on whether the list is empty.
			invalidOptionsMenuHelper();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQUESTCODE_EDITTEMPLATE == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				refreshList();
			}
		}
	}

	/**
	 * Every back exit reports RESULT_OK, whether or not any templates changed.
	 */
	@Override
	// / Handle back key press (even swipe back)
	public void onBackPressed() {
		// Return with Activity.RESULT_OK
		setResult(Activity.RESULT_OK, getIntent());
		super.onBackPressed();
	}

	// / Custom list adapter
	public class TemplateListAdapter extends ArrayAdapter<Long> {
		private int resourceId;
		private Context mContext;

		public TemplateListAdapter(Context context, int textViewResourceId, List<Long> objects) {
			super(context, textViewResourceId, objects);
			resourceId = textViewResourceId;
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			long templateId = getItem(position);
			// Each time a row is drawn, it costs one database lookup, and the row shows only the
			// message body.
			SMSTemplateObject templateObj = ExcelSMSDBHelper.Shared(SMSTemplateListActivity.this).getTemplate(templateId);
			LinearLayout groupListItem = new LinearLayout(getContext());
			String serviceName = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(serviceName);
			vi.inflate(resourceId, groupListItem, true);

			TextView tvMessageBody = (TextView) groupListItem.findViewById(R.id.messagebody);

			tvMessageBody.setText(templateObj.mMessage);

			return groupListItem;
		}
	}

}
