package uk.org.galrivio.xmds;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ads.geo.AdspaceFetcher;
import ads.geo.ImpressionDispatcher;
import app.database.LogEntry;
import app.database.LogPurger;
import app.database.StatPurger;
import app.database.StatRecord;
import h.a.a.exceptions.ExchangeException;

/**
 * The background runner. Every task handed over runs on its pool of daemon threads; a task that
 * reports back is given this runner as its callback first, because it locks on it when it starts.
 */
public class ErrorReporter {

    private static final ErrorReporter instance = new ErrorReporter();

    private static final ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "ErrorReporter");
        thread.setDaemon(true);
        return thread;
    });

    private ErrorReporter() {
    }

    /**
     * Stores a log entry in the log table.
     * @param echo also write it to the device log (Logger has done that already for its own lines)
     */
    public static void report(LogEntry entry, boolean echo) {
        if (echo) {
            Log.println(entry.isError() ? Log.ERROR : Log.INFO, String.valueOf(entry.getMethod()), String.valueOf(entry.getMessage()));
        }
        entry.setCallback(instance);
        executor.execute(entry);
    }

    public static void report(LogEntry entry) {
        report(entry, true);
    }

    public static void log(LogEntry entry) {
        report(entry);
    }

    public static void addLog(LogEntry entry) {
        report(entry);
    }

    public static void submit(LogEntry entry) {
        report(entry);
    }

    public static void queueLogEntry(LogEntry entry) {
        report(entry);
    }

    public static void submit(StatRecord record) {
        record.setCallback(instance);
        executor.execute(record);
    }

    public static void submit(AdspaceFetcher fetcher) {
        fetcher.setCallback(instance);
        executor.execute(fetcher);
    }

    public static void enqueue(AdspaceFetcher fetcher) {
        submit(fetcher);
    }

    public static void queue(ImpressionDispatcher dispatcher) {
        dispatcher.setCallback(instance);
        executor.execute(dispatcher);
    }

    public static void scheduleStatPurge(StatPurger purger) {
        purger.setCallback(instance);
        executor.execute(purger);
    }

    public static void scheduleLogPurge(LogPurger purger) {
        purger.setCallback(instance);
        executor.execute(purger);
    }

    public static void enqueue(GetFileRequest request) {
        executor.execute(request);
    }

    public static void submit(LocationRequest request) {
        executor.execute(request);
    }

    public static void send(LocationRequest request) {
        executor.execute(request);
    }

    public static void upload(ScreenshotUpload upload) {
        executor.execute(upload);
    }

    public static void queueLogSubmission(LogSubmitEvent event) {
        executor.execute(event);
    }

    public static void queueStatSubmission(StatSubmitEvent event) {
        executor.execute(event);
    }

    /** Runs a command in the background. */
    public static void execute(Runnable command) {
        executor.execute(command);
    }

    /**
     * Runs the download on the calling thread, so the file is there (or not) when this returns.
     */
    public static void executeNow(FileDownloadTask task) throws ExchangeException {
        try {
            task.call();
        } catch (Exception e) {
            throw new ExchangeException("Download of " + task.getFileName() + " failed: " + e.getMessage());
        }
    }
}
