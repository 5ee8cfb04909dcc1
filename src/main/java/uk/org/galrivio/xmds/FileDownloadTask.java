/*
 * Fetches a URI into the library under the given file name when called. The result is always null,
 * and any exception from FileManager.fetchToFileChecked leaves call and reaches whoever runs the
 * task.
 */
package uk.org.galrivio.xmds;

import android.content.Context;

import java.util.concurrent.Callable;

import uk.org.galrivio.player.FileManager;

/**
 * Downloads a URI (a feed, say) into the library under a file name.
 */
public class FileDownloadTask implements Callable<Void> {

    private final Context context;
    private final String uri;
    private final String fileName;

    public FileDownloadTask(Context context, String uri, String fileName) {
        this.context = context;
        this.uri = uri;
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public Void call() throws Exception {
        FileManager.fetchToFileChecked(context, uri, fileName, false, false);
        return null;
    }
}
