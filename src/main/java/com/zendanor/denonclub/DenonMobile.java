package com.zendanor.denonclub;

import android.app.Application;
import android.content.Context;

/**
 * The application class (manifest android:name=".DenonMobile"). It keeps the application context
 * in a static field so that every class, including static initialisers of activities, services
 * and receivers, can reach it through getContext().
 */
public class DenonMobile extends Application {

	/**
	 * One per process; getContext returns null until attachBaseContext has run.
	 */
	private static Context context;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// The application is the application context. Set here, before any activity, service or
		// receiver of the process is created.
		context = this;
	}

	/**
	 * The application context of this package.
	 */
	public static Context getContext() {
		return context;
	}
}
