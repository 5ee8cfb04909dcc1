package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import signage.player.common.events.LicenceCheckEvent;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenceServiceReceiverTest {
  public final List<LicenceCheckEvent> posted = new ArrayList<>();

  public void onEvent(LicenceCheckEvent event) {
    posted.add(event);
  }

  @Test
  public void theAlarmSixtySecondsOnAsksForALicenceCheck() {
    Context context = RuntimeEnvironment.getApplication();
    EventBus.getDefault().register(this);
    try {
      LicenceServiceReceiver.schedule(context, 60);

      ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
      ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
      assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());

      alarms.fireAlarm(alarm);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(1, posted.size());
    } finally {
      EventBus.getDefault().unregister(this);
    }
  }
}
