/*
 * Starts MainActivity the way the launcher does, and again with a "tabname" extra. It checks that
 * there are four tabs, that the import tab and ImportSMSActivity are shown first, the static
 * version string, and that "schedule" opens ScheduleListActivity.
 */
package com.quasavo.excelsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherShowsTheFourScreens() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.quasavo.excelsms", MainActivity.class.getName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		TabHost tabs = activity.getTabHost();
		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertEquals("import", tabs.getCurrentTabTag());
		assertTrue(activity.getLocalActivityManager().getCurrentActivity() instanceof ImportSMSActivity);
		// appVersion is static and is read only after the activity has been set up.
		assertEquals("2.6.1.2", MainActivity.appVersion);
	}

	@Test
	public void tabnameExtraOpensTheSchedules() {
		// The "tabname" extra picks the tab that is shown first, here the schedules list.
		Intent intent = new Intent().setClassName("com.quasavo.excelsms", MainActivity.class.getName())
				.putExtra("tabname", "schedule");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertTrue(activity.getLocalActivityManager().getCurrentActivity() instanceof ScheduleListActivity);
	}
}
