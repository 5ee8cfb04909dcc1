/*
 * Checks the storage location chosen in the settings, or the library folder when none is set, and
 * reports as an audit entry how much of it is free, or as an error that it cannot be written.
 */
package uk.org.galrivio.player;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

import app.database.LogEntry;
import uk.org.galrivio.xmds.ErrorReporter;

/**
 * Checks the chosen storage location and logs whether it can be written and how much is free.
 */
public class StorageTask implements Runnable {
    private final Context context;

    public StorageTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        String path = PreferenceManager.getDefaultSharedPreferences(context).getString("externalStorageLocation", "");
        File dir = new File(path.isEmpty() ? FileManager.getStorageDir(context) : path);
        if (dir.isDirectory() && dir.canWrite()) {
            // The free share is rounded to a whole percent; for example, 3 GB free of 12 GB gives
            // 25.
            ErrorReporter.report(new LogEntry(context, LogEntry.TYPE_AUDIT, "StorageTask", "Storage " + dir + ": "
                    + Math.round((double) dir.getFreeSpace() / dir.getTotalSpace() * 100.0) + "% free."));
        } else {
            ErrorReporter.report(new LogEntry(context, LogEntry.TYPE_ERROR, "StorageTask", "Storage " + dir + " is not writable."));
        }
    }
}
