/*
 * Helpers that drive the app as a user does from the launcher. They start the app and switch its
 * tabs, write .xls sheets into the export folder with the app's native writer, and search view
 * trees for text or for a type. launch and exportFolder call Phone.setUp first, and writeSheet
 * calls it through exportFolder. tab needs the MainActivity that launch returned. tapRow and
 * dialogList build on shows and find.
 */
package com.quasavo.excelsms;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.stubs.Phone;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Drives the app as a user does, from the launcher. */
class Screens {

	static MainActivity launch() {
		Phone.setUp();
		Intent launch = Phone.app().getPackageManager().getLaunchIntentForPackage("com.quasavo.excelsms");
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(MainActivity main, String tag) {
		main.getTabHost().setCurrentTabByTag(tag);
		Phone.idle();
		return (T) main.getLocalActivityManager().getCurrentActivity();
	}

	static File exportFolder() {
		Phone.setUp();
		return new File(AppSharedPrefs.getDefaultExportFolder(Phone.app()));
	}

	/** Writes a sheet through the app's own .xls writer; "\n" in a cell stays in the cell. */
	static File writeSheet(String name, String[][] rows) {
		System.loadLibrary("javaXlsFunc");
		XlsFuncJNI xls = new XlsFuncJNI();
		// The widest row sets the column count: in SendingTest's THREE, rows of length 2, 1, 2, 2,
		// 2, 2 give cols = 2.
		int cols = 0;
		for (String[] row : rows) {
			cols = Math.max(cols, row.length);
		}
		File file = new File(exportFolder(), name);
		xls.genExcelFileBegin(file.getAbsolutePath(), rows.length, cols);
		for (String[] row : rows) {
			for (int c = 0; c < cols; c++) {
				// Every row is written with exactly cols cells, so the row {"To"} becomes "To"
				// followed by "". The cells go out row by row after genExcelFileBegin and before
				// genExcelFileEnd.
				xls.genExcelFileARowCell(cols, c, "unicode", c < row.length ? row[c] : "");
			}
		}
		xls.genExcelFileEnd();
		return file;
	}

	/** Taps the row of a list that shows the given text. */
	static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			// Passing null as the recycled view makes the adapter build a fresh row, so rows that
			// are not laid out on screen are checked too.
			View row = list.getAdapter().getView(i, null, list);
			if (shows(row, text)) {
				// The click carries the adapter's position and id, so the list's listener gets the
				// same arguments as a real tap.
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/**
	 * Recursive text search that matches substrings, so "1" is also found in "12". A ListView is
	 * searched through its adapter rather than its child views, so it can be searched even if it
	 * has not laid out its rows.
	 */
	static boolean shows(View view, String text) {
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getCount(); i++) {
				if (shows(list.getAdapter().getView(i, null, list), text)) {
					return true;
				}
			}
			return false;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The list inside the dialog on top. */
	static ListView dialogList() {
		// The dialog shown most recently; this throws NullPointerException if no dialog was shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return find(dialog.getWindow().getDecorView(), ListView.class);
	}

	/**
	 * Depth-first search that checks the view itself before its children in child order; returns
	 * the first match or null.
	 */
	static <V extends View> V find(View view, Class<V> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				V found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
