/*
 * A plain View subclass whose only addition is storing the TextView passed to setNavUpdate.
 */
package com.zendanor.denonclub.music;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class NavigationBar extends View {
	
	TextView navUpdate;

	public NavigationBar(Context context) {
		super(context);
		
	}
	
	public void setNavUpdate(TextView tv) {
		navUpdate = tv;
		
	}
	


}
