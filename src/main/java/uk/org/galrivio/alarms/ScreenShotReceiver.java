/*
 * Sets or clears a repeating alarm on the elapsed-realtime clock. Each firing reaches onReceive,
 * which posts a ScreenShotRequestEvent on the default EventBus. schedule and cancel share
 * pendingIntent, so cancel stops the alarm that schedule set.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import signage.player.common.events.ScreenShotRequestEvent;
import uk.org.galrivio.xmds.AppSettings;

/**
 * The screenshot alarm: every AppSettings.getScreenShotInterval() minutes it posts a
 * ScreenShotRequestEvent.
 */
public class ScreenShotReceiver extends BroadcastReceiver {

    public static void schedule(Context context) {
        // Converts minutes to milliseconds as a long. An interval of 5 gives 300000, so the first
        // shot comes five minutes from now.
        long interval = AppSettings.getScreenShotInterval() * 60000L;
        // ELAPSED_REALTIME does not wake the device. Calling schedule again replaces the pending
        // alarm, since the PendingIntent matches.
        alarmManager(context).setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, pendingIntent(context));
    }

    public static void cancel(Context context) {
        alarmManager(context).cancel(pendingIntent(context));
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent pendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, ScreenShotReceiver.class), PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new ScreenShotRequestEvent());
    }
}
