/*
 * Returns the program's singletons, throttles, HTTP client and settings to a fresh state for each
 * test. It also gives tests a row count and polling waits, and waitIdling shares waitFor's
 * ten-second limit.
 */
package uk.org.galrivio.xmds;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;

import de.greenrobot.event.EventBus;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.file.Path;

import net.danlew.android.joda.JodaTimeAndroid;
import java.util.function.BooleanSupplier;

import app.database.DatabaseHelper;
import app.database.LogThrottle;
import app.database.StatCounter;
import uk.org.galrivio.player.FileManager;

/** Resets the program's static state between Robolectric tests, and waits for its threads. */
public class XmdsTestSupport {

    public static void reset(Context context) throws Exception {
        JodaTimeAndroid.init(context);
        setStatic(DatabaseHelper.class, "instance", null);
        setStatic(FileManager.class, "instance", null);
        LogThrottle.setThrottleTime(null);
        StatCounter.setThrottleTime(null);
        setStatic(EventBus.class, "defaultInstance", null);
        // Replaces the shared client with one built fresh from the same builder, so no test
        // inherits a client from an earlier one.
        XmdsClient.httpClient = XmdsClient.newHttpClientBuilder().build();
        AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(context), context);
    }

    /**
     * Works only on a static field declared on type itself: getDeclaredField skips inherited
     * fields, and a null target on an instance field throws NullPointerException.
     */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the CMS stand-in (stubs/cms, a test source) on a free loopback port. */
    public static HttpServer startCms(Path folder) throws Exception {
        // Found by name because that class is in the unnamed package, which a named package cannot
        // import. Port 0 lets the system choose, so callers read the port from the returned
        // server.
        return (HttpServer) Class.forName("CmsStandIn").getMethod("start", int.class, Path.class).invoke(null, 0, folder);
    }

    public static long count(Context context, String table) {
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(context).getReadableDatabase(), table);
    }

    /** As waitFor, running the main looper's due tasks before each look. */
    public static void waitIdling(BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        });
    }

    /**
     * Checks before sleeping, so a condition that is already true returns at once. After ten
     * seconds of false it throws AssertionError, failing the test instead of hanging it.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
