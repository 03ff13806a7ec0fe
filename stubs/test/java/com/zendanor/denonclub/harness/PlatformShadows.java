package com.zendanor.denonclub.harness;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNativeBitmapFactory;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.SearchManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.widget.TabHost;

import java.io.InputStream;

/**
 * Shadows that give back the platform's own behaviour where Robolectric's stock shadows fake it:
 * activities inside an ActivityGroup (getParent() is the group; finish() goes to the group's
 * finishFromChild), and the real ActivityGroup, TabActivity and TabHost, whose tabs host their
 * activities through LocalActivityManager as on a device; and ContextImpl's check of service
 * intents, which on a device refuses implicit ones only from targetSdkVersion 21 on. Registered in
 * robolectric.properties.
 */
public class PlatformShadows {

	@Implements(Activity.class)
	public static class GroupedActivity extends ShadowActivity {

		private Activity parent() {
			return ReflectionHelpers.getField(realActivity, "mParent");
		}

		@Implementation
		@Override
		protected Activity getParent() {
			Activity p = super.getParent();
			return p != null ? p : parent();
		}

		@Implementation
		@Override
		protected void finish() {
			Activity p = parent();
			if (p != null) p.finishFromChild(realActivity);
			else super.finish();
		}
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends GroupedActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * The platform's search dialog: startSearch opens it for the activity that asked (Robolectric's
	 * stock shadow finds no searchable and shows nothing). The activity is kept until
	 * Harness.typeSearch enters a query into the dialog.
	 */
	@Implements(SearchManager.class)
	public static class SearchDialog extends ShadowSearchManager {
		static ComponentName shownFor;

		@Implementation
		protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
				Bundle appSearchData, boolean globalSearch) {
			// Only the activity is kept and initialQuery is ignored; the platform's dialog opens
			// with initialQuery already filled in.
			shownFor = launchActivity;
		}

		@Resetter
		public static void reset() {
			shownFor = null;
		}
	}

	/**
	 * startService/stopService/bindService check their intent as the platform does: an implicit
	 * intent is refused only for an app that targets SDK 21 or later (the platform only logs a
	 * warning below that); Robolectric refuses it for every app.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class TargetSdkContextImpl extends ShadowContextImpl {

		@Implementation
		@Override
		protected void validateServiceIntent(Intent service) {
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
				super.validateServiceIntent(service);
			}
		}
	}

	/**
	 * BitmapFactory.decodeStream gives null on a device for data it cannot decode, such as a cover
	 * file that is still being written; Robolectric's legacy graphics throw. Tests in native
	 * graphics keep Robolectric's native shadow.
	 */
	@Implements(value = BitmapFactory.class, shadowPicker = DeviceBitmapFactory.Picker.class)
	public static class DeviceBitmapFactory extends ShadowBitmapFactory {

		public static class Picker extends GraphicsShadowPicker<Object> {
			public Picker() {
				super(DeviceBitmapFactory.class, ShadowNativeBitmapFactory.class);
			}
		}

		@Implementation
		protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
			try {
				return ShadowBitmapFactory.decodeStream(is, outPadding, opts);
			} catch (RuntimeException e) {
				return null;
			}
		}
	}

	/**
	 * SystemClock.sleep blocks the calling thread on a device; Robolectric's paused clock only moves
	 * its own time on. The app counts on the real wait (RadioService.handleStop gives the decoding
	 * thread 250 ms to leave its loop before a new station starts).
	 */
	@Implements(value = SystemClock.class, isInAndroidSdk = false)
	public static class SleepingSystemClock extends ShadowPausedSystemClock {

		@Implementation
		protected static void sleep(long millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early here; the platform's SystemClock.sleep keeps
				// sleeping the full time and only then sets the flag again.
				Thread.currentThread().interrupt();
			}
			ShadowPausedSystemClock.sleep(millis);
		}
	}
}
