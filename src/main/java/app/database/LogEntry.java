package app.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;

import com.google.common.base.Strings;
import com.google.common.xml.XmlEscapers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.LogSubmitEvent;

/**
 * A log line that run saves to the log table. Saving may also queue a log submission.
 */
public class LogEntry implements Runnable{

    public static int TYPE_ERROR = 1;
    public static int TYPE_AUDIT = 2;

    private static final Object lock = new Object();

    private String category;
    private Date date;
    private String method;
    private String message;

    private Context context;

    private ErrorReporter callback;
    private Thread thread;

    public LogEntry(Context context, String method, String message) {
        this.context = context;
        this.date = new Date();

        // Default to error
        this.category = "error";
        this.method = method;
        this.message = message;
    }

    public LogEntry(Context context, int type, String method, String message) {
        this.context = context;
        this.date = new Date();

        // Any type other than TYPE_ERROR is stored as audit.
        this.category = (type == LogEntry.TYPE_ERROR) ? "error" : "audit";
        this.method = method;
        this.message = message;
    }

    /**
     * Private save method, which inserts the log entry into the local datastore
     */
    private void save() {
        // setThread locks on the callback, so setCallback must be called before run.
        setThread(Thread.currentThread());

        // Audit entries are dropped while auditing is disabled. Error entries are not affected by
        // this check.
        if (!AppSettings.isAuditEnabled() && category.equals("audit")) {
            return;
        }

        if (Strings.isNullOrEmpty(this.message) || Strings.isNullOrEmpty(this.category)) {
            // Do nothing and don't create a log entry at all.
            return;
        }

        //
        // Escape any data being stored in the message field,
        // to avoid XML errors when it is later submitted.
        //
        this.message = XmlEscapers.xmlContentEscaper().escape(this.message);

        //
        // Store the data into the local SQLite DB for submission.
        //
        try {
            // A new formatter per call, because SimpleDateFormat is not thread-safe.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            ContentValues values = new ContentValues();

            values.put("dt", dateFormatter.format(this.date));
            values.put("cat", this.category);
            values.put("method", this.method);
            values.put("message", this.message);

            DatabaseHelper.getInstance(context).getWritableDatabase().insert("log", null, values);

            //
            // Submit the logs once 500 are stored, or any at all when nothing has been submitted for 5 mins
            //
            synchronized (lock) {
                // The shared static lock lets only one thread at a time check and reset the
                // throttle time. The row count is queried only when the throttle check passes.
                if (LogThrottle.getThrottleTime().isBefore(LocalDateTime.now().minusSeconds(1 * 60))) {
                    long totalRecorded = LogThrottle.getTotalRecorded(context);

                    // 500 or more rows queue a submission with the flag set. Fewer rows are sent
                    // only if there is at least one and the second throttle check passes.
                    if (totalRecorded >= 500 || (totalRecorded > 0 && LogThrottle.getThrottleTime().isBefore(LocalDateTime.now().minusMinutes(5)))) {
                        ErrorReporter.queueLogSubmission(new LogSubmitEvent(context, (totalRecorded >= 500)));

                        LogThrottle.setThrottleTime(LocalDateTime.now());
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    public String getMessage() {
        return this.message;
    }

    public String getMethod() {
        return this.method;
    }

    public void setCallback(ErrorReporter callback) {
        this.callback = callback;
    }

    public boolean isError() {
        return category.equals("error");
    }

    /**
     * Synchronized setter for the thread
     * @param thread Thread
     */
    public void setThread(Thread thread) {
        synchronized (this.callback) {
            this.thread = thread;
        }
    }

    @Override
    public void run() {
        save();
    }
}
