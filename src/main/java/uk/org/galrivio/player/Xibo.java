package uk.org.galrivio.player;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import de.greenrobot.event.EventBus;

import com.github.anrwatchdog.ANRWatchDog;

import h.a.a.faults.Logger;
import h.a.a.faults.LogReportHandler;

import java.util.Calendar;
import java.util.Date;

import net.danlew.android.joda.JodaTimeAndroid;

import org.acra.annotation.ReportsCrashes;
import org.joda.time.DateTime;

import uk.org.galrivio.acra.CmsSenderFactory;

/**
 * ACRA crash reports are sent through the senders that CmsSenderFactory creates.
 */
@ReportsCrashes(reportSenderFactoryClasses = {CmsSenderFactory.class})
public class Xibo extends Application {
    private static DateTime tomorrowStart;
    private static DateTime lastXmrHeartBeat;
    // Starts true; only setRunning changes it.
    private static boolean running = true;
    private static long delay;
    private static Date lastActivity;

    /**
     * Returns a copy of the cached value, computing it on first use.
     */
    public static DateTime getTomorrowStart() {
        // Computed once on first call. Later calls return the cached value until a reset changes
        // it.
        if (tomorrowStart == null)
            tomorrowStart = DateTime.now().plusDays(1).withTimeAtStartOfDay();

        return new DateTime(tomorrowStart);
    }

    public static synchronized Date getLastActivity() {
        return lastActivity;
    }

    /**
     * Returns a copy of the time of the last push (XMR) heart beat; before the first one, the
     * start of the day of first use.
     */
    public static DateTime getLastXmrHeartBeat() {
        if (lastXmrHeartBeat == null)
            lastXmrHeartBeat = DateTime.now().withTimeAtStartOfDay();

        return new DateTime(lastXmrHeartBeat);
    }

    public static long getDelay() {
        return delay;
    }

    // True when the last activity was strictly within the past five minutes, e.g. activity at
    // 10:00 counts until just before 10:05.
    public static synchronized boolean isRecentlyActive() {
        if (lastActivity == null) {
            return false;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.MINUTE, -5);

        return lastActivity.after(c.getTime());
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    // Passing false clears the timestamp, so isRecentlyActive returns false immediately.
    public static synchronized void setActive(boolean active) {
        if (active) {
            lastActivity = new Date();
        } else {
            lastActivity = null;
        }
    }

    public static void resetTomorrowStart() {
        // Clears the cached value, so the getter computes it again on its next call.
        Xibo.tomorrowStart = null;
    }

    public static void recordXmrHeartBeat() {
        Xibo.lastXmrHeartBeat = DateTime.now();
    }

    public static void setDelay(long delay) {
        Xibo.delay = delay;
    }

    public static synchronized void setRunning(boolean running) {
        Xibo.running = running;
    }

    public static long getShortTimeout() {
        return 5;
    }

    public static long getLongTimeout() {
        return 1500;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // ACRA is initialised here, before onCreate, so crashes during application start-up are
        // still reported. It needs the base context attached first.
        super.attachBaseContext(base);

        // The following line triggers the initialization of ACRA
        org.acra.ACRA.init(this);
    }

    @Override
    public void onCreate() {
        // Initialise the Application Logger with our LogReportHandler
        Logger.setHandler(new LogReportHandler(getApplicationContext()));

        // initialise the event bus.
        EventBus.builder().installDefaultEventBus();

        // Must run before any DateTime is created.
        JodaTimeAndroid.init(this);

        // ANR Watcher
        ANRWatchDog anrWatchDog = new ANRWatchDog();
        // Setting a listener replaces the watchdog's default behaviour, so an ANR is logged as a
        // warning rather than crashing the app.
        anrWatchDog.setANRListener(error -> {
            Logger.forTag("ANR").warn("Application Not Responding detected. E: %s, StackTrace: %s", error.getMessage(), Log.getStackTraceString(error));
        });

        anrWatchDog.start();

        super.onCreate();
    }
}
