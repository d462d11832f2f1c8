/*
 * Shows every imported group message from the shared static list ImportSMSActivity.mGroupMessages
 * as three consecutive expandable groups: define entries, the message body, and recipients. A
 * group position p maps to message p / 3 and section p % 3, and the adapter, the click handler and
 * the view builders all rely on that mapping. Child clicks open editor activities under request
 * codes 0, 1 and 2, passing the indices in extras. onActivityResult writes changed values back
 * into the shared list, sets ImportSMSActivity.mGroupMessagesModified and refreshes the adapter.
 */
package com.quasavo.excelsms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditGroupMessagesActivity extends ExpandableListActivity {

	/**
	 * Created in onCreate and notified after every change to the shared list, so group titles,
	 * counts and rows are rebuilt from the model.
	 */
	MyExpandableAdapter mAdapter;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_groupslist);
        
		mAdapter = new MyExpandableAdapter(this);
    	setListAdapter(mAdapter);

        // Expand group list 
    	ExpandableListView eLV = getExpandableListView();
		// Expands the define and message sections and leaves recipients collapsed; with two
		// messages there are six groups, and groups 0, 1, 3 and 4 are expanded.
		for (int n = 0; n < mAdapter.getGroupCount(); n++) {
			int t = n % 3;
			if(t == 0 || t == 1)
				eLV.expandGroup(n);
		}
    }

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		boolean result = false;
		
		// Example: groupPosition 5 gives groupIndex 1 and t 2, the recipients section of the
		// second message.
		int groupIndex = groupPosition / 3;
		int t = groupPosition % 3;
		
		// The do/while(false) lets each guard break straight to the return with result still
		// false.
		do{
			// Guards against a position for a message that is no longer in the list.
			if(groupIndex >= ImportSMSActivity.mGroupMessages.size())
				break;
			
			if(t == 0){
				Intent intent = new Intent();
				intent.setClass(this, EditMultilineTextActivity.class);
				RawGroupSMSObject aGroupMessage = ImportSMSActivity.mGroupMessages.get(groupIndex);
				if(aGroupMessage.rawDefines == null)
					break;
				if(childPosition >= aGroupMessage.rawDefines.size())
					break;
				intent.putExtra("textLabel", aGroupMessage.rawDefines.get(childPosition).label);
				intent.putExtra("textValue", aGroupMessage.rawDefines.get(childPosition).value);
				// The indices travel through the extras and come back in the result, so
				// onActivityResult finds the define without keeping any state of its own.
				intent.putExtra("groupIndex", groupIndex);
				intent.putExtra("childIndex", childPosition);
				startActivityForResult(intent, 0);
			}
			else if(t == 1){
				Intent intent = new Intent();
				intent.setClass(this, EditCustomMessageActivity.class);
				RawGroupSMSObject aGroupMessage = ImportSMSActivity.mGroupMessages.get(groupIndex);
				intent.putExtra("messageBody", aGroupMessage.rawMessage);
				ArrayList<String> tagNamesArray = new ArrayList<String>();
				// Only trimmed, non-blank column headers are offered to the editor as tag names.
				for(int i=0; i<aGroupMessage.columnHeaders.size(); i++)
					if(aGroupMessage.columnHeaders.get(i).trim().length() > 0)
						tagNamesArray.add(aGroupMessage.columnHeaders.get(i).trim());
				String[] tagNames = new String[tagNamesArray.size()];
				tagNames = tagNamesArray.toArray(tagNames);
				intent.putExtra("tagNames", tagNames);
				intent.putExtra("groupIndex", groupIndex);
				startActivityForResult(intent, 1);
			}
			else
				// Edit a recipient
				editARecipient(groupIndex, childPosition);
			
			// Reached for every handled section, including the recipient dialog; any guard that
			// breaks leaves the click reported as unhandled.
			result = true;
			
		}while(false);
		
		return result;
	}
	
	/**
	 * Rows of the most recently opened recipient dialog. Each map holds label, value and
	 * fieldIndex. The field is null until a dialog has been opened, which onActivityResult checks.
	 */
	List<Map<String, Object>> mRecipientData;
	
	SimpleAdapter mRecipientAdapter;
	
	/**
	 * childIndex below the recipient count edits that contact; childIndex equal to the count is
	 * the "add recipient" row that getChildrenCount appends after the contacts.
	 */
	public void editARecipient(final int groupIndex, final int childIndex){
		
		AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));
		ListView listView = new ListView(this);
		
		mRecipientData = new ArrayList<Map<String, Object>>();

		RawGroupSMSObject aGroupMessage = ImportSMSActivity.mGroupMessages.get(groupIndex);
		int contactsNum = aGroupMessage.numberOfRecipients();
		// Builds one row per field value. A value beyond the last header gets an empty header, and
		// rows with blank headers are skipped, so a row's position can differ from its fieldIndex.
		// Example: headers "Name", " ", "Mobile" give rows at positions 0 and 1 with fieldIndex 0
		// and 2.
		if(childIndex < contactsNum)
			for(int n=0; n<aGroupMessage.rawContacts.get(childIndex).fieldValues.size(); n++){
				
				String header = "";
				if(n < aGroupMessage.columnHeaders.size())
					header = aGroupMessage.columnHeaders.get(n);
				String value = aGroupMessage.rawContacts.get(childIndex).fieldValues.get(n);
				header = header.trim();
				value = value.trim();
				
				if(header.length() > 0){
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("label", header);
					map.put("value", value);
					map.put("fieldIndex", n);
	            	mRecipientData.add(map);
				}
			}
		else
			for(int n=0; n<aGroupMessage.columnHeaders.size(); n++){
				
				// For a new recipient, one empty row is made per non-blank header, using the same
				// fieldIndex numbering as for an existing contact.
				String header = aGroupMessage.columnHeaders.get(n);
				String value = "";
				header = header.trim();
				value = value.trim();
				
				if(header.length() > 0){
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("label", header);
					map.put("value", value);
					map.put("fieldIndex", n);
	            	mRecipientData.add(map);
				}
			}
		
		mRecipientAdapter = new SimpleAdapter(this, mRecipientData, 
	        		R.layout.group_define_listitem,
	        		new String[] {"label", "value"}, 
	                new int[] {R.id.label, R.id.value});
		
		listView.setAdapter(mRecipientAdapter);
		
		bDialog.setView(listView);
		
		bDialog.setTitle(getString(R.string.edit_a_recipient));

        // For an existing contact, Done only closes the dialog because field edits were already
        // applied under request code 2. Delete removes the contact, and later recipients shift
        // down one index.
        if(childIndex < contactsNum){
        	bDialog.setPositiveButton(R.string.done, new OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1){
                }
            });

            bDialog.setNegativeButton(R.string.delete, new OnClickListener() {
            	public void onClick(DialogInterface arg0, int arg1){

       				RawGroupSMSObject aGroupMessage = ImportSMSActivity.mGroupMessages.get(groupIndex);
                	aGroupMessage.rawContacts.remove(childIndex);
                	
                	ImportSMSActivity.mGroupMessagesModified = true;
                    mAdapter.notifyDataSetChanged();

            	}
            });
        }
        else{
        	bDialog.setPositiveButton(R.string.done, new OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1){
                	
       				RawGroupSMSObject aGroupMessage = ImportSMSActivity.mGroupMessages.get(groupIndex);
                	
                	// Sized to the full header list so that values[fieldIndex] lines up with the
                	// columns; blank-header columns, which have no row, stay empty strings.
                	String[] values = new String[aGroupMessage.columnHeaders.size()];
                	int n;
                	for(n=0; n<values.length; n++)
                		values[n] = "";
               		String mobile = "";
               		
               		// A column counts as the mobile number if its header equals "Mobile" or the
               		// configured title, ignoring case. The title falls back to "Mobile" when the
               		// preference is null.
               		String mobileTitle = AppSharedPrefs.getMobileColumnTitle(EditGroupMessagesActivity.this);
             		if(mobileTitle == null)
             			mobileTitle = "Mobile";

                	for(n=0; n<mRecipientData.size(); n++){
                		String value = (String)mRecipientData.get(n).get("value");
                		int index = (Integer)mRecipientData.get(n).get("fieldIndex");
                		if(aGroupMessage.columnHeaders.get(index).compareToIgnoreCase("Mobile") == 0)
                			mobile = value;
                		else if(aGroupMessage.columnHeaders.get(index).compareToIgnoreCase(mobileTitle) == 0)
                			mobile = value;
                		values[index] = value;
                	}
                	
                	ArrayList<String> fieldValues = new ArrayList<String>();
                	for(n=0; n<values.length; n++)
                		fieldValues.add(values[n]);
                	
                	RawContactObject aContact = new RawContactObject();
                	aContact.mobile = mobile;
                	aContact.fieldValues = fieldValues;
                	// Appended at the end, so the new contact shows as the last recipient, just
                	// above the add row.
                	aGroupMessage.rawContacts.add(aContact);
                	
                	ImportSMSActivity.mGroupMessagesModified = true;
                    mAdapter.notifyDataSetChanged();
                	
                }
            });

            bDialog.setNegativeButton(R.string.cancel, new OnClickListener() {
            	public void onClick(DialogInterface arg0, int arg1){
            	}
            });
        }
		
		Dialog aDialog;
		aDialog = bDialog.create();
		// Neither back nor an outside touch closes the dialog; only its two buttons do.
		aDialog.setCancelable(false);
		aDialog.setCanceledOnTouchOutside(false);
		
		// Set on-item-click listener
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a row opens the text editor under request code 2. Both position and
				// fieldIndex are sent because the dialog row and the data column can differ. The
				// dialog stays open behind the editor.
				HashMap<String, Object> map = (HashMap<String, Object>)mRecipientData.get(position);
				Intent intent = new Intent();
				intent.setClass(EditGroupMessagesActivity.this, EditMultilineTextActivity.class);
				intent.putExtra("textLabel", (String)map.get("label"));
				intent.putExtra("textValue", (String)map.get("value"));
				intent.putExtra("groupIndex", groupIndex);
				intent.putExtra("childIndex", childIndex);
				intent.putExtra("fieldIndex", (Integer)map.get("fieldIndex"));
				intent.putExtra("position", position);
				startActivityForResult(intent, 2);
			}
		});

        aDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Writes the define back only when the text differs, so an edit that changes nothing does
		// not mark the data as modified.
		if(requestCode == 0 && resultCode == Activity.RESULT_OK){
			
			Bundle bundle = data.getExtras();
			int groupIndex = bundle.getInt("groupIndex");
			int childIndex = bundle.getInt("childIndex");
			RawGroupSMSObject aGroupMessage = ImportSMSActivity.mGroupMessages.get(groupIndex);
			
			String textValue = bundle.getString("textValue");
			
			if(aGroupMessage.rawDefines.get(childIndex).value.compareTo(textValue) != 0){
				aGroupMessage.rawDefines.get(childIndex).value = textValue;
				
				ImportSMSActivity.mGroupMessagesModified = true;
				mAdapter.notifyDataSetChanged();
			}
			
		}
		else if(requestCode == 1 && resultCode == Activity.RESULT_OK){
			
			Bundle bundle = data.getExtras();
			int groupIndex = bundle.getInt("groupIndex");
			RawGroupSMSObject aGroupMessage = ImportSMSActivity.mGroupMessages.get(groupIndex);
			
			String messageBody = bundle.getString("messageBody");
			
			// Same compare-then-write rule for the message body.
			if(aGroupMessage.rawMessage.compareTo(messageBody) != 0){
				aGroupMessage.rawMessage = messageBody;
				
				ImportSMSActivity.mGroupMessagesModified = true;
				mAdapter.notifyDataSetChanged();
			}
			
		}
		else if(requestCode == 2 && resultCode == Activity.RESULT_OK){
			
			Bundle bundle = data.getExtras();
			int groupIndex = bundle.getInt("groupIndex");
			int childIndex = bundle.getInt("childIndex");
			int fieldIndex = bundle.getInt("fieldIndex");
			int position = bundle.getInt("position");
			RawGroupSMSObject aGroupMessage = ImportSMSActivity.mGroupMessages.get(groupIndex);
			
			String textValue = bundle.getString("textValue");
			
			int contactsNum = aGroupMessage.numberOfRecipients();
			// For a new recipient, childIndex equals the contact count, so the model is left
			// alone. Only the dialog row below is updated, and Done reads it from there later.
			if(childIndex < contactsNum && 
					aGroupMessage.rawContacts.get(childIndex).fieldValues.get(fieldIndex).compareTo(textValue) != 0){
				
				aGroupMessage.rawContacts.get(childIndex).fieldValues.set(fieldIndex, textValue);
				
              		String mobileTitle = AppSharedPrefs.getMobileColumnTitle(this);
           		if(mobileTitle == null)
           			mobileTitle = "Mobile";

				// Editing the mobile column also updates the contact's mobile field, using the
				// same header rules as the Done button for a new recipient.
				if(aGroupMessage.columnHeaders.get(fieldIndex).compareToIgnoreCase("Mobile") == 0)
					aGroupMessage.rawContacts.get(childIndex).mobile = textValue;
       			else if(aGroupMessage.columnHeaders.get(fieldIndex).compareToIgnoreCase(mobileTitle) == 0)
       				aGroupMessage.rawContacts.get(childIndex).mobile = textValue;
				
				ImportSMSActivity.mGroupMessagesModified = true;
				mAdapter.notifyDataSetChanged();
			}
			
			// Updates the open dialog's row so the edited value shows, and so that Done on a new
			// recipient picks it up. A screen recreated meanwhile has no dialog rows.
			if(mRecipientData != null) {
				HashMap<String, Object> map = (HashMap<String, Object>)mRecipientData.get(position);
				map.put("value", textValue);
			
				mRecipientAdapter.notifyDataSetChanged();
			}
			
		}
	}
	
	/**
	 * Reads the shared list on every call and caches nothing, so notifyDataSetChanged is enough to
	 * show model changes.
	 */
	public class MyExpandableAdapter extends BaseExpandableListAdapter {
		
		private Context myContext = null;  
		
		public MyExpandableAdapter(Context context){  
			myContext = context;
		}  
	 
        @Override
		public Object getChild(int groupPosition, int childPosition) { 
            // No model objects are returned; the click and view code work from positions alone.
            return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
	        return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			
			// convertView is ignored and a fresh view is inflated each time, because the three
			// sections use different layouts and the recipients section mixes two.
			View result = null;
			
			int groupIndex = groupPosition / 3;
			int t = groupPosition % 3;
			int num = 0;
			
			do{
				if(groupIndex >= ImportSMSActivity.mGroupMessages.size())
					break;
				
				RawGroupSMSObject aGroupMessage = ImportSMSActivity.mGroupMessages.get(groupIndex);
				
				if(t == 0){
					
					LayoutInflater inflater = getLayoutInflater();
					result = inflater.inflate(R.layout.group_define_listitem, parent, false);
					num = 0;
					if(aGroupMessage.rawDefines != null)
						num = aGroupMessage.rawDefines.size();
					
					// A child position beyond the define count keeps the inflated layout's default
					// texts.
					if(childPosition < num){
						String label = aGroupMessage.rawDefines.get(childPosition).label;
						String value = aGroupMessage.rawDefines.get(childPosition).value;
						
						TextView tvLabel = (TextView)result.findViewById(R.id.label); 
						tvLabel.setText(label);
						
						TextView tvValue = (TextView)result.findViewById(R.id.value);
				        tvValue.setText(value);
					}
					
					break;
				}
				else if(t == 1){
					
					LayoutInflater inflater = getLayoutInflater();
					result = inflater.inflate(R.layout.group_message_listitem, parent, false);
					
			        TextView tvMessage = (TextView)result.findViewById(R.id.message);
			        tvMessage.setText(aGroupMessage.rawMessage);
					
					break;
				}
				
				LayoutInflater inflater = getLayoutInflater();
				// Positions below num are contacts. The position equal to num is the extra "add
				// recipient" row.
				num = aGroupMessage.numberOfRecipients();
		        
		        if(childPosition < num){
		        	
		        	result = inflater.inflate(R.layout.group_recipients_listitem, parent, false);

		        	TextView tvMobile = (TextView)result.findViewById(R.id.mobile); 
		        	tvMobile.setText(aGroupMessage.rawContacts.get(childPosition).mobile);
		        	
					TextView tvOtherInfo = (TextView)result.findViewById(R.id.otherinfo);
					String otherInfo = "";
		        	
					String mobileTitle = AppSharedPrefs.getMobileColumnTitle(EditGroupMessagesActivity.this);
		       		if(mobileTitle == null)
		       			mobileTitle = "Mobile";
		       		
			        // Joins non-mobile fields with non-blank values as "Header : value" lines.
			        // Example: headers Name, Mobile, City with values "x", "y", "" give just "Name
			        // : x". A value past the last header shows with an empty header.
			        for(int i=0; i<aGroupMessage.rawContacts.get(childPosition).fieldValues.size(); i++){
			        	
			        	String header = "";
			        	if(i < aGroupMessage.columnHeaders.size())
			        		header = aGroupMessage.columnHeaders.get(i);
			        	String value = aGroupMessage.rawContacts.get(childPosition).fieldValues.get(i);
			        	header = header.trim();
			        	
			        	if(header.compareToIgnoreCase("Mobile") == 0)
			        		continue;
			        	else if(header.compareToIgnoreCase(mobileTitle) == 0)
			        		continue;
			        	
			        	value = value.trim();
			        	
			        	if(value.length() > 0){
				        	if(otherInfo.length() > 0)
				        		otherInfo = otherInfo + "\n";
							otherInfo = otherInfo + header + " : " + value;
			        	}
			        }
			        
			        tvOtherInfo.setText(otherInfo);
		        }
		        else{
		        	result = inflater.inflate(R.layout.group_message_listitem, parent, false);
		        	
		        	TextView tvMessage = (TextView)result.findViewById(R.id.message); 
		        	tvMessage.setText(getString(R.string.add_recipient));
		        }
				
			}while(false);
            
			return result;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			
			int result = 0;
			
			int groupIndex = groupPosition / 3;
			do{
				if(groupIndex >= ImportSMSActivity.mGroupMessages.size())
					break;
				
				int t = groupPosition % 3;
				RawGroupSMSObject aGroupMessage = ImportSMSActivity.mGroupMessages.get(groupIndex);
				
				if(t == 0){
					
					if(aGroupMessage.rawDefines != null)
						result = aGroupMessage.rawDefines.size();
					
					break;
				}
				else if(t == 1){
					
					result = 1;
					
					break;
				}
				
				// The +1 is the "add recipient" row that follows the contacts.
				result = aGroupMessage.numberOfRecipients() + 1;
				
			}while(false);
			
			return result;
		}

		@Override
		public Object getGroup(int groupPosition) {
            return null;
		}

		@Override
		public int getGroupCount() {
			// Three groups per message, matching the p / 3 and p % 3 mapping used everywhere else.
			return ImportSMSActivity.mGroupMessages.size() * 3;
		}

		@Override
		public long getGroupId(int groupPosition) {
	        return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {

			// Group rows all share one layout, so a recycled view can be reused and only its title
			// rewritten.
			View result = convertView;
		    
		    if (result == null) {
		        LayoutInflater inflater = getLayoutInflater();
		        result = inflater.inflate(R.layout.groups_listitem, parent, false);
		    }
		    
			TextView tvGroupName = (TextView)result.findViewById(R.id.groupname); 
			tvGroupName.setGravity(Gravity.CENTER_VERTICAL);
			
			do{
				int groupIndex = groupPosition / 3;
				int t = groupPosition % 3;
				
				if(groupIndex >= ImportSMSActivity.mGroupMessages.size())
					break;
				
				RawGroupSMSObject aGroupMessage = ImportSMSActivity.mGroupMessages.get(groupIndex);
				
				String title;
				int num = 0;
				
				if(t == 0){
					
					if(aGroupMessage.rawDefines != null)
						num = aGroupMessage.rawDefines.size();
					
					// The title shows the define count, which is 0 when the message has no
					// defines.
					title = String.format("Define (%d)", num);
				}
				else if(t == 1){
					
					title = String.format("Message");
				}
				else{
					num = aGroupMessage.numberOfRecipients();
					
					title = String.format("Recipients (%d)", num);
				}
				
				tvGroupName.setText(title);
				
			}while(false);
			
		    return result;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions and the rows move when messages or recipients change.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

}
