package com.quasavo.excelsms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

/**
 * The template groups of Settings: tapping a group opens its templates, the menu adds a group
 * and a long press renames or deletes one. Deleting a group keeps its templates.
 */
public class SMSTemplateGroupListActivity extends SMSTemplateGroupChooseActivity {
	private static final int REQUESTCODE_TEMPLATES = 2;
	private static final int MENU_ID_ADD_GROUP = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SMSTemplateGroupObject groupObj = mAdapter.getItem(position);
				Intent intent = new Intent().setClass(SMSTemplateGroupListActivity.this, SMSTemplateListActivity.class);
				intent.putExtra("groupId", groupObj.mGroupId);
				intent.putExtra("groupName", groupObj.mGroupName);
				startActivityForResult(intent, REQUESTCODE_TEMPLATES);
			}
		});
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final SMSTemplateGroupObject groupObj = mAdapter.getItem(position);
				if (groupObj.mGroupId == -1) {
					return false;
				}
				new AlertDialog.Builder(new ContextThemeWrapper(SMSTemplateGroupListActivity.this,
						android.R.style.Theme_DeviceDefault))
						.setTitle(groupObj.mGroupName)
						.setItems(new String[] { getString(R.string.rename), getString(R.string.delete) },
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (which == 0) {
											editGroupName(groupObj);
										} else {
											ExcelSMSDBHelper.Shared(SMSTemplateGroupListActivity.this)
													.deleteTemplateGroup(groupObj.mGroupId);
											refreshList();
										}
									}
								}).show();
				return true;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ID_ADD_GROUP, Menu.NONE, R.string.add_template_group)
				.setIcon(android.R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ID_ADD_GROUP) {
			editGroupName(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Asks for a group's name: a new group when groupObj is null, else a rename. */
	private void editGroupName(final SMSTemplateGroupObject groupObj) {
		final EditText editName = new EditText(this);
		editName.setSingleLine();
		if (groupObj != null) {
			editName.setText(groupObj.mGroupName);
		}
		new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault))
				.setTitle(groupObj == null ? R.string.add_template_group : R.string.rename)
				.setView(editName)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = editName.getText().toString().trim();
						ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared(SMSTemplateGroupListActivity.this);
						if (name.length() == 0 || db.getTemplateGroupByName(name) != null) {
							return;
						}
						if (groupObj == null) {
							db.createTemplateGroup(new SMSTemplateGroupObject(-1, name));
						} else {
							groupObj.mGroupName = name;
							db.updateTemplateGroup(groupObj);
						}
						refreshList();
					}
				}).show();
	}

	private void refreshList() {
		mAdapter.clear();
		fetchData();
		mAdapter.addAll(mGroups);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUESTCODE_TEMPLATES && resultCode == RESULT_OK) {
			refreshList();
		}
	}
}
