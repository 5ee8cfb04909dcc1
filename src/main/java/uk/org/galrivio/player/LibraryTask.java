/*
 * Counts the non-hidden files in the library folder and adds up their sizes, then reports both
 * totals as one audit log entry each time it runs.
 */
package uk.org.galrivio.player;

import android.content.Context;

import java.io.File;

import app.database.LogEntry;
import uk.org.galrivio.xmds.ErrorReporter;

/**
 * Logs how many files the library holds and their size.
 */
public class LibraryTask implements Runnable {
    private final Context context;

    public LibraryTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        File[] files = new File(FileManager.getStorageDir(context)).listFiles(new NonHiddenFileFilter());
        long bytes = 0;
        for (File file : files) {
            // Sizes are summed in bytes; for example, files of 100 and 250 bytes give 350.
            bytes += file.length();
        }
        ErrorReporter.report(new LogEntry(context, LogEntry.TYPE_AUDIT, "LibraryTask", "Library holds " + files.length + " files, " + bytes + " bytes."));
    }
}
