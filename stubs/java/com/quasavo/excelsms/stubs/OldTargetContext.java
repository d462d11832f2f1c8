package com.quasavo.excelsms.stubs;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the phone's rule on implicit service intents: the platform refuses them only to
 * apps that target Android 5.0 or later, while Robolectric refuses them to every app. An app
 * that targets an older release, as this one does, may bind a send plugin by action and category.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class OldTargetContext extends ShadowContextImpl {

	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
