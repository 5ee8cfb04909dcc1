/*
 * Tests the alarm receivers against Robolectric's ShadowAlarmManager. Each schedule call registers
 * an alarm. fire() triggers the alarm due soonest and drains the main looper, so the receiver's
 * events reach the EventRecorder on the default EventBus. The last test sends connectivity
 * broadcasts to a NetworkReceiver and reads the result from NetworkMonitor.
 */
package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import signage.player.common.events.EventRecorder;
import signage.player.common.events.HeartBeatEvent;
import signage.player.common.events.LicenceCheckEvent;
import signage.player.common.events.ScreenShotRequestEvent;
import signage.player.common.events.XmdsReceiverEvent;
import uk.org.galrivio.device.NetworkMonitor;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlarmsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private EventRecorder recorder;

    @Before
    public void setUp() {
        // The recorder is registered before anything is scheduled, so no event posted while an
        // alarm fires is missed.
        recorder = new EventRecorder().register();
        AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(context), context);
    }

    @After
    public void tearDown() {
        // The default EventBus is shared across tests, so a recorder left registered would collect
        // the next test's events.
        recorder.unregister();
    }

    /**
     * Returns the fired alarm so a test can check its interval or trigger time. Idling the main
     * looper runs the work the receiver posted before the assertions.
     */
    private ShadowAlarmManager.ScheduledAlarm fire() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        return alarm;
    }

    @Test
    public void heartBeatAlarmFiresHeartBeatEventAtItsInterval() {
        HeartBeatReceiver.schedule(context);
        // The heart beat is a repeating alarm, and the event it posts carries that same interval.
        assertEquals(HeartBeatReceiver.getInterval(), fire().interval);
        assertEquals(HeartBeatReceiver.getInterval(), recorder.last(HeartBeatEvent.class).interval);
    }

    @Test
    public void screenShotAlarmFollowsTheSettingAndCancels() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("screenShotInterval", "15").commit();
        ScreenShotReceiver.schedule(context);
        // The setting is in minutes: "15" gives 15 × 60000 = 900000 ms between screenshots.
        assertEquals(15 * 60000L, fire().interval);
        assertNotNull(recorder.last(ScreenShotRequestEvent.class));

        ScreenShotReceiver.schedule(context);
        // Even after a fire and a second schedule, one cancel leaves the shadow with no scheduled
        // alarms at all.
        ScreenShotReceiver.cancel(context);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void collectionAlarmAtCollectIntervalStartsTheCollection() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("collectInterval", "120").commit();
        XmdsServiceReceiver.schedule(context);
        // collectInterval is in seconds: "120" puts the trigger 120000 ms after now. The exact
        // equality holds because the test never moves Robolectric's clock.
        assertEquals(SystemClock.elapsedRealtime() + 120000, fire().getTriggerAtMs());
        assertEquals(XmdsService.class.getName(), shadowOf((Application) context).getNextStartedService().getComponent().getClassName());
        // One firing both starts XmdsService and posts exactly one XmdsReceiverEvent.
        assertEquals(1, recorder.count(XmdsReceiverEvent.class));
    }

    @Test
    public void licenceAlarmSixtySecondsOnAsksForALicenceCheck() {
        LicenceServiceReceiver.schedule(context, 60);
        // The argument is in seconds: 60 gives a trigger 60000 ms on.
        assertEquals(SystemClock.elapsedRealtime() + 60000, fire().getTriggerAtMs());
        assertEquals(1, recorder.count(LicenceCheckEvent.class));
    }

    @Test
    public void networkChangeIsSeenByNetworkMonitor() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The receiver is registered by hand, so the sendBroadcast calls below reach it.
        context.registerReceiver(new NetworkReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so it is idled before NetworkMonitor is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(NetworkMonitor.getDownSince());
        assertFalse(NetworkMonitor.isConnected(context));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Reconnecting clears the down-since time back to null.
        assertNull(NetworkMonitor.getDownSince());
    }
}
