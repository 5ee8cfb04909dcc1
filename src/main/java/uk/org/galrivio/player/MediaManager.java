package uk.org.galrivio.player;

import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.joda.time.LocalDateTime;

import app.database.Engagement;
import app.database.StatRecord;
import signage.player.common.events.MediaEvent;
import signage.player.common.events.MediaUpdateEvent;
import uk.org.galrivio.xmds.ErrorReporter;

/**
 * Turns the start and end of each layout and widget play with statistics enabled into a row of
 * the stat table, and marks a widget's cached content out of date when the CMS says its data
 * changed. Plays still open when it stops are closed then.
 */
public class MediaManager {
    private final Context context;
    private final HashMap<String, StatRecord> open = new HashMap<>();
    private boolean running = false;

    public MediaManager(Context context) {
        this.context = context;
    }

    public synchronized void start() {
        running = true;
    }

    public synchronized void stop() {
        running = false;
        for (StatRecord record : open.values()) {
            close(record, Collections.emptyList());
        }
        open.clear();
    }

    public synchronized void onMediaEvent(MediaEvent event) {
        if (!running || !event.isStatEnabled()) {
            return;
        }

        if (event.getType() == MediaEvent.TYPE_START) {
            StatRecord record = (event.getMediaId() == null)
                    ? new StatRecord(context, event.getScheduleId(), event.getLayoutId())
                    : new StatRecord(context, event.getScheduleId(), event.getLayoutId(), event.getMediaId());
            record.setFromDate(LocalDateTime.now());
            open.put(event.getKey(), record);
        } else {
            StatRecord record = open.remove(event.getKey());
            if (record != null) {
                close(record, event.getTags());
            }
        }
    }

    /**
     * Each tag of the play (an ad's, for one) counts as an engagement over the whole play.
     */
    private void close(StatRecord record, List<String> tags) {
        record.setToDate(LocalDateTime.now());
        for (String tag : tags) {
            record.addEngagement(Engagement.create(tag, record.getDuration(), 1));
        }
        ErrorReporter.submit(record);
    }

    /**
     * The widget's cached pages (named layout_region_widget.html) are dated back, so the next
     * time the widget is prepared it fetches its content again.
     */
    public void onMediaUpdate(MediaUpdateEvent event) {
        File[] files = new File(FileManager.getStorageDir(context)).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().endsWith("_" + event.getWidgetId() + ".html")) {
                file.setLastModified(0);
            }
        }
    }
}
