/*
 * Counts the stored stats that are ready to submit, and holds the time stats were last submitted.
 * The count depends on the aggregation level from AppSettings. Individual mode counts every row,
 * while other modes count only rows whose period has already closed.
 */
package app.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.ErrorReporter;

/**
 * Counts the recorded stats and holds the time of the last stat submission.
 */
public class StatCounter {

    private static DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    private static LocalDateTime throttleTime;

    public static LocalDateTime getThrottleTime() {
        if (throttleTime == null) {
            throttleTime = LocalDateTime.now().minusDays(1);
        }

        return throttleTime;
    }

    public static void setThrottleTime(LocalDateTime throttleTime) {
        StatCounter.throttleTime = throttleTime;
    }

    public static long getTotalRecorded(Context context) {
        String mode = AppSettings.getStatsAggregationLevel();
        long totalCount = 0;

        if (mode.equalsIgnoreCase("individual")) {
            return countAllStats(context);
        } else {
            // Daily mode counts rows that end before today's midnight. Any other non-individual
            // mode counts rows that end before the top of the current hour, so at 14:37:12 the
            // limit is 14:00:00.
            DateTime effectiveToTime = (mode.equalsIgnoreCase("daily")) ? DateTime.now().withTimeAtStartOfDay() : DateTime.now().withMinuteOfHour(0).withSecondOfMinute(0);
            String[] statLimit = { effectiveToTime.toString(dateFormatter) };

            try {
                SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
                // The comparison is done on text, which orders correctly because todt is saved in
                // the same zero-padded yyyy-MM-dd HH:mm:ss pattern.
                totalCount = DatabaseUtils.queryNumEntries(db, "stat", "todt < ?", statLimit);
            } catch (Exception e) {
                // A failure yields 0, so no submission is triggered, and it is queued as a log
                // entry.
                ErrorReporter.queueLogEntry(new LogEntry(context, "Stat - getTotalRecorded", "Exception getting total recorded stats. E = " + e.getMessage()));
            }

            return totalCount;
        }
    }

    /**
     * Counts every stat row whatever its period. An error also yields 0 and is logged.
     */
    public static long countAllStats(Context context) {
        long totalCount = 0;

        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
            totalCount = DatabaseUtils.queryNumEntries(db, "stat");
        } catch (Exception e) {
            ErrorReporter.queueLogEntry(new LogEntry(context, "Stat - getTotalRecorded", "Exception getting total recorded stats. E = " + e.getMessage()));
        }

        return totalCount;
    }
}
