package uk.org.galrivio.xmds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;
import h.a.a.faults.Logger;

/**
 * Sends a table to the CMS, up to 100 rows a batch, and deletes the rows it accepted; rows not
 * accepted are left for the next time.
 */
abstract class TableSubmission implements Runnable {

    protected final Context context;
    private final boolean retry;
    private final String table;
    private final String[] columns;

    /**
     * @param retry send up to three batches (many rows are waiting), not one
     */
    TableSubmission(Context context, boolean retry, String table, String... columns) {
        this.context = context;
        this.retry = retry;
        this.table = table;
        this.columns = columns;
    }

    /** Appends one row (the columns given, in order) to the document. */
    abstract void appendRow(StringBuilder xml, Cursor row);

    /** Sends the rows' document. */
    abstract void send(String rows) throws Exception;

    private boolean submitBatch() {
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues row = new ContentValues();
            row.put("processing", 1);
            if (db.update(table, row, "_id IN (SELECT _id FROM " + table + " ORDER BY _id LIMIT ?)", new String[]{"100"}) <= 0) {
                return false;
            }

            StringBuilder xml = new StringBuilder();
            try (Cursor c = db.query(table, columns, "processing = ?", new String[]{"1"}, null, null, "_id ASC")) {
                while (c.moveToNext()) {
                    appendRow(xml, c);
                }
            }

            send(xml.toString());

            db.delete(table, "processing = ?", new String[]{"1"});
            return true;
        } catch (Exception e) {
            try {
                ContentValues row = new ContentValues();
                row.put("processing", 0);
                DatabaseHelper.getInstance(context).getWritableDatabase().update(table, row, null, null);
            } catch (Exception ignored) {
            }
            Logger.forTag("Submit").debug("%s rows not sent: %s", table, e.getMessage());
            return false;
        }
    }

    @Override
    public void run() {
        synchronized (getClass()) {
            int batches = retry ? 3 : 1;
            while (batches-- > 0 && submitBatch()) {
            }
        }
    }
}
