package com.zendanor.denonclub.harness;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The platform's rule for implicit service intents: ContextImpl refuses them only for apps that
 * target SDK 21 or later and logs a warning for older ones (this app targets 10). Robolectric
 * refuses them whatever the target.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class OldServiceIntents extends ShadowContextImpl {

	@RealObject
	Context context;

	@Implementation
	protected void validateServiceIntent(Intent service) {
		if (service.getComponent() == null && service.getPackage() == null) {
			if (context.getApplicationInfo().targetSdkVersion >= 21) {
				throw new IllegalArgumentException("Service Intent must be explicit: " + service);
			}
			Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
		}
	}
}
