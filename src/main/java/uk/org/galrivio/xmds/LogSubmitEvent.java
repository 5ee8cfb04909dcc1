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
        xml.append("<trace date=\"").append(c.getString(0)).append("\" category=\"").append(c.getString(1))
                .append("\"><method>").append(c.getString(2)).append("</method><message>").append(c.getString(3))
                .append("</message></trace>");
    }

    @Override
    void send(String rows) throws Exception {
        XmdsClient.submitLog(context, "<log>" + rows + "</log>");
    }
}
