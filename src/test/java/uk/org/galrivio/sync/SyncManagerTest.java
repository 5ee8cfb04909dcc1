/*
 * Exercises SyncManager against the app's SQLite database. The sync table follows the latest list
 * given to setSyncEvents, and checkSync puts back rows deleted behind its back. After stop, an
 * empty list clears the status text.
 */
package uk.org.galrivio.sync;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.database.DatabaseHelper;
import uk.org.galrivio.xmds.XmdsTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetDatabaseHelper() throws Exception {
        XmdsTestSupport.reset(context);
    }

    @Test
    public void syncEventsAreKeptInTheSyncTable() {
        SyncManager manager = new SyncManager(context);
        manager.start();
        manager.setSyncEvents(new ArrayList<>(List.of("lobby", "foyer")));
        // The second list replaces the first, so "lobby" must be gone both from the status and
        // from the table.
        manager.setSyncEvents(new ArrayList<>(List.of("foyer")));
        assertEquals("Sync events: foyer", manager.getStatus());

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // group_concat would give "foyer,foyer" for a duplicate row, so this also proves there is
        // exactly one row.
        assertEquals("foyer", DatabaseUtils.stringForQuery(db, "SELECT group_concat(service) FROM sync", null));

        // Empties the table directly, so checkSync has something to restore.
        db.delete("sync", null, null);
        manager.checkSync();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "sync", "service = ?", new String[]{"foyer"}));

        manager.stop();
        manager.setSyncEvents(new ArrayList<>());
        assertEquals("", manager.getStatus());
    }
}
