package com.zendanor.denonclub.harness;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.app.TabActivity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import com.zendanor.denonclub.R;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

/**
 * Test and start harness: plays the part of the Android platform that Robolectric leaves out
 * for this app (the AsyncTask rule for old apps, the media store, the outside servers),
 * and launches activities the way the platform does.
 */
public final class Harness {

	private Harness() {}

	/** Called before the app runs, in each test's set-up and in the start. */
	public static void setUp() {
		// ActivityThread gives an app with targetSdkVersion <= 12 the thread-pool executor.
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The platform starts ActivityGroup children through ActivityThread; its SDK-sandbox
		// context path needs system services that Robolectric does not have.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		services.clear();
		Robolectric.setupContentProvider(MediaStoreStub.class, "media");
		// Each test is a new process with a new application, but Robolectric keeps the app's classes
		// loaded: a static holding the application from a class initialiser is set anew, as a new
		// process would set it.
		ReflectionHelpers.setStaticField(com.zendanor.denonclub.radio.IP_Builder.class, "context", app());
		// A device has an ANDROID_ID (16 hex digits); Robolectric leaves it unset.
		android.provider.Settings.Secure.putString(app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "3f2a9c1e5b7d4a60");
		String data = System.getProperty("stub.data", "stubs/data");
		String media = System.getProperty("stub.media", "target/stub-media");
		DirectoryServer.start(new File(data, "radio.json"), new File(media, "tone.mp3"),
				new File(System.getProperty("stub.keystore", "target/stub-tls.jks")), "changeit");
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper's due work, and what falls due within ms milliseconds. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			runServices();
			shadowOf(Looper.getMainLooper()).idle();
			runServices();
			if (ms > 0) {
				try { Thread.sleep(20); } catch (InterruptedException e) { }
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
		runServices();
	}

	/** Starts the activity the intent resolves to, as the platform would, and shows it. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) {
		ResolveInfo ri = app().getPackageManager().resolveActivity(intent, 0);
		if (ri == null) throw new IllegalStateException("no activity for " + intent);
		ActivityInfo ai = ri.activityInfo;
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(ai.name);
			// Each call builds a new instance and takes it through to resumed, ignoring launch
			// modes and flags such as FLAG_ACTIVITY_NEW_TASK; the platform may instead reuse an
			// existing instance or task.
			Activity a = Robolectric.buildActivity(c, intent).setup().get();
			idle(0);
			return a;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The launcher activity, started as a home screen starts it. */
	public static Activity launchApp() {
		Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return launch(i);
	}

	/** Waits up to ms for the app to start an activity, then starts it; null when none was. */
	public static Activity follow(long ms) {
		long end = System.currentTimeMillis() + ms;
		Intent next;
		do {
			idle(50);
			next = shadowOf(app()).getNextStartedActivity();
		} while (next == null && System.currentTimeMillis() < end);
		return next == null ? null : launch(next);
	}

	/** Launches the app and goes on to Home as a user would, closing the first launch's ads screen. */
	public static Activity home() {
		launchApp();
		Activity a = follow(3000);
		if (a != null && a.findViewById(R.id.button_close) != null) {
			a.findViewById(R.id.button_close).performClick();
			a = follow(3000);
		}
		return a;
	}

	/** Shows Home's tab i and returns the activity on top of that tab's group. */
	public static Activity tab(Activity home, int i) {
		((TabActivity) home).getTabHost().setCurrentTab(i);
		idle(0);
		return ((ActivityGroup) ((TabActivity) home).getCurrentActivity()).getCurrentActivity();
	}

	/** Runs the main looper until the condition holds or ms have passed; returns the condition. */
	public static boolean waitFor(long ms, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) idle(50);
		idle(0);
		return condition.getAsBoolean();
	}

	/** Taps row i of the list, as a user's tap does. */
	public static void clickRow(ListView list, int i) {
		list.setSelection(i);
		idle(0);
		View row = list.getChildAt(i - list.getFirstVisiblePosition());
		list.performItemClick(row, i, list.getItemIdAtPosition(i));
		idle(0);
	}

	/** Long-presses row i of the list. */
	public static void longClickRow(ListView list, int i) {
		list.setSelection(i);
		idle(0);
		View row = list.getChildAt(i - list.getFirstVisiblePosition());
		list.getOnItemLongClickListener().onItemLongClick(list, row, i, list.getItemIdAtPosition(i));
		idle(0);
	}

	/** The texts a person sees on the activity's screen, one per line. */
	public static String screenText(Activity a) {
		List<String> out = new ArrayList<String>();
		texts(a.getWindow().getDecorView(), out);
		return String.join("\n", out);
	}

