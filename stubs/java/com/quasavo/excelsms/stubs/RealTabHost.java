package com.quasavo.excelsms.stubs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the phone's tab screens. Robolectric's own TabHost, TabActivity and
 * ActivityGroup keep a list of tabs and start nothing. The empty shadows below let the
 * platform's code run instead, and Screens starts each embedded activity through Robolectric's
 * ActivityController and moves it through the host's life cycle, as the phone's
 * LocalActivityManager does.
 */
public class RealTabHost {

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(LocalActivityManager.class)
	public static class Screens {
		private final Map<String, ActivityController<? extends Activity>> screens = new LinkedHashMap<>();
		private String currentId;
		private boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			// An id that already has an activity keeps it, whatever the new intent. The platform's
			// LocalActivityManager instead destroys and recreates that activity when the intent
			// differs and carries neither the single-top nor the clear-top flag.
			ActivityController<? extends Activity> screen = screens.get(id);
			if (screen == null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
							intent.getComponent().getClassName(), true, getClass().getClassLoader());
					screen = Robolectric.buildActivity(type, intent).create();
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				screens.put(id, screen);
			}
			if (!id.equals(currentId)) {
				if (resumed && currentId != null) {
					screens.get(currentId).pause();
				}
				currentId = id;
				if (resumed) {
					screen.start().resume();
				}
			}
			return screen.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return currentId == null ? null : screens.get(currentId).get();
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> screen = screens.get(id);
			return screen == null ? null : screen.get();
		}

		/**
		 * Saved state is neither restored nor kept here, unlike the platform's manager, which
		 * stores each embedded activity's state in a Bundle.
		 */
		@Implementation
		protected void dispatchCreate(android.os.Bundle state) {
		}

		@Implementation
		protected android.os.Bundle saveInstanceState() {
			return null;
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (currentId != null) {
				screens.get(currentId).start().resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			resumed = false;
			if (currentId != null) {
				screens.get(currentId).pause();
			}
		}

		@Implementation
		protected void dispatchStop() {
			if (currentId != null) {
				screens.get(currentId).stop();
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> screen : screens.values()) {
				screen.destroy();
			}
			screens.clear();
			currentId = null;
		}
	}
}
