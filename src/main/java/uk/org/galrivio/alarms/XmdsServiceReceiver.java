package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import signage.player.common.events.XmdsReceiverEvent;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsService;

/**
 * Starts a collection from the CMS at the collect interval the settings give. Each alarm is set
 * once; the display sets the next one when it hears of this one (XmdsReceiverEvent).
 */
public class XmdsServiceReceiver extends BroadcastReceiver {

    public static void schedule(Context context) {
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(context, XmdsServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AppSettings.getCollectInterval() * 1000L, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, XmdsService.class));
        EventBus.getDefault().post(new XmdsReceiverEvent());
    }
}