	private static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) out.add(t.toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
		}
	}

	/**
	 * Puts a song into the media store stand-in: a copy of the build's MP3 tone under a path of its
	 * own, with its duration read from the file, which ShadowMediaPlayer is given as well.
	 */
	public static long addSong(String title, String artist, String album, String genre, int track) {
		try {
			File dir = new File(app().getFilesDir(), "Music");
			dir.mkdirs();
			File f = new File(dir, (artist + "-" + album + "-" + track + ".mp3").replaceAll("[^A-Za-z0-9.-]", "_"));
			Files.copy(new File(System.getProperty("stub.media", "target/stub-media"), "tone.mp3").toPath(), f.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			int ms = mp3Duration(f);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
			return MediaStoreStub.addSong(app(), f.getPath(), title, artist, album, genre, track, ms);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Milliseconds of MPEG audio in the file, from its frame headers (layer III). */
	static int mp3Duration(File f) throws IOException {
		byte[] b = Files.readAllBytes(f.toPath());
		int i = 0;
		if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3')
			i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
		int[] kbps1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
		int[] kbps2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
		int[] rates = {44100, 48000, 32000};
		double seconds = 0;
		while (i + 4 <= b.length) {
			int h = (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
			int version = (h >> 19) & 3, bitrate = (h >> 12) & 15, rate = (h >> 10) & 3;
			if ((h >>> 21) != 0x7ff || version == 1 || bitrate == 0 || bitrate == 15 || rate == 3) {
				i++;
				continue;
			}
			boolean mpeg1 = version == 3;
			int hz = rates[rate] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
			int samples = mpeg1 ? 1152 : 576;
			int kbps = mpeg1 ? kbps1[bitrate] : kbps2[bitrate];
			i += samples / 8 * kbps * 1000 / hz + ((h >> 9) & 1);
			seconds += (double) samples / hz;
		}
		return (int) Math.round(seconds * 1000);
	}

	/** Draws the activity's window into a PNG file. */
	public static void savePng(Activity a, File f) throws IOException {
		View d = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888);
		d.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream(f);
		try {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Types the query into the platform's search dialog and submits it, as the dialog does: an
	 * ACTION_SEARCH intent with the query for the searchable activity that the manifest names for
	 * the activity that opened the dialog (its own android.app.default_searchable, else the
	 * application's). Returns the activity started, or null when no search dialog is shown.
	 */
	public static Activity typeSearch(String query) throws Exception {
		ComponentName from = PlatformShadows.SearchDialog.shownFor;
		if (from == null) return null;
		PlatformShadows.SearchDialog.shownFor = null;
		PackageManager pm = app().getPackageManager();
		Bundle meta = pm.getActivityInfo(from, PackageManager.GET_META_DATA).metaData;
		String name = meta == null ? null : meta.getString("android.app.default_searchable");
		if (name == null) {
			name = pm.getApplicationInfo(app().getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("android.app.default_searchable");
		}
		if (name.startsWith(".")) name = app().getPackageName() + name;
		Intent search = new Intent(Intent.ACTION_SEARCH);
		search.setComponent(new ComponentName(app().getPackageName(), name));
		search.putExtra(SearchManager.QUERY, query);
		search.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return launch(search);
	}

	/** Chooses the options-menu item with this title, as a tap in the activity's menu does. */
	public static void menu(Activity a, String title) {
		Menu m = new MenuBuilder(a);
		// A new menu is built and onCreatePanelMenu runs on every call, unlike the platform, which
		// creates the options menu once and afterwards only prepares it again until it is
		// invalidated.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		for (int i = 0; i < m.size(); i++) {
			if (title.equals(String.valueOf(m.getItem(i).getTitle()))) {
				a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.getItem(i));
				idle(0);
				return;
			}
		}
		throw new IllegalStateException("no menu item " + title + " in " + a);
	}

	/** Presses Back on the activity; when that finishes it, the platform pauses, stops and destroys it. */
	public static void back(Activity a) {
		a.onBackPressed();
		idle(0);
		// Only the finished activity's own lifecycle runs here; unlike the platform, the activity
		// below it is not resumed.
		if (a.isFinishing()) {
			Instrumentation in = ReflectionHelpers.getField(a, "mInstrumentation");
			in.callActivityOnPause(a);
			in.callActivityOnStop(a);
			in.callActivityOnDestroy(a);
			idle(0);
		}
	}

	/**
	 * Runs the action; where the app ends its process (System.exit) during it, the process goes on
	 * and the exit status is returned (what the app would have done after the exit does not run).
	 * Null when the app did not exit.
	 */
	public static Integer exitStatus(Runnable action) {
		final Integer[] status = new Integer[1];
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission p) {}

			@Override
			public void checkPermission(java.security.Permission p, Object context) {}

			@Override
			public void checkExit(int s) {
				status[0] = s;
				throw new SecurityException("System.exit(" + s + ")");
			}
		});
		try {
			action.run();
		} catch (RuntimeException e) {
			if (status[0] == null) throw e;
		} finally {
			System.setSecurityManager(old);
		}
		return status[0];
	}

	/** The running instance of each service class, as the platform keeps one per service. */
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private static int startId;

	/**
	 * Delivers the startService calls the app has made, as the platform does: Robolectric only
	 * records them. Each intent (implicit ones too, as the platform allows them for
	 * targetSdkVersion 10) is resolved through the package manager; the service is created on its
	 * first start and every start runs its onStartCommand. idle() calls this.
	 */
	@SuppressWarnings("unchecked")
	public static void runServices() {
		Intent next;
		while ((next = shadowOf(app()).getNextStartedService()) != null) {
			ResolveInfo ri = app().getPackageManager().resolveService(next, 0);
			if (ri == null) throw new IllegalStateException("no service for " + next);
			ServiceInfo si = ri.serviceInfo;
			try {
				Class<? extends Service> c = (Class<? extends Service>) Class.forName(si.name);
				ServiceController<? extends Service> sc = services.get(c);
				if (sc == null) {
					sc = Robolectric.buildService(c, next).create();
					services.put(c, sc);
				}
				// Services here are only created and started, and stay in the map until the next
				// setUp, unlike the platform, where stopService or stopSelf destroys the service.
				sc.withIntent(next).startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The running instance of the service class, or null when the app has not started it. */
	public static <T extends Service> T service(Class<T> c) {
		ServiceController<? extends Service> sc = services.get(c);
		return sc == null ? null : c.cast(sc.get());
	}

	/** A user's tap (down and up) at the given fractions of the view's width and height. */
	public static void touch(View v, float fx, float fy) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() * fx, y = v.getHeight() * fy;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(0);
	}
}
