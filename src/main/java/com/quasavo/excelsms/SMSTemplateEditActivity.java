package com.quasavo.excelsms;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Writes a new template into the group it is opened from ("groupId", -1 for all templates), or
 * edits or deletes the template "templateId". RESULT_OK tells the list that something changed.
 */
public class SMSTemplateEditActivity extends EditMultilineTextActivity {
	private static final int MENU_ID_DELETE = 1;
	private long mGroupId;
	private SMSTemplateObject mTemplate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mGroupId = getIntent().getLongExtra("groupId", -1);
		long templateId = getIntent().getLongExtra("templateId", -1);
		if (templateId != -1) {
			mTemplate = ExcelSMSDBHelper.Shared(this).getTemplate(templateId);
		}
		getIntent().putExtra("textLabel", getString(R.string.title_smstemplate));
		getIntent().putExtra("textValue", mTemplate == null ? "" : mTemplate.mMessage);
		super.onCreate(savedInstanceState);
		mButtonDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveTemplate();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mTemplate != null) {
			menu.add(Menu.NONE, MENU_ID_DELETE, Menu.NONE, R.string.delete);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ID_DELETE) {
			ExcelSMSDBHelper.Shared(this).deleteTemplate(mTemplate.mTemplateId);
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Back keeps the edit like Done, so only Cancel drops it. */
	@Override
	public void onBackPressed() {
		saveTemplate();
	}

	private void saveTemplate() {
		String message = mEditTextBody.getText().toString();
		ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared(this);
		if (message.trim().length() > 0 && (mTemplate == null || !message.equals(mTemplate.mMessage))) {
			SMSTemplateObject same = db.getTemplateByDigest(CommonUtil.md5(message), message);
			if (same != null) {
				mTemplate = same;
			} else if (mTemplate != null) {
				mTemplate.mMessage = message;
				db.updateTemplate(mTemplate);
			} else {
				mTemplate = new SMSTemplateObject(-1, "", message);
				db.createTemplate(mTemplate);
			}
			if (mGroupId != -1 && !db.templateIsMemberOfGroup(mTemplate.mTemplateId, mGroupId)) {
				db.addTemplateGroupMember(mGroupId, mTemplate.mTemplateId);
			}
			setResult(RESULT_OK);
		}
		finish();
	}
}
