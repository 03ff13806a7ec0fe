/*
 * Tab group behind Home's third tab, added only when the app name matches the travel string;
 * onCreate opens TravelActivity as its first child.
 */
package com.zendanor.denonclub.tabs;

import android.content.Intent;
import android.os.Bundle;

import com.zendanor.denonclub.TravelActivity;

public class EqGroup3Activity extends TabGroupActivity
{
/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startChildActivity("TravelActivity",
        new Intent(this, TravelActivity.class));
    }
   
}
