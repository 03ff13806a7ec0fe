package com.zendanor.denonclub.harness;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.ListView;

import com.zendanor.denonclub.R;
import com.zendanor.denonclub.ads.AdsActivity;
import com.zendanor.denonclub.tabs.TabGroupActivity;

/**
 * The start (mvn test -Dtest=AppStart): with the stand-ins running and a small music library in
 * the media store, the harness launches the launcher activity as the platform does, follows the
 * activities the app starts (closing the ads screen as a user would), prints each screen's texts,
 * shows Home's music and radio tabs, and saves pictures of them as target/start*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Harness.setUp();
		Harness.addSong("Harbour Lights", "The Tide", "Low Water", "Pop", 1);
		Harness.addSong("Neap", "The Tide", "Low Water", "Pop", 2);
		Harness.addSong("Feedback Loop", "The Amplifiers", "Loud", "Rock", 1);
		Activity a = Harness.launchApp(), last = a;
		show(a);
		while ((a = Harness.follow(3000)) != null) {
			Harness.idle(500);
			show(a);
			last = a;
			if (a instanceof AdsActivity) {
				System.out.println("(the ads screen's close button)");
				a.findViewById(R.id.button_close).performClick();
			}
		}
		File out = new File(System.getProperty("stub.out", "target"));
		Harness.savePng(last, new File(out, "start.png"));
		if (last instanceof TabActivity) {
			((TabActivity) last).getTabHost().setCurrentTab(1);
			Activity radio = ((TabGroupActivity) ((TabActivity) last).getCurrentActivity()).getCurrentActivity();
			ListView list = radio.findViewById(android.R.id.list);
			for (int i = 0; i < 100 && list.getCount() == 0; i++) Harness.idle(100);
			Harness.idle(300);
			show(last);
			Harness.savePng(last, new File(out, "start-radio.png"));
		}
		System.out.println("Saved " + new File(out, "start*.png"));
	}

	private static void show(Activity a) {
		System.out.println("==== " + a.getClass().getName() + " ====");
		System.out.println(Harness.screenText(a));
	}
}
