package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import signage.player.common.events.HeartBeatEvent;

/**
 * The heart-beat alarm: every getInterval() milliseconds it posts a HeartBeatEvent, on which the
 * display checks the network, the CMS, the push channel, the web server and the schedule.
 */
public class HeartBeatReceiver extends BroadcastReceiver {
    private static final int INTERVAL = 5 * 60 * 1000;

    public static int getInterval() {
        return INTERVAL;
    }

    public static void schedule(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + getInterval(), getInterval(),
                PendingIntent.getBroadcast(context, 0, new Intent(context, HeartBeatReceiver.class), PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Setting the alarm again replaces the one set, so the next beat is one interval from now.
     */
    public static void reschedule(Context context) {
        schedule(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new HeartBeatEvent(getInterval()));
    }
}
