/*
 * Keeps a history of installed APK locations in the history table, so the app can tell whether an
 * APK was already recorded. recordInstall stamps the current time and inserts a row, and
 * isRecorded looks rows up by exact location. Both go through the shared database helper.
 */
package app.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.org.galrivio.xmds.AppSettings;

public class InstallLog {

    public String apkLocation;
    public Date installDate;

    private Context context;

    public InstallLog(Context context) {
        this.context = context;
    }

    public static void recordInstall(Context context, String apkLocation) {
        InstallLog entry = new InstallLog(context);
        entry.apkLocation = apkLocation;
        entry.installDate = new Date();

        entry.insertInstall();
    }

    /**
     * Private save method, which inserts the log entry into the local datastore
     */
    private void insertInstall() {
        try {
            // The install time is stored as local wall-clock text in the default time zone, using
            // the same pattern as the log rows.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            ContentValues values = new ContentValues();

            values.put("apklocation", this.apkLocation);
            values.put("installdt", dateFormatter.format(installDate));

            // Insert failures are swallowed, so a failed recording leaves no row and isRecorded
            // will later report false for that location.
            DatabaseHelper.getInstance(context).getWritableDatabase().insert("history", null, values);
        } catch (Exception e) {
        }
    }

    /**
     * Is this APK install recorded in the log?
     * @param context Android application context
     * @param apkLocation The full location of the installed APK
     * @return Installed or not
     */
    public static boolean isRecorded(Context context, String apkLocation) {

        try {
            String[] projection = {
                    "apklocation",
                    "installdt"
            };

            String selection = "apklocation = ?";

            String[] selectionArgs = {apkLocation};

            SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

            Cursor cursor = db.query(
                    "history",
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
            );

            // Any number of matching rows counts as recorded, so duplicate rows for one location
            // give the same answer.
            boolean recorded = cursor.getCount() > 0;

            cursor.close();

            return recorded;
        } catch (Exception e) {
            AppSettings.logError(e.getMessage());
            // On any error the APK is reported as not recorded, after the message is passed to
            // AppSettings.logError.
            return false;
        }
    }
}
