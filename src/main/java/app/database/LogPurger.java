/*
 * Empties the log table when run on a worker thread. Call setCallback before run, because
 * purgeLogs first records the current thread while locked on the callback object. A failed delete
 * is ignored, so the caller sees no error.
 */
package app.database;

import android.content.Context;

import uk.org.galrivio.xmds.ErrorReporter;

public class LogPurger implements Runnable {

    private Context context;

    private ErrorReporter callback;
    private Thread thread;

    public LogPurger(Context context) {
        this.context = context;
    }

    private void purgeLogs() {
        setThread(Thread.currentThread());

        try {
            DatabaseHelper.getInstance(this.context).getWritableDatabase().execSQL("DELETE FROM log");
        } catch (Exception ignored) {}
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
        purgeLogs();
    }
}
