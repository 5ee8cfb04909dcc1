/*
 * Passes the intent directly to Context.startForegroundService; the started service must then
 * promptly call startForeground.
 */
package app.display;

import android.content.Context;
import android.content.Intent;

/**
 * Starts a Foreground service
 */
public final class ServiceLauncher {

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
