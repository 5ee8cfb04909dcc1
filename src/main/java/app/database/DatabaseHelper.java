/*
 * Owns the app's single SQLite database and its schema. The schema has five tables, for playback
 * stats, log lines, install history, sync peers and queued ad impression URLs. Three of these
 * tables carry a processing column that callers use to claim rows. Callers reach the helper only
 * through getInstance, so all of them share one helper and its open database.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "XiboForAndroid.db";
    private static final int DATABASE_VERSION = 8;

    private static DatabaseHelper instance = null;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads calling at once cannot each create a helper. The
     * application context is kept instead of the caller's, so an activity passed in is not held
     * for the life of the app.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE stat (" +
                "_id INTEGER PRIMARY KEY,fromdt DATETIME,todt DATETIME," +
                "type TEXT,layoutid INTEGER," +
                "mediaid TEXT,scheduleid INTEGER,tag TEXT,engagements TEXT,processing INTEGER )");
        db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY, dt DATETIME,cat TEXT,method TEXT,message TEXT,processing INTEGER )");
        db.execSQL("CREATE TABLE IF NOT EXISTS history (_id INTEGER PRIMARY KEY, installdt DATETIME,apklocation TEXT )");
        db.execSQL("CREATE TABLE IF NOT EXISTS sync (_id INTEGER PRIMARY KEY, service TEXT UNIQUE,ipaddress TEXT,key TEXT,time INTEGER,lastaccessed INTEGER )");
        db.execSQL("CREATE TABLE IF NOT EXISTS adspaceex (_id INTEGER PRIMARY KEY, url TEXT,processing INTEGER )");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade has oldVersion greater than newVersion, so it can never match the 7-to-8
        // case and always takes the drop-and-rebuild path.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the 7-to-8 step keeps data, by adding the impression queue table. Any other change,
        // such as 6 to 8, loses stored stats, logs, sync rows and queued impressions. The history
        // table survives because it is never dropped, and onCreate creates it only if it is
        // absent.
        if (oldVersion == 7 && newVersion == 8) {
            db.execSQL("CREATE TABLE IF NOT EXISTS adspaceex (_id INTEGER PRIMARY KEY, url TEXT,processing INTEGER )");
        } else {
            // Any other version change drops and recreates the tables
            db.execSQL("DROP TABLE IF EXISTS stat");
            db.execSQL("DROP TABLE IF EXISTS log");
            db.execSQL("DROP TABLE IF EXISTS sync");
            db.execSQL("DROP TABLE IF EXISTS adspaceex");
            this.onCreate(db);
        }
    }
}
