/*
 * Holds the time logs were last submitted and counts the stored log rows for the log submission
 * check. The time is a static field shared by all callers with no locking of its own, so callers
 * serialise access themselves.
 */
package app.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.xmds.ErrorReporter;

public class LogThrottle {

    private static LocalDateTime throttleTime;

    public static LocalDateTime getThrottleTime() {
        if (throttleTime == null) {
            // The first read defaults to one day ago, so the first check treats the last
            // submission as long past and can submit at once.
            throttleTime = LocalDateTime.now().minusDays(1);
        }

        return throttleTime;
    }

    public static void setThrottleTime(LocalDateTime throttleTime) {
        LogThrottle.throttleTime = throttleTime;
    }

    public static long getTotalRecorded(Context context) {
        long totalCount = 0;

        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
            totalCount = DatabaseUtils.queryNumEntries(db, "log");
        } catch (Exception e) {
            // On a read failure the count stays 0, which suppresses submission, and the failure is
            // queued as a new log entry.
            ErrorReporter.queueLogEntry(new LogEntry(context, "Log - getTotalRecorded", "Exception getting total recorded logs. E = " + e.getMessage()));
        }

        return totalCount;
    }
}
