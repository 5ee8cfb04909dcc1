package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import de.greenrobot.event.EventBus;

import org.joda.time.LocalDateTime;

import signage.player.common.events.ScheduleCheckEvent;

/**
 * Wakes the display at the next schedule change so that it assesses its schedule again.
 */
public class ScheduleChangeReceiver extends BroadcastReceiver {

    /**
     * Sets the one exact alarm for the next change (a new call replaces the pending one). Without
     * the exact alarm permission (API 31 on) an inexact alarm is set, which may fire later.
     */
    public static void setAlarm(Context context, LocalDateTime time) {
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(context, ScheduleChangeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long millis = time.toDateTime().getMillis();

        if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, intent);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new ScheduleCheckEvent());
    }
}
