/*
 * Downloads one remote file to a local target path as a Runnable task. Call setCallback before the
 * task runs, because run first records the current thread while locked on the callback object. It
 * then hands the transfer to FileManager.fetchToFileChecked.
 */
package ads.geo;

import android.content.Context;

import h.a.a.faults.Logger;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.xmds.ErrorReporter;

/**
 * Task for downloading the adspace creative file
 */
public class AdspaceFetcher implements Runnable {

    private final String TAG = "AdspaceCreativeFetcher";

    private final Context context;
    private final String source;
    private final String target;
    private ErrorReporter callback;
    private Thread thread;

    public AdspaceFetcher(Context context, String source, String target) {
        this.context = context;
        this.source = source;
        this.target = target;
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

    @Override
    public void run() {
        setThread(Thread.currentThread());

        try {
            // Any exception from the transfer is only logged, so the caller gets no failure signal
            // and a failed download leaves nothing to retry here.
            FileManager.fetchToFileChecked(context, source, target, false, true);
        } catch (Exception exception) {
            Logger.tag(TAG).error("run: %s", exception.getMessage());
        }
    }
}
