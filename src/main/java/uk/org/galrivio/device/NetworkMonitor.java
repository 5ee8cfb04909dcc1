package uk.org.galrivio.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.joda.time.Period;

/**
 * Whether the device has a network connection, and since when it has been without one.
 */
public class NetworkMonitor {
    private static long downSince = 0;

    /**
     * Reads the active network; notes the moment it is first seen down, and clears it when up.
     */
    public static synchronized boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();

        if (connected) {
            downSince = 0;
        } else if (downSince == 0) {
            downSince = System.currentTimeMillis();
        }
        return connected;
    }

    /**
     * How long the network has been down, or null while it is up.
     */
    public static synchronized Period getDownSince() {
        return downSince == 0 ? null : new Period(System.currentTimeMillis() - downSince);
    }
}
