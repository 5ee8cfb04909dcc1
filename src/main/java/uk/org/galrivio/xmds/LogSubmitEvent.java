package uk.org.galrivio.xmds;

import android.content.Context;
import android.database.Cursor;

/**
 * Sends the log table to the CMS (SubmitLog) and deletes the rows it accepted.
 */
public class LogSubmitEvent extends TableSubmission {

    public LogSubmitEvent(Context context, boolean retry) {
        super(context, retry, "log", "dt", "cat", "method", "message");
    }

    @Override
    void appendRow(StringBuilder xml, Cursor c) {
        xml.append(trace(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
    }

    /** One log entry as SubmitLog takes it; the message is already escaped for XML. */
    public static String trace(String date, String category, String method, String message) {
        return "<trace date=\"" + date + "\" category=\"" + category + "\"><method>" + method + "</method><message>" + message + "</message></trace>";
    }

    @Override
    void send(String rows) throws Exception {
        XmdsClient.submitLog(context, "<log>" + rows + "</log>");
    }
}
