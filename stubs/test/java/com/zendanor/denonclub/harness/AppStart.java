package com.zendanor.denonclub.harness;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;

import com.zendanor.denonclub.R;

/**
 * The start (mvn test -Dtest=AppStart): the harness launches the launcher activity as the platform
 * does, follows the activities the app starts, prints each screen's texts and saves a picture of
 * the last one as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Harness.setUp();
		Activity a = Harness.launchApp();
		show(a);
		while ((a = Harness.follow(3000)) != null) {
			Harness.idle(1500);
			show(a);
			if (a.findViewById(R.id.button_close) != null && a.getClass().getSimpleName().equals("AdsActivity")) {
				System.out.println("(the ads screen's close button)");
				a.findViewById(R.id.button_close).performClick();
			}
			last = a;
		}
		if (last != null) {
			File png = new File(System.getProperty("stub.out", "target"), "start.png");
			Harness.savePng(last, png);
			System.out.println("Saved " + png);
		}
	}

	private Activity last;

	private static void show(Activity a) {
		System.out.println("==== " + a.getClass().getName() + " ====");
		System.out.println(Harness.screenText(a));
	}
}
