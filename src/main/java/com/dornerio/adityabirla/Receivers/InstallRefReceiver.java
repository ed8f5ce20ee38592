/*
 * Receives the Play Store install-referrer broadcast, saves the referrer string through
 * Dornerio.setReferrerData on the application context, and then sends
 * ACTION_RECEIVE_INSTALL_REFERRER through BroadcastUtility, so listeners hear of it only after the
 * value is stored.
 */
package com.dornerio.adityabirla.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dornerio.adityabirla.Application.Dornerio;
import com.dornerio.adityabirla.Helpers.BroadcastUtility;

public class InstallRefReceiver extends BroadcastReceiver {
    private static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private BroadcastUtility broadcastUtilityObject;

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((intent != null) && (ACTION_INSTALL_REFERRER.equals(intent.getAction())))
        {
            Bundle bundle = intent.getExtras();
            // Without extras there is no referrer, so nothing is stored or sent.
            if (bundle == null) {
                return;
            }

            broadcastUtilityObject= new BroadcastUtility(context);
            Dornerio.setReferrerData(context.getApplicationContext(), (String) bundle.get("referrer"));

            broadcastUtilityObject.sendBroadcast("ACTION_RECEIVE_INSTALL_REFERRER");
        }
    }
}
