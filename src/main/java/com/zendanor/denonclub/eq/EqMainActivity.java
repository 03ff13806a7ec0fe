/*
 * Shows a short "EQ Page" toast near the top of the screen when the activity is created.
 */
package com.zendanor.denonclub.eq;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

public class EqMainActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
	
		Toast toast = Toast.makeText(this, "EQ Page", 2000);
		toast.setGravity(Gravity.TOP, -30, 50);
		toast.show();

	}
}
