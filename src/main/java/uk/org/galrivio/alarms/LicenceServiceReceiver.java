package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import signage.player.common.events.LicenceCheckEvent;

/**
 * Has the licence checked a while after the player starts.
 */
public class LicenceServiceReceiver extends BroadcastReceiver {

    /**
     * Sets the alarm for the check (a new call replaces the pending one).
     * @param seconds how long from now
     */
    public static void schedule(Context context, int seconds) {
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(context, LicenceServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + seconds * 1000L, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new LicenceCheckEvent());
    }
}
