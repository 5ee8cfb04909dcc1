package cms.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

import org.joda.time.LocalDateTime;

import api.XmdsClientFactory;
import logging.ErrorUtil;
import logging.LastLogSend;
import logging.LogDatabaseFactory;
import logging.LogEvent;
import time.TimePoint;
import uk.org.galrivio.player.Xibo;
import xmds.XmdsClient;

/**
 * Log upload task
 */
public final class LogUploadTask implements Runnable {
    /**
     * Context used to open the log database, build the XMDS client and create every LogEvent this
     * task reports.
     */
    public Context context;
    public boolean retry;

    /**
     * Initialises new instance of LogUploadTask
     *
     * @param c context
     */
    public LogUploadTask(Context c) {
        this.context = c;
    }

    /**
     * With retry set, run() calls uploadLogs up to three times, ten seconds apart. The
     * one-argument constructor leaves retry false.
     */
    public LogUploadTask(Context context, boolean retry) {
        this.context = context;
        this.retry = retry;
    }

    /**
     * Handles log uploading
     */
    public final void uploadLogs() {
        try {
            ContentValues row;

            SQLiteDatabase db = LogDatabaseFactory.getInstance(context).getDatabase();

            // handle log trimming
            int keepDays = AppSettings.logRetention;
            // A retention of zero turns trimming off. Any other value deletes rows whose dt text
            // sorts before the cutoff text, so dt must be stored in the same format.
            if (keepDays != 0) {
                // our minimum time to keep logs for
                LocalDateTime minimumDateTime = new LocalDateTime().o(keepDays);
                int deleted = db.delete("log", "dt < ?", new String[]{minimumDateTime.D(Locale.getDefault())});
                if (deleted > 0) {
                    // send a log to record the fact we deleted some
                    ErrorReporter.reportEvent(new LogEvent(context, 2, "LogDispatch", "Deleted " + deleted + " logs older than " + minimumDateTime.D(Locale.getDefault())), true);
                }
            }
            // Trimming runs even when offline. Nothing after this point runs without a connection.
            if(!Xibo.isOnline())
                return;

            // choose a set of logs to send
            row = new ContentValues();
            row.put("processing", 1);

            // Marks at most 100 rows, lowest _id first, as processing. The query and the delete
            // that follow select only by this flag, so the marked batch is exactly what gets sent
            // and removed.
            int updated = db.update("log", row, "_id IN (SELECT _id FROM log ORDER BY _id LIMIT ?)", new String[]{"100"});
            // An empty table gives zero updated rows, and nothing is sent.
            if (updated <= 0)
                return;

            // collect all those logs together into xml
            // post them to XMDS
            StringBuilder xml = new StringBuilder();
            xml.append("<log>");

            try (Cursor c = db.query("log", new String[]{"dt", "cat", "method", "message"}, "processing = ?", new String[]{"1"}, null, null, "dt ASC")) {
                c.moveToFirst();

                // Loop over the cursor
                while (!c.isAfterLast()) {
                    // One trace element per marked row, oldest dt first.
                    xml.append("<trace date=\"" + c.getString(c.getColumnIndex("dt")) + "\" category=\"" + c.getString(c.getColumnIndex("cat")) + "\"><method>" + c.getString(c.getColumnIndex("method")) + "</method><message>" + c.getString(c.getColumnIndex("message")) + "</message></trace>");
                    c.moveToNext();
                }
            }

            xml.append("</log>");


            // Submit the logs to XMDS.
            XmdsClientFactory.getClient(context).submitLog(xml.toString());

            // if this has succeeded, delete the logs accordingly
            db.delete("log", "processing = ?", new String[]{"1"});

            // record the time we last send logs ok
            LastLogSend.time = new LocalDateTime();
        } catch (Exception e) {
            // try to reset the rows to un-processed as they were not successfully submitted.
            try {
                // Any failure, including one from submitLog, clears the processing flag on every
                // row, so the same rows are picked again on the next run.
                ContentValues row = new ContentValues();
                row.put("processing", 0);
                LogDatabaseFactory.getInstance(context).getDatabase().update("log", row, null, null);
            } catch (Exception ignored) {}
            ErrorReporter.reportEvent(new LogEvent(context, 2, "LogDispatch", ErrorUtil.appendMessage(e, new StringBuilder("Problem sending logs to CMS: "))), true);
        }
    }

    @Override
    public final void run() {
        // respect any back-off period XMDS has asked for
        TimePoint backOffUntil = XmdsClient.backOffUntil;
        // When backOffUntil is null, the test uses a time built from now instead. Only a back-off
        // time still in the future skips the upload.
        if((backOffUntil == null ? new LocalDateTime().t(1) : backOffUntil).isAfter(new LocalDateTime())) {
            TimePoint until = XmdsClient.backOffUntil;
            ErrorReporter.reportEvent(new LogEvent(context, 2, "XFA:LogDispatch", "run: XMDS has told us to back-off until " + (until == null ? new LocalDateTime().t(1) : until).format(org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"))), true);
            return;
        }
        // if retry was enabled, then lets retry a few
        // times before giving up
        if (retry) {
            // Three attempts with a 10,000 ms sleep after each, about 30 seconds in all.
            // uploadLogs catches its own errors, so only an interrupt ends the loop early.
            int retryCount = 3;
            while (retryCount > 0) {
                // try and upload
                try {
                    uploadLogs();
                    // wait a bit
                    Thread.sleep(1000 * 10);
                    // decrement the counter
                    retryCount--;
                } catch (InterruptedException e) {
                    // just give up this upload
                    break;
                }
            }
        } else {
            // no retry, just upload and finish
            uploadLogs();
        }
    }
}
