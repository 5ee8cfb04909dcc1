package ads.geo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import app.database.DatabaseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDateTime;

import h.a.a.faults.Logger;

import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * Sends one impression URL at once. If that send throws an IOException, the URL is queued in
 * adspaceex. After a send that does not throw, a batch of up to 50 queued URLs is sent.
 */
public class ImpressionDispatcher implements Runnable {

    private final int claimTag;
    private final Context context;
    private final String baseUrl;
    private final LocalDateTime time;
    private final Location location;
    private final Location startLocation;
    private ErrorReporter callback;

    public ImpressionDispatcher(Context context, String baseUrl, LocalDateTime time) {
        // Random tag from 20 to 619 (nextInt gives 0..599, plus 20). It is written to processing
        // to claim a batch for this run, while 0 or null marks a row as unclaimed.
        this.claimTag = new Random().nextInt(600) + 20;

        this.context = context;
        this.baseUrl = baseUrl;
        this.time = time;
        this.location = null;
        this.startLocation = null;
    }

    public ImpressionDispatcher(Context context, String baseUrl, LocalDateTime time, Location location, Location startLocation) {
        this.claimTag = new Random().nextInt(600) + 20;

        this.context = context;
        this.baseUrl = baseUrl;
        this.time = time;
        this.location = location;
        this.startLocation = startLocation;
    }

    /**
     * Claims up to 50 unclaimed rows by setting processing to claimTag. It then sends them
     * in _id order and deletes each row after its send. On error, the claimed rows that remain go
     * back to 0 so a later run can retry them.
     */
    private void dispatchBatch() {
        ContentValues values = new ContentValues();
        values.put("processing", claimTag);

        ArrayList<String> batchLimit = new ArrayList<>();

        // Batch size, bound as text to the LIMIT placeholder.
        batchLimit.add("50");

        String where = "_id IN (SELECT _id FROM adspaceex WHERE ifnull(processing, 0) = 0 " +
                " ORDER BY _id LIMIT ?)";

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

        // Mark a batch of queued impressions as processing
        int recordsUpdated = db.update("adspaceex", values, where, batchLimit.toArray(new String[0]));
        // Zero means nothing is queued, or every queued row is already claimed by another run.
        if (recordsUpdated <= 0) {
            Logger.tag("ImpressionDispatch").info("run %s. No impressions to dispatch", claimTag);
            return;
        }

        // The database is the helper's, shared with every other user: this run takes a reference of
        // its own, so the close below releases only that one and leaves the database open.
        db.acquireReference();
        try {
            String query = "SELECT url, _id" +
                    " FROM adspaceex";

            query += " WHERE ";
            query += " processing = ?";

            String[] queryArgs = {"" + claimTag};

            query += " ORDER BY _id ASC";

            // Send each marked impression and remove it once sent; the cursor is closed even when a
            // send throws
            try (Cursor cursor = db.rawQuery(query, queryArgs)) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String url = cursor.getString(cursor.getColumnIndex("url"));

                    // A non-2xx response is only logged, so the row is still deleted. Only an
                    // exception keeps it queued.
                    sendImpression(url);

                    // Record deletion
                    db.delete("adspaceex", "_id = ?", new String[]{"" + id});
                    cursor.moveToNext();
                }
            }
        } catch (Exception impressionDispatchError) {
            // Exception occurred accessing or sending the impression record - need to clear the processing flag
            // Find the associated rows and clear the processing flag

            try {
                ContentValues processingValues = new ContentValues();
                processingValues.put("processing", 0);
                // Rows already sent have been deleted, so this releases only the unsent rest of
                // the batch.
                db.update("adspaceex", processingValues, "processing = ?", new String[] {"" + claimTag});

            } catch (Exception ex) {
                Logger.tag("ImpressionDispatch").error("Exception setting processing flag to 0 on errored impressions: %s", ex.getMessage());
            }

        } finally {
            db.close();
        }
    }

    /**
     * Throws IOException on network failure. An HTTP error status is logged, not thrown. The body
     * is closed so the connection can be released.
     */
    private void sendImpression(String url) throws IOException {
        Call call = XmdsClient.httpClientBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build()
                .newCall(new Request.Builder().url(url).build());

        Response response = call.execute();
        if (!response.isSuccessful()) {
            Logger.tag("ImpressionDispatch").error("Failed to report impression. Error code: " + response.code());
        }

        if (response.body() != null) {
            response.body().close();
        }
    }

    private void queueImpression(String url) {
        try {
            ContentValues values = new ContentValues();
            values.put("url", url);
            DatabaseHelper.getInstance(context).getWritableDatabase().insert("adspaceex", null, values);
        } catch (Exception ignored) {
            Logger.tag("ImpressionDispatch").error("Error queuing impression URL: %s", url);
        }
    }

    public void setCallback(ErrorReporter callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        String url = baseUrl;

        // Appends the time as epoch milliseconds, converted in the default time zone. baseUrl must
        // already hold a query string, because every parameter starts with &.
        url += "&t=" + time.toDate().getTime();

        if (this.location != null) {
            url += "&lat=" + this.location.getLatitude() + "&lng=" + this.location.getLongitude();
        }

        if (this.startLocation != null) {
            url += "&latStart=" + this.startLocation.getLatitude() + "&lngStart=" + this.startLocation.getLongitude();
        }

        try {
            // Send the impression at once
            this.sendImpression(url);
        } catch (IOException e) {
            // Only an IOException queues the impression, and other exceptions drop it. In both
            // cases no queued batch is sent in this run.
            Logger.tag("ImpressionDispatch").warn("run: %s. e = %s", baseUrl, e.getMessage());

            // Queue the impression if it fails
            this.queueImpression(url);
            return;
        } catch (Exception e) {
            Logger.tag("ImpressionDispatch").warn("run: unknown error. e = %s", e.getMessage());
            return;
        }

        // Queued impressions are retried only after the fresh send did not throw.
        try {
            // Send a batch of previously queued impressions
            this.dispatchBatch();
        } catch (Exception e) {
            Logger.tag("ImpressionDispatch").error("run: %s. batch send failed.", claimTag);
        }
    }
}
