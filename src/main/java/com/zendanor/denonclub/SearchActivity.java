package com.zendanor.denonclub;

import android.app.Activity;
import android.os.Bundle;

/**
 * Only calls the superclass. It sets no layout, so the screen has no content of its own.
 */
public class SearchActivity extends Activity 
{
	protected void onCreate(Bundle icicle) 
	{          
		super.onCreate(icicle); 
	}
}
