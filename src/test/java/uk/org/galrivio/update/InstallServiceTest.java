/*
 * Runs InstallService twice with the same APK path. After the first run, InstallLog must record
 * the path and PackageInstaller must hold one session. The second run must not add another
 * session.
 */
package uk.org.galrivio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.org.galrivio.xmds.XmdsTestSupport;
import app.database.InstallLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetDatabaseHelper() throws Exception {
        XmdsTestSupport.reset(context);
    }

    /**
     * Starts the service with the intent, then joins every live thread named "InstallService" for
     * up to five seconds each. If no such thread exists the method returns at once, and a timeout
     * is not an error, so a slow install shows up as a failed assertion instead.
     */
    private void startAndWait(Intent intent) throws InterruptedException {
        Robolectric.buildService(InstallService.class, intent).create().startCommand(0, 1);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("InstallService")) {
                thread.join(5000);
            }
        }
    }

    @Test
    public void installsAnApkOnceAndRecordsIt() throws Exception {
        File apk = new File(context.getFilesDir(), "player-2.apk");
        // A small file is enough here; only the path is recorded and the session count checked.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        Intent intent = new Intent(context, InstallService.class).putExtra("apkLocation", apk.getPath());
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();

        startAndWait(intent);
        assertTrue(InstallLog.isRecorded(context, apk.getPath()));
        assertEquals(1, installer.getAllSessions().size());

        // Same intent again; the session count staying at 1 shows that a recorded path is not
        // installed twice.
        startAndWait(intent);
        assertEquals(1, installer.getAllSessions().size());
    }
}
