/*
 * Lists the stored template groups sorted by name, with an "all templates" entry pinned first, and
 * opens SMSTemplateChooseActivity for the tapped group. onCreate calls fetchData before it builds
 * the adapter, because the adapter is bound to the mGroups list that fetchData creates. When the
 * chooser returns RESULT_OK, any "message" extra it sends is copied onto this activity's own
 * launch intent and returned to its caller, and this screen then closes.
 */
package com.quasavo.excelsms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SMSTemplateGroupChooseActivity extends ListActivity {
	List<SMSTemplateGroupObject> mGroups;
	GroupListAdapter mAdapter;

	/**
	 * Request code for the chooser launch, so onActivityResult acts only on that result.
	 */
	private static int REQUESTCODE_TEMPLATELIST = 1;
	/**
	 * Id of the "all templates" entry, which is sent as the groupId extra the same way a stored
	 * group's id is.
	 */
	private static int ALL_TEMPLATES_ID = -1;

	@Override
	// / Android activity life cycle callback
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setTitle(R.string.title_smstemplate);

		fetchData();

		mAdapter = new GroupListAdapter(this, R.layout.template_group_listitem, mGroups);
		setListAdapter(mAdapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row's group id and name go to the chooser as the "groupId" and
				// "groupName" extras.
				SMSTemplateGroupObject groupObj = (SMSTemplateGroupObject) ((Adapter) parent.getAdapter()).getItem(position);
				Intent intent = new Intent().setClass(SMSTemplateGroupChooseActivity.this, SMSTemplateChooseActivity.class);
				intent.putExtra("groupId", groupObj.mGroupId);
				intent.putExtra("groupName", groupObj.mGroupName);
				startActivityForResult(intent, REQUESTCODE_TEMPLATELIST);
			}
		});
	}

	// / Fetch template group data
	public void fetchData() {
		mGroups = ExcelSMSDBHelper.Shared(this).fetchAllTemplateGroups();
		// Sorting runs before the insert below, so the "all templates" entry is never sorted and
		// stays at index 0.
		Collections.sort(mGroups, templateGroupComparator);

		SMSTemplateGroupObject allTemplatesObj = new SMSTemplateGroupObject(ALL_TEMPLATES_ID, getString(R.string.alltemplates));
		// Only this entry gets its template id list filled here, which gives its row a count.
		allTemplatesObj.mTemplateIds = ExcelSMSDBHelper.Shared(this).fetchAllTemplates();
		mGroups.add(0, allTemplatesObj);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQUESTCODE_TEMPLATELIST == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String message = bundle.getString("message");
					if (message != null) {
						// The message travels back on the intent that started this activity.
						// Without a message, finish below runs with no result set.
						getIntent().putExtra("message", message);
						setResult(Activity.RESULT_OK, getIntent());
					}
				}

				finish();
			}
		}
	}

	// / Custom list adapter
	public class GroupListAdapter extends ArrayAdapter<SMSTemplateGroupObject> {
		private int resourceId;
		private Context mContext;

		public GroupListAdapter(Context context, int textViewResourceId, List<SMSTemplateGroupObject> objects) {
			super(context, textViewResourceId, objects);
			resourceId = textViewResourceId;
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SMSTemplateGroupObject groupObj = getItem(position);
			// Each call inflates a new row into a new LinearLayout, and convertView is not reused.
			LinearLayout groupListItem = new LinearLayout(getContext());
			String serviceName = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(serviceName);
			vi.inflate(resourceId, groupListItem, true);

			TextView tvGroupName = (TextView) groupListItem.findViewById(R.id.groupname);
			TextView tvMemberCount = (TextView) groupListItem.findViewById(R.id.membercount);

			tvGroupName.setText(groupObj.mGroupName);
			// When a group has zero or null template ids, the count view keeps whatever text the
			// layout gives it.
			if (groupObj.getTemplatesCount() > 0) {
				tvMemberCount.setText(String.format("%d", groupObj.getTemplatesCount()));
			}

			return groupListItem;
		}
	}
	
	/**
	 * Orders groups by name, ignoring case, with named groups before unnamed ones. For example,
	 * "beta", null, "Alpha" sorts to "Alpha", "beta", null.
	 */
	private final Comparator<Object> templateGroupComparator = new Comparator<Object>(){
        public final int compare( Object a, Object b ) {
        	SMSTemplateGroupObject x = (SMSTemplateGroupObject) a;
        	SMSTemplateGroupObject y = (SMSTemplateGroupObject) b;
            return ((x.mGroupName != null) && (y.mGroupName == null)) ? -1
                      : ((x.mGroupName == null) && (y.mGroupName != null)) ? 1
                      : x.mGroupName.compareToIgnoreCase(y.mGroupName);
        }
	};
}
