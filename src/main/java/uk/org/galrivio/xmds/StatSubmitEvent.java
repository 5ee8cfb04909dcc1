/*
 * Sends rows of the stat table to the CMS, one <stats> document per batch. TableSubmission picks
 * the rows, calls appendRow for each in _id order and deletes them once send returns without an
 * exception.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.database.Cursor;

import com.google.common.base.Strings;
import com.google.common.xml.XmlEscapers;

/**
 * Sends the stat table to the CMS (SubmitStats) and deletes the rows it accepted.
 */
public class StatSubmitEvent extends TableSubmission {

    public StatSubmitEvent(Context context, boolean retry) {
        // This column order is the index order appendRow reads, from 0 for type to 7 for
        // engagements.
        super(context, retry, "stat", "type", "fromdt", "todt", "scheduleid", "layoutid", "mediaid", "tag", "engagements");
    }

    @Override
    void appendRow(StringBuilder xml, Cursor c) {
        // scheduleid and layoutid are read as integers. mediaid, tag and engagements pass through
        // attr, so a tag of a&b is written as tag="a&amp;b".
        xml.append("<stat type=\"").append(c.getString(0)).append("\" fromdt=\"").append(c.getString(1))
                .append("\" todt=\"").append(c.getString(2)).append("\" scheduleid=\"").append(c.getInt(3))
                .append("\" layoutid=\"").append(c.getInt(4)).append("\" mediaid=\"").append(attr(c.getString(5)))
                .append("\" tag=\"").append(attr(c.getString(6))).append("\" engagements=\"").append(attr(c.getString(7)))
                .append("\"/>");
    }

    @Override
    void send(String rows) throws Exception {
        XmdsClient.submitStats(context, "<stats>" + rows + "</stats>");
    }

    /**
     * A null value becomes an empty attribute, and quotes, ampersands and angle brackets are
     * escaped.
     */
    private static String attr(String value) {
        return XmlEscapers.xmlAttributeEscaper().escape(Strings.nullToEmpty(value));
    }
}
