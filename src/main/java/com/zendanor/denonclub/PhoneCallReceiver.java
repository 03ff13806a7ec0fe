package com.zendanor.denonclub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Every broadcast registers the one listener of the process; registering it again replaces its
 * registration, so one listener reacts to each call.
 */
public class PhoneCallReceiver extends BroadcastReceiver 
{
    static OurPhoneStateListener phoneListener;

    @Override
    public void onReceive(Context context, Intent intent) 
    {     
        if (phoneListener == null)
        	phoneListener = new OurPhoneStateListener();
        ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

}
