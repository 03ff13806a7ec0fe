package com.zendanor.denonclub.harness;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

/**
 * The home screen's widget host: on a device updateAppWidget(provider, views) updates every widget
 * of that provider; Robolectric's AppWidgetManager has no service behind that call and drops it.
 * Here it goes to the widgets of the provider that the test placed (createWidget).
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
