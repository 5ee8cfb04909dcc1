/*
 * Sets or clears a repeating, inexact wall-clock alarm. Each time it fires, onReceive posts an
 * AdspaceResumeEvent on the default EventBus. schedule and cancel build matching PendingIntents,
 * so cancel removes the alarm that schedule set.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import signage.player.common.events.AdspaceResumeEvent;

/**
 * While the ad exchange is active, asks every fifteen minutes for its media to be prefetched
 * again.
 */
public class AdspaceExchangeReceiver extends BroadcastReceiver {

    private static PendingIntent intent(Context context) {
        // Request code 0 and the same explicit intent make every call match one PendingIntent,
        // which FLAG_UPDATE_CURRENT updates in place.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AdspaceExchangeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void schedule(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC alarms don't wake the device. The first fires fifteen minutes from now, then about
        // every fifteen minutes.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, intent(context));
    }

    public static void cancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(intent(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new AdspaceResumeEvent());
    }
}
