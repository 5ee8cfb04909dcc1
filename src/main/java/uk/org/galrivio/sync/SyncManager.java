package uk.org.galrivio.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

import app.database.DatabaseHelper;
import h.a.a.faults.Logger;

/**
 * Keeps the sync events of the scheduled layouts in the sync table (one row per event: service is
 * the event name, time when it joined, lastaccessed when it was last confirmed) and reports them.
 */
public class SyncManager {
    private static final String logTag = "XFA:SyncManager";

    private final Context context;
    private final ArrayList<String> syncEvents = new ArrayList<>();
    private boolean running = false;

    public SyncManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void start() {
        running = true;
        write();
    }

    public synchronized void stop() {
        running = false;
    }

    /**
     * The sync events now scheduled, or "" when there are none.
     */
    public synchronized String getStatus() {
        return syncEvents.isEmpty() ? "" : "Sync events: " + TextUtils.join(", ", syncEvents);
    }

    public synchronized void setSyncEvents(ArrayList<String> events) {
        syncEvents.clear();
        syncEvents.addAll(events);
        if (running) {
            write();
        }
    }

    /**
     * Called on each heart beat: confirms the events in the sync table and puts back any row
     * that went missing (the table is dropped when the database is recreated).
     */
    public synchronized void checkSync() {
        if (running) {
            write();
        }
    }

    private void write() {
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            long now = System.currentTimeMillis();
            db.beginTransaction();
            try {
                for (String event : syncEvents) {
                    ContentValues accessed = new ContentValues();
                    accessed.put("lastaccessed", now);
                    if (db.update("sync", accessed, "service = ?", new String[]{event}) == 0) {
                        ContentValues row = new ContentValues(accessed);
                        row.put("service", event);
                        row.put("time", now);
                        db.insert("sync", null, row);
                    }
                }
                String placeholders = TextUtils.join(",", Collections.nCopies(syncEvents.size(), "?"));
                db.delete("sync", "service NOT IN (" + placeholders + ")", syncEvents.toArray(new String[0]));
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            Logger.tag(logTag).error("Unable to record sync events: %s", e.getMessage());
        }
    }
}
