/*
 * Boots the app through the shared harness and checks that Home opens on a screen showing
 * "Artists". It then switches to Home's second tab and waits for the radio list to fill before it
 * reads the row labels and the exact row count.
 */
package com.zendanor.denonclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.ListView;

import com.zendanor.denonclub.harness.Harness;
import com.zendanor.denonclub.radio.RadioTabActivity;
import com.zendanor.denonclub.tabs.Home;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		Harness.setUp();
	}

	@Test
	public void homeOpensAndTheRadioTabListsTheDirectoryRoot() {
		Activity home = Harness.home();
		assertEquals(Home.class, home.getClass());
		assertTrue(Harness.screenText(home).contains("Artists"));

		Activity radio = Harness.tab(home, 1);
		assertEquals(RadioTabActivity.class, radio.getClass());
		ListView list = ((RadioTabActivity) radio).getListView();
		// The rows are not there when the tab opens, so the test polls for up to 10000 ms until at
		// least four are counted. The exact count of four is checked only at the end.
		Harness.waitFor(10000, () -> list.getCount() >= 4);
		Harness.idle(200);
		String text = Harness.screenText(radio);
		assertTrue(text, text.contains("Local Radio"));
		assertTrue(text, text.contains("Music"));
		assertTrue(text, text.contains("Talk"));
		// the fourth row, "My Presets", is below the fold of the small screen
		assertEquals(4, list.getCount());
	}
}
