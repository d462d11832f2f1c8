/*
 * Array adapter that shows File entries as rows of the file_listitem layout, with a name, a
 * modified column and a size column. Directories show their name in brackets, the folder label and
 * an empty size. Plain files show their name, their last-modified time in the locale format, and
 * their size in thousands of bytes, formatted by CommonUtil.storage2String. A recycled row view is
 * reused when one is given, and each field is set only if the layout has that view.
 */
package com.quasavo.excelsms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class FileArrayAdapter extends ArrayAdapter {
	private Context context;

	public FileArrayAdapter(Context context, int textViewResourceId,
			ArrayList<File> items) {
		super(context, textViewResourceId, items);
		this.context = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.file_listitem, null);
		}

		File o = (File) getItem(position);

		if (o != null) {
			TextView tt = (TextView) v.findViewById(R.id.filename);
			if (tt != null) {
				if (o.isDirectory()) {
					tt.setText(String.format("[%s]", o.getName()));
				} else {
					tt.setText(o.getName());
				}
			}

			tt = (TextView) v.findViewById(R.id.filemodified);
			if (tt != null) {
				if (o.isDirectory()) {
					tt.setText(context.getString(R.string.folder));
				} else {
					Date d = new Date(o.lastModified());
					tt.setText(d.toLocaleString());
				}
			}

			tt = (TextView) v.findViewById(R.id.filesize);
			if (tt != null) {
				if (o.isDirectory()) {
					tt.setText("");
				} else {
					// Integer division truncates, so a 2500-byte file is passed as 2 and anything
					// under 1000 bytes is passed as 0.
					tt.setText(CommonUtil.storage2String(o.length() / 1000));
				}
			}
		}

		return v;
	}
}
