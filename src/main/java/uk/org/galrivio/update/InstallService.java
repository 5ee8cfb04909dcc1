/*
 * Copies an APK file into a PackageInstaller session and commits it, off the main thread, with one
 * worker thread per start request. install skips a missing location or one InstallLog already
 * holds. Otherwise it records the location as soon as the commit call returns; the install's own
 * outcome arrives later as an INSTALL_STATUS broadcast to this package. A failure at any step is
 * logged, and the session, if one was created, is abandoned.
 */
package uk.org.galrivio.update;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.IBinder;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.database.InstallLog;
import h.a.a.faults.Logger;

/**
 * Installs the APK at the extra apkLocation through PackageInstaller, on its own thread, and
 * records it in InstallLog. An APK whose location is already recorded is not installed again.
 */
public class InstallService extends Service {
    private static final String logTag = "XFA:InstallService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String apkLocation = intent == null ? null : intent.getStringExtra("apkLocation");
        // The copy and commit do file and binder I/O, so they run on their own thread.
        // stopSelf(startId) then stops the service only if no later start request has arrived
        // since.
        new Thread(() -> {
            install(apkLocation);
            stopSelf(startId);
        }, "InstallService").start();
        return START_NOT_STICKY;
    }

    private void install(String apkLocation) {
        if (apkLocation == null || InstallLog.isRecorded(this, apkLocation)) {
            Logger.tag(logTag).info("Not installing %s: none given or already installed", apkLocation);
            return;
        }

        File apk = new File(apkLocation);
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        // -1 means no session exists yet, so the catch block abandons only a session that was
        // really created.
        int sessionId = -1;
        try {
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setSize(apk.length());
            sessionId = installer.createSession(params);

            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("player.apk", 0, apk.length())) {
                    ByteStreams.copy(in, out);
                    session.fsync(out);
                }
                // The status intent is limited to this package, and using sessionId as the request
                // code gives each session its own PendingIntent.
                Intent status = new Intent("uk.org.galrivio.update.INSTALL_STATUS").setPackage(getPackageName());
                session.commit(PendingIntent.getBroadcast(this, sessionId, status, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
            }
            // Reached only if creating, writing and committing the session all returned without
            // throwing.
            InstallLog.recordInstall(this, apkLocation);
            Logger.tag(logTag).info("Install of %s committed", apkLocation);
        } catch (Exception e) {
            Logger.tag(logTag).error("Install of %s failed: %s", apkLocation, e.getMessage());
            if (sessionId != -1) {
                installer.abandonSession(sessionId);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
