package com.quasavo.excelsms;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The files of the folder given as "folderPath": source sheets, their _result and _reply
 * sheets and the stored schedule data. Tapping a file opens it with another app.
 */
public class FilesListActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String folderPath = getIntent().getStringExtra("folderPath");
		setTitle(folderPath);
		ArrayList<File> files = new ArrayList<File>();
		File[] list = new File(folderPath).listFiles();
		if (list != null) {
			Arrays.sort(list);
			files.addAll(Arrays.asList(list));
		}
		setListAdapter(new FileArrayAdapter(this, R.layout.file_listitem, files));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = (File) getListAdapter().getItem(position);
		if (file.isFile()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), file.getName().endsWith(".xls")
					? "application/vnd.ms-excel" : "application/octet-stream");
			try {
				startActivity(intent);
			} catch (android.content.ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
