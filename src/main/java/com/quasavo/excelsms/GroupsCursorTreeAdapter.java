package com.quasavo.excelsms;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups tab of the recipient picker: each contact group, and as its children a row that
 * stands for the whole group followed by its members' phone numbers.
 */
public class GroupsCursorTreeAdapter extends SimpleCursorTreeAdapter {
	public static Context mContext;
	private static final String[] CHILD_COLUMNS = { Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER };

	public GroupsCursorTreeAdapter(Cursor groupCursor, Context ctx, int groupLayout, int childLayout,
			String[] groupFrom, int[] groupTo, String[] childFrom, int[] childTo) {
		super(ctx, groupCursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		long groupId = groupCursor.getLong(groupCursor.getColumnIndex(Groups._ID));
		MatrixCursor wholeGroup = new MatrixCursor(CHILD_COLUMNS);
		wholeGroup.addRow(new Object[] { -1, -1, mContext.getString(R.string.all_in_group), "" });

		List<String> args = new ArrayList<String>();
		Cursor members = mContext.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID },
				Data.MIMETYPE + "=? and " + GroupMembership.GROUP_ROW_ID + "=?",
				new String[] { GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId) }, null);
		StringBuilder in = new StringBuilder();
		while (members != null && members.moveToNext()) {
			in.append(in.length() == 0 ? "?" : ",?");
			args.add(members.getString(0));
		}
		if (members != null) {
			members.close();
		}
		if (args.isEmpty()) {
			return wholeGroup;
		}
		String selection = Phone.CONTACT_ID + " in (" + in + ")";
		if (AppSharedPrefs.getRecipientChoice(mContext).compareToIgnoreCase("amobile") == 0) {
			selection += " and " + Phone.TYPE + "=" + Phone.TYPE_MOBILE;
		}
		Cursor phones = mContext.getContentResolver().query(Phone.CONTENT_URI, CHILD_COLUMNS, selection,
				args.toArray(new String[args.size()]), Phone.DISPLAY_NAME + " asc");
		return new MergeCursor(new Cursor[] { wholeGroup, phones });
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		super.bindChildView(view, context, cursor, isLastChild);
		SelectedRecipientsObject selected = SelectRecipientsActivity.getSelectedRecipientsObject();
		CheckBox checkbox = (CheckBox) view.findViewById(R.id.recipientcheckbox);
		TextView nickname = (TextView) view.findViewById(R.id.recipientnickname);
		TextView jobTitle = (TextView) view.findViewById(R.id.recipientjobtitle);
		int position = cursor.getPosition();
		if (position == 0) {
			// The whole-group row is checked while every member is chosen.
			boolean all = cursor.getCount() > 1;
			while (all && cursor.moveToNext()) {
				all = selected.isSelected(cursor.getInt(1), CommonUtil.emptyIfNull(cursor.getString(3)));
			}
			cursor.moveToPosition(position);
			checkbox.setChecked(all);
			nickname.setText("");
			jobTitle.setText("");
		} else {
			int contactId = cursor.getInt(1);
			checkbox.setChecked(selected.isSelected(contactId, CommonUtil.emptyIfNull(cursor.getString(3))));
			nickname.setText(RecipientObject.getNickName(mContext, contactId));
			jobTitle.setText(RecipientObject.getJobTitle(mContext, contactId));
		}
	}
}
