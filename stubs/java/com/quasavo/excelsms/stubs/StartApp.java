package com.quasavo.excelsms.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasavo.excelsms.AppSharedPrefs;
import com.quasavo.excelsms.MainActivity;
import com.quasavo.excelsms.send_message.GVMessageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Plays the phone's launcher: starts the manifest's launcher activity with the stand-ins of
 * stubs/ in place, then shows each of its tabs in turn, printing what the screen shows and
 * saving a picture of it as target/screen-<tab>.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone.setUp();
		GoogleVoiceServer voice = new GoogleVoiceServer(50);
		Phone.app().getSharedPreferences(AppSharedPrefs.PREFS_NAME, 0).edit()
				.putString(GVMessageHelper.PREF_GOOGLE_VOICE_URL, voice.url()).commit();
		Intent launch = Phone.app().getPackageManager().getLaunchIntentForPackage("com.quasavo.excelsms");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		for (String tab : new String[] { "import", "contacts", "schedule", "settings" }) {
			main.getTabHost().setCurrentTabByTag(tab);
			Phone.idle();
			show(main, tab);
		}
		voice.stop();
	}

	public static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The screen here is always 480 by 800 pixels, whatever display the app would run on.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("==== screen " + name + ": " + activity.getTitle());
		print(root, "");
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen-" + name + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("==== saved " + png.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
