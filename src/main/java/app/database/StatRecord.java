/*
 * Models one playback stat for a layout, a media item or an event, and saves it as a row in the
 * stat table when run. After the insert, the save decides whether enough stats are waiting to
 * queue a submission. Callers build a record, set its from and to dates, may add or merge
 * engagements and count plays, and then run it. Call setCallback before run, because save records
 * the current thread while locked on the callback. appendXml renders the record as a stat element,
 * either for one play or summarised over the counted plays.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.util.ArrayList;

import lib.json.encoding.JsonEncoder;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.StatSubmitEvent;

public class StatRecord implements Runnable{

    private String type;
    private LocalDateTime fromDate;
    private LocalDateTime toDate;
    private int layoutId;
    private int scheduleId;
    private String mediaId;
    private String tag;
    /**
     * Assigned by reference in the copy constructor, so a copy and its source share the same
     * engagement list and see each other's changes.
     */
    private ArrayList<Engagement> engagements;

    /**
     * count and totalDuration are fed only by recordPlayback and read only when appendXml
     * summarises. save does not store them.
     */
    private int count = 0;
    private int totalDuration = 0;

    private ErrorReporter callback;
    private Thread thread;

    private Context context;

    /**
     * Static, so the count-and-submit check runs for one save at a time across all records and
     * threads.
     */
    private static final Object lock = new Object();

    public StatRecord(Context context, int scheduleId, int layoutId) {
        this.context = context;
        this.type = "layout";
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        this.engagements = new ArrayList<>();
    }

    /**
     * Initialize media stat
     * @param context Android context
     * @param scheduleId Id of the schedule
     * @param layoutId Id of the layout
     * @param mediaId Id of the media
     */
    public StatRecord(Context context, int scheduleId, int layoutId, String mediaId) {
        this.context = context;
        this.type = "media";
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        this.mediaId = mediaId;
        this.engagements = new ArrayList<>();
    }

    /**
     * Initialize event start
     * @param context
     * @param tag Event tag
     */
    public StatRecord(Context context, String tag) {
        this.context = context;

        this.type = "event";
        this.tag = tag;

        this.engagements = new ArrayList<>();
    }

    /**
     * Copies the identity and the dates, but count and totalDuration start at 0, and the
     * engagement list is shared rather than duplicated.
     */
    public StatRecord(StatRecord record) {
        this.context = record.context;

        this.type = record.type;
        this.scheduleId = record.scheduleId;
        this.layoutId = record.layoutId;
        this.mediaId = record.mediaId;
        this.tag = record.tag;

        this.fromDate = record.fromDate;
        this.toDate = record.toDate;

        this.engagements = record.engagements;
    }

    public void addEngagement(Engagement engagement) {
        engagements.add(engagement);
    }

    /**
     * Plays of 10 and 15 seconds give count 2 and totalDuration 25 for a summarised stat.
     */
    public void recordPlayback(int duration) {
        count++;
        totalDuration += duration;
    }

    public void appendXml(StringBuilder xmlBuilder, boolean summarise) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        // A summarised stat reports the accumulated plays. Otherwise the stat reports one play,
        // lasting from fromDate to toDate in whole seconds.
        int duration = (summarise) ? totalDuration : getDuration();
        int playCount = (summarise) ? count : 1;
        // Tags and the media id are escaped, so a quote, ampersand or angle bracket in them keeps
        // the XML well formed.
        Escaper attribute = XmlEscapers.xmlAttributeEscaper();

        StringBuilder engagementXml = new StringBuilder();
        engagementXml.append("<engagements>");
        for (Engagement engagement : this.engagements) {
            engagementXml.append("<engagement tag=\"" + attribute.escape(String.valueOf(engagement.tag)) + "\" count=\"" + engagement.count + "\" duration=\"" + engagement.duration + "\"></engagement>");
        }
        engagementXml.append("</engagements>");

        // A null mediaId or tag is written as the text "null", because String.valueOf turns null
        // into that string. fromDate and toDate must both be set before this call. The engagements
        // element is written only when the list is not empty.
        xmlBuilder.append("<stat type=\"" + this.type + "\" fromdt=\"" + fromDate.toString(formatter) + "\" todt=\"" + toDate.toString(formatter) + "\" layoutid=\"" + layoutId + "\" scheduleid=\"" + scheduleId + "\" mediaid=\"" + attribute.escape(String.valueOf(this.mediaId)) + "\" tag=\"" + attribute.escape(String.valueOf(this.tag)) + "\" duration=\"" + duration + "\" count=\"" + playCount + "\" >" + ((this.engagements.size() > 0) ? engagementXml.toString() : "") + "</stat>");
    }

    public void appendToEngagement(String existingTag, String appendTag) {
        for (Engagement engagement : engagements) {
            // Matching is by prefix, so every tag that starts with existingTag gets the suffix.
            // For example, "door:51.5,-0.1" with appendTag "x" becomes "door:51.5,-0.1|x".
            if (engagement.tag.startsWith(existingTag)) {
                engagement.tag = engagement.tag + "|" + appendTag;
            }
        }
    }

    public void setToDate(LocalDateTime time) {
        this.toDate = time;
    }

    public int getDuration() {
        // Returns 0 until both dates are set. The result is in whole seconds, and it is negative
        // when toDate precedes fromDate.
        if (fromDate == null || toDate == null) {
            return 0;
        }

        return Seconds.secondsBetween(this.fromDate, this.toDate).getSeconds();
    }

    /**
     * Clips this record's span to the window from start to end. It takes the later of fromDate and
     * start, and the earlier of toDate and end; a null end or a null toDate leaves the other one
     * to decide. For example, fromDate 10:00:05 and toDate 10:00:50 in the window 10:00:00 to
     * 10:00:30 give 25 seconds. fromDate must be set.
     */
    private int durationSeconds(LocalDateTime start, LocalDateTime end) {
        LocalDateTime effectiveStart = this.fromDate.isBefore(start) ? start : this.fromDate;
        LocalDateTime effectiveEnd = (end == null) ? this.toDate : ((this.toDate == null) ? end : ((this.toDate.isAfter(end)) ? end : this.toDate));

        return Seconds.secondsBetween(effectiveStart, effectiveEnd).getSeconds();
    }

    public ArrayList<Engagement> getEngagements() {
        return this.engagements;
    }

    public String getEngagementsJson() {
        // An empty list is stored as an empty string rather than as a JSON array.
        if (engagements.size() <= 0) {
            return "";
        }

        return new JsonEncoder().encode(engagements);
    }

    public String getTag() {
        return this.tag;
    }

    public void setCallback(ErrorReporter callback) {
        this.callback = callback;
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

    public void mergeEngagement(StatRecord engage) {
        for (Engagement existingEngagement : engagements) {
            // Matches by exact tag, unlike the prefix matching in the other engagement methods.
            // The first match gets one more count, plus the other record's time that falls inside
            // this record's span.
            if (existingEngagement.tag.equals(engage.tag)) {
                existingEngagement.count++;
                existingEngagement.duration += engage.durationSeconds(this.fromDate, this.toDate);
                return;
            }
        }

        // No existing - create a new one
        Engagement newEngage = new Engagement();
        newEngage.tag = engage.tag;
        newEngage.count = 1;
        newEngage.duration = engage.durationSeconds(this.fromDate, this.toDate);
        this.engagements.add(newEngage);
    }

    /**
     * Set the duration of an engagement belonging to this stat
     * identified by the beginning of the specified tag.
     *
     * @param tagPrefix
     * @param duration
     */
    public void setEngagementDuration(String tagPrefix, int duration) {
        for (Engagement engagement : engagements) {
            // Every engagement whose tag starts with the prefix is overwritten, not only the first
            // one.
            if (engagement.tag.startsWith(tagPrefix)) {
                engagement.duration = duration;
            }
        }
    }

    public void setFromDate(LocalDateTime fromDate) {
        this.fromDate = fromDate;
    }

    /**
     * Private save method, which inserts the stat into the local datastore
     */
    private void save() {
        DateTimeFormatter datastoreDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

        setThread(Thread.currentThread());

        // A record missing either date is dropped without writing a row.
        if (this.fromDate == null || this.toDate == null) {
            // Do not record stat entries without a from and to date.
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("type", this.type);
            values.put("fromdt", this.fromDate.toString(datastoreDateFormat));
            values.put("todt", this.toDate.toString(datastoreDateFormat));
            values.put("scheduleid", this.scheduleId);
            values.put("layoutid", this.layoutId);
            values.put("mediaid", this.mediaId);
            values.put("engagements", getEngagementsJson());
            values.put("tag", this.tag);

            DatabaseHelper.getInstance(context).getWritableDatabase().insert("stat", null, values);

            //
            // Submit the stats once 500 are counted, or any at all when nothing has been submitted for 5 mins
            //
            synchronized (lock) {
                // The waiting count is checked at most once a minute after the last submission. A
                // submission is queued when 500 or more stats are waiting, or when any are waiting
                // and more than five minutes have passed. For example, 3 stats waiting 6 minutes
                // after the last submission queue one with the flag false. 600 stats waiting 2
                // minutes after the last submission queue one with the flag true.
                if (StatCounter.getThrottleTime().isBefore(LocalDateTime.now().minusSeconds(1 * 60))) {
                    long totalRecorded = StatCounter.getTotalRecorded(context);

                    if (totalRecorded >= 500 || (totalRecorded > 0 && StatCounter.getThrottleTime().isBefore(LocalDateTime.now().minusMinutes(5)))) {
                        ErrorReporter.queueStatSubmission(new StatSubmitEvent(context, (totalRecorded >= 500)));

                        // Resetting the time here starts the next one-minute and five-minute
                        // windows.
                        StatCounter.setThrottleTime(LocalDateTime.now());
                    }
                }
            }
        } catch (Exception e) {
            // Errors from the insert or from the check are queued as a log entry instead of
            // propagating to the caller.
            ErrorReporter.queueLogEntry(new LogEntry(context, "Stat - save", "Exception saving stat. E = " + e.getMessage()));
        }
    }

    @Override
    public void run() {
        save();
    }
}
