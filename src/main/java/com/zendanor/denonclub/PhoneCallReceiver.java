package com.zendanor.denonclub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Every broadcast creates and registers a new listener, and none is ever unregistered. Several
 * listeners can therefore react to the same call.
 */
public class PhoneCallReceiver extends BroadcastReceiver 
{

    @Override
    public void onReceive(Context context, Intent intent) 
    {     
        OurPhoneStateListener phoneListener = new OurPhoneStateListener();
        ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

}
