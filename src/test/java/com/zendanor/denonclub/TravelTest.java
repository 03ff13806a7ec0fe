/*
 * Exercises Home's third tab, which lists travel apps whose package names are stored as one string
 * under "applist" in shared preferences, each name followed by a semicolon. The first test checks
 * the three default entries. It also checks that confirming the dialog on a row whose package is
 * not installed starts a view intent on that package's store details page. The other two tests
 * register fake packages with Robolectric's package manager, open the choice dialog from the
 * search button, toggle rows, and check both the stored string and the rebuilt list.
 */
package com.zendanor.denonclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.zendanor.denonclub.harness.Harness;

/** The Travel flavour's third tab (run with -Dapp.name=Travel; the Club run leaves it out). */
@RunWith(RobolectricTestRunner.class)
public class TravelTest {

	@Before
	public void setUp() {
		Harness.setUp();
	}

	@Test
	public void theTravelTabListsTheDefaultAppsAndOffersTheStorePageOfOneNotInstalled() {
		Activity home = Harness.home();
		Activity travel = Harness.tab(home, 2);
		assertEquals(TravelActivity.class, travel.getClass());
		ListView list = ((TravelActivity) travel).getListView();
		assertEquals(3, list.getCount());
		assertEquals("com.expedia.bookings;com.kayak.android;com.travelocity.android;",
				Harness.app().getSharedPreferences("Denon_Travel_Settings", 0).getString("applist", null));

		// Clears any intents recorded while Home and its tabs started, so getNextStartedActivity
		// below returns the store intent and nothing older.
		shadowOf(Harness.app()).clearNextStartedActivities();
		Harness.clickRow(list, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
		Intent store = shadowOf(Harness.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().equals("market://details?id=com.kayak.android"));
	}

	/**
	 * Registers a package with Robolectric's shadow package manager so the app finds it among
	 * installed packages. nonLocalizedLabel is the label the app shows for it, as the row text
	 * check with "Trip Planner" confirms.
	 */
	private static void install(String packageName, String label) {
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = packageName;
		ai.nonLocalizedLabel = label;
		PackageInfo pi = new PackageInfo();
		pi.packageName = ai.packageName;
		pi.applicationInfo = ai;
		shadowOf(Harness.app().getPackageManager()).installPackage(pi);
	}

	@Test
	public void theEditButtonChoosesAmongTheInstalledAppsAndStoresTheChoice() {
		install("com.example.trips", "Trip Planner");
		Activity home = Harness.home();
		TravelActivity travel = (TravelActivity) Harness.tab(home, 2);

		travel.findViewById(R.id.search_button).performClick();
		Harness.idle(0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView apps = d.getListView();
		assertEquals("Expedia", apps.getItemAtPosition(0).toString());
		// Row 1 starts checked because its package is one of the stored defaults.
		assertTrue(apps.isItemChecked(1));
		int trips = -1;
		// The position of the new app in the dialog is not fixed, so it is found by scanning the
		// labels.
		for (int i = 0; i < apps.getCount(); i++) if ("Trip Planner".equals(apps.getItemAtPosition(i).toString())) trips = i;
		Harness.clickRow(apps, 1); // Kayak off
		Harness.clickRow(apps, trips); // Trip Planner on
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle(0);

		// Unchecking row 1 and checking the new app keeps the two remaining defaults in their
		// order and appends the new package last, each with its trailing semicolon.
		assertEquals("com.expedia.bookings;com.travelocity.android;com.example.trips;",
				Harness.app().getSharedPreferences("Denon_Travel_Settings", 0).getString("applist", null));
		assertEquals(3, travel.getListView().getCount());
		// The list's items are package names, while the row's firstLine view shows the label.
		assertEquals("com.example.trips", travel.getListView().getItemAtPosition(2));
		ListView list = travel.getListView();
		assertEquals("Trip Planner", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.firstLine)).getText().toString());
	}

	@Test
	public void anInstalledDefaultAppIsStoredOnceAndAnEmptyChoiceReopensEmpty() {
		// Installing one of the defaults checks that confirming the dialog without changes stores
		// it only once: the string still holds three entries and the list shows three rows.
		install("com.kayak.android", "KAYAK");
		TravelActivity travel = (TravelActivity) Harness.tab(Harness.home(), 2);

		travel.findViewById(R.id.search_button).performClick();
		Harness.idle(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
		assertEquals("com.expedia.bookings;com.kayak.android;com.travelocity.android;",
				Harness.app().getSharedPreferences("Denon_Travel_Settings", 0).getString("applist", null));
		assertEquals(3, travel.getListView().getCount());

		travel.findViewById(R.id.search_button).performClick();
		Harness.idle(0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView apps = d.getListView();
		// Unchecks every checked row. The saved value is then an empty string rather than null,
		// and a newly opened tab lists no rows.
		for (int i = 0; i < apps.getCount(); i++) if (apps.isItemChecked(i)) Harness.clickRow(apps, i);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
		assertEquals("", Harness.app().getSharedPreferences("Denon_Travel_Settings", 0).getString("applist", null));
		assertEquals(0, ((TravelActivity) Harness.tab(Harness.home(), 2)).getListView().getCount());
	}
}
