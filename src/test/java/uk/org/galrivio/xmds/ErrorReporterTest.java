/*
 * Covers two paths into local storage. A Logger error goes through LogReportHandler into the log
 * table, and FileManager.commitFile accepts a downloaded ".part" file only when its checksum
 * matches. Each test starts from a reset database.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.database.DatabaseHelper;
import h.a.a.exceptions.ValidationException;
import h.a.a.faults.LogReportHandler;
import h.a.a.faults.Logger;
import uk.org.galrivio.player.FileManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorReporterTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        XmdsTestSupport.reset(context);
    }

    @Test
    public void loggerErrorLandsInLogTable() throws Exception {
        Logger.setHandler(new LogReportHandler(context));
        // With "disk %s" and "full" the stored message is "disk full"; the tag lands in the method
        // column and the level in cat.
        Logger.forTag("Test").error("disk %s", "full");

        // The row is written asynchronously, so the test polls until exactly one log row exists.
        XmdsTestSupport.waitFor(() -> XmdsTestSupport.count(context, "log") == 1);
        try (Cursor c = DatabaseHelper.getInstance(context).getReadableDatabase().rawQuery("SELECT cat, method, message FROM log", null)) {
            c.moveToFirst();
            assertEquals("error", c.getString(0));
            assertEquals("Test", c.getString(1));
            assertEquals("disk full", c.getString(2));
        }
    }

    @Test
    public void libraryFileIsValidOnlyWithItsChecksum() throws Exception {
        FileManager fm = FileManager.getInstance(context);
        File part = FileManager.getFile(context, "a.png.part");

        Files.write(part.toPath(), "one".getBytes());
        try {
            fm.commitFile(context, "a.png", part, "00000000000000000000000000000000");
            // Reached only if commitFile accepted the checksum. AssertionError is not a
            // ValidationException, so it escapes the catch and fails the test.
            throw new AssertionError("mismatch accepted");
        } catch (ValidationException expected) {
        }
        // A rejected commit must leave neither the final file nor the part file behind.
        assertFalse(fm.hasFile(context, "a.png") || part.exists());

        // The part file is written again because the failed commit removed it.
        Files.write(part.toPath(), "one".getBytes());
        fm.commitFile(context, "a.png", part, "f97c5d29941bfb1b2fdab0874906ab82");
        assertTrue(fm.isFileValid(context, "a.png"));

        // Changing the content in place after a valid commit must make the file invalid, so
        // validity depends on the bytes and not only on the file being present.
        Files.write(FileManager.getFile(context, "a.png").toPath(), "two".getBytes());
        assertFalse(fm.isFileValid(context, "a.png"));
    }
}
