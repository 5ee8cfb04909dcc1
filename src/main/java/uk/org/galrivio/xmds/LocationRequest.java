/*
 * Sends one piece of the display's status to the CMS when run. The JSON object is built once in
 * the constructor, and XmdsClient.notifyStatus sends it as text; a failed send is logged as an
 * audit entry rather than thrown.
 */
package uk.org.galrivio.xmds;

import android.content.Context;

import org.json.JSONObject;

import app.database.LogEntry;

/**
 * Tells the CMS one piece of the display's status (NotifyStatus, a JSON object).
 */
public class LocationRequest implements Runnable {

    private final Context context;
    private final JSONObject status = new JSONObject();

    public LocationRequest(Context context, String key, String value) {
        this.context = context;
        // A failed put, such as one with a null key, is swallowed here, and the empty object "{}"
        // is then sent.
        try {
            status.put(key, value);
        } catch (Exception ignored) {
        }
    }

    /** The layout now playing. */
    public LocationRequest(Context context, int layoutId) {
        this.context = context;
        try {
            status.put("currentLayoutId", layoutId);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void run() {
        try {
            XmdsClient.notifyStatus(context, status.toString());
        } catch (Exception e) {
            ErrorReporter.report(new LogEntry(context, LogEntry.TYPE_AUDIT, "NotifyStatus", "Status not sent: " + e.getMessage()));
        }
    }
}
