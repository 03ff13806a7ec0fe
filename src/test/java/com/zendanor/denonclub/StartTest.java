package com.zendanor.denonclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.ListView;

import com.zendanor.denonclub.harness.Harness;
import com.zendanor.denonclub.radio.RadioTabActivity;
import com.zendanor.denonclub.tabs.Home;
import com.zendanor.denonclub.tabs.RadioGroup2Activity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		Harness.setUp();
	}

	@Test
	public void homeOpensAndTheRadioTabListsTheDirectoryRoot() {
		Harness.launchApp();
		Activity ads = Harness.follow(3000);
		ads.findViewById(R.id.button_close).performClick();
		Activity home = Harness.follow(3000);
		assertEquals(Home.class, home.getClass());
		assertTrue(Harness.screenText(home).contains("Artists"));

		((TabActivity) home).getTabHost().setCurrentTab(1);
		RadioGroup2Activity group = (RadioGroup2Activity) ((TabActivity) home).getCurrentActivity();
		Activity radio = group.getCurrentActivity();
		assertEquals(RadioTabActivity.class, radio.getClass());
		ListView list = ((RadioTabActivity) radio).getListView();
		long end = System.currentTimeMillis() + 10000;
		while (list.getCount() < 4 && System.currentTimeMillis() < end) Harness.idle(100);
		Harness.idle(200);
		String text = Harness.screenText(radio);
		assertTrue(text, text.contains("Local Radio"));
		assertTrue(text, text.contains("Music"));
		assertTrue(text, text.contains("Talk"));
		// the fourth row, "My Presets", is below the fold of the small screen
		assertEquals(4, list.getCount());
	}
}
