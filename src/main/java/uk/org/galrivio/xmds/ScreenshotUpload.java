/*
 * Sends a screenshot to the CMS when run. One constructor holds a bitmap and the other a file
 * path, and run turns whichever was given into bytes for XmdsClient.submitScreenShot. Any failure,
 * including a missing file, is logged as an error entry rather than thrown.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import app.database.LogEntry;

/**
 * Sends a screenshot to the CMS: a bitmap (as JPEG) or a picture saved in a file.
 */
public class ScreenshotUpload implements Runnable {

    private final Context context;
    private Bitmap bitmap;
    private String path;

    public ScreenshotUpload(Context context, Bitmap bitmap) {
        this.context = context;
        this.bitmap = bitmap;
    }

    public ScreenshotUpload(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    @Override
    public void run() {
        try {
            byte[] jpeg;
            // A set bitmap wins. Otherwise the file at path is sent byte for byte, without
            // re-encoding, and a null path fails inside the try.
            if (bitmap != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // JPEG quality 80 on the 0 to 100 scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                jpeg = out.toByteArray();
            } else {
                jpeg = Files.readAllBytes(new File(path).toPath());
            }
            XmdsClient.submitScreenShot(context, jpeg);
        } catch (Exception e) {
            ErrorReporter.report(new LogEntry(context, LogEntry.TYPE_ERROR, "ScreenShot", "Screenshot not sent: " + e.getMessage()));
        }
    }
}
