/*
 * A plain View whose only state is a TextView reference, stored by setNavUpdate and not read
 * within this class.
 */
package com.zendanor.denonclub;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class UpdateNavBar extends View
{
	TextView navUpdate ;

	public UpdateNavBar(Context context) {
		super(context);
	}
	
	public void setNavUpdate(TextView tv)
	{
		navUpdate = tv;
	}
}
