/*
 * Robolectric tests of MediaManager. The first test feeds start and end events through
 * onMediaEvent around start() and stop(), then reads the stat table to see which plays were
 * recorded. The second checks that onMediaUpdate resets only the matching cached page file.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.database.DatabaseHelper;
import signage.player.common.events.MediaEvent;
import signage.player.common.events.MediaUpdateEvent;
import uk.org.galrivio.xmds.XmdsTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaManagerTest {
    /**
     * A null mediaId builds layout details ("L1", 3, 5). Any other id builds widget details named
     * "W" plus the id.
     */
    private static MediaEvent event(int type, boolean stats, String mediaId) {
        MediaEvent event = new MediaEvent(type, stats);
        if (mediaId == null)
            event.setDetails("L1", 3, 5);
        else
            event.setDetails("W" + mediaId, 5, 3, mediaId);
        return event;
    }

    @Test
    public void playsWithStatsOnBecomeRowsAndStopClosesOpenOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        XmdsTestSupport.reset(context);
        assertEquals(0, XmdsTestSupport.count(context, "stat"));
        MediaManager manager = new MediaManager(context);
        // This event arrives before start(), and media 6 leaves no row even though its end comes
        // later with stats on.
        manager.onMediaEvent(event(MediaEvent.TYPE_START, true, "6"));
        manager.start();
        for (String mediaId : new String[] {null, "7", "8"}) {
            // Stats are on for the layout (null) and media 7, but off for media 8, so 8 leaves no
            // row.
            manager.onMediaEvent(event(MediaEvent.TYPE_START, !"8".equals(mediaId), mediaId));
        }
        manager.onMediaEvent(event(MediaEvent.TYPE_END, true, "6"));
        manager.onMediaEvent(event(MediaEvent.TYPE_END, true, "7"));
        manager.onMediaEvent(event(MediaEvent.TYPE_END, false, "8"));
        // The layout's start never gets an end event, yet the test still expects its row, so
        // stop() must close it.
        manager.stop();

        // Waits until the table holds exactly the two expected rows before reading them.
        XmdsTestSupport.waitFor(() -> XmdsTestSupport.count(context, "stat") == 2);
        // Ordering by type puts "layout" before "media".
        try (Cursor rows = DatabaseHelper.getInstance(context).getReadableDatabase().rawQuery("SELECT type, scheduleid, layoutid, mediaid FROM stat ORDER BY type", null)) {
            rows.moveToFirst();
            assertEquals("layout 3 5 null", rows.getString(0) + " " + rows.getInt(1) + " " + rows.getInt(2) + " " + rows.getString(3));
            rows.moveToNext();
            assertEquals("media 3 5 7", rows.getString(0) + " " + rows.getInt(1) + " " + rows.getInt(2) + " " + rows.getString(3));
        }
    }

    @Test
    public void updatedWidgetsCachedPagesAreDatedBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File page = FileManager.getFile(context, "5_2_20.html");
        File other = FileManager.getFile(context, "5_2_21.html");
        page.createNewFile();
        other.createNewFile();

        // An update for 20 must set the modification time of 5_2_20.html to 0. The file
        // 5_2_21.html keeps the time it was created with.
        new MediaManager(context).onMediaUpdate(new MediaUpdateEvent(20));
        assertEquals(0, page.lastModified());
        assertEquals(true, other.lastModified() > 0);
    }
}
