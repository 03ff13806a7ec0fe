/*
 * Checks the launch flow. The first launch shows Splash and then the ads screen, and a second
 * launch in the same test goes straight to Home.
 */
package com.zendanor.denonclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import com.zendanor.denonclub.ads.AdsActivity;
import com.zendanor.denonclub.harness.Harness;
import com.zendanor.denonclub.tabs.Home;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Before
	public void setUp() {
		Harness.setUp();
	}

	@Test
	public void firstLaunchShowsTheAdsThenLaterLaunchesGoHome() {
		Activity splash = Harness.launchApp();
		assertTrue(splash instanceof Splash);
		Activity next = Harness.follow(3000);
		assertEquals(AdsActivity.class, next.getClass());

		// Harness.setUp runs only once, so this second launch comes after the ads have already
		// been shown.
		Harness.launchApp();
		assertEquals(Home.class, Harness.follow(3000).getClass());
	}
}
