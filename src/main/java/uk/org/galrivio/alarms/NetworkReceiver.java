package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import h.a.a.faults.Logger;

import uk.org.galrivio.device.NetworkMonitor;

/**
 * Registered by the Player for CONNECTIVITY_ACTION: each change is noted by NetworkMonitor.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.tag("XFA:NetworkReceiver").info("Network connected: %s", NetworkMonitor.isConnected(context));
    }
}
