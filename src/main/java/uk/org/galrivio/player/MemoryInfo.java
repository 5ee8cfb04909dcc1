/*
 * Collects a one-off report of this device for status reporting: heap and system memory in
 * megabytes, storage space in bytes, device id, first LAN IPv4 address and app names. read builds
 * the report and never throws. On any failure it reports the error through ErrorReporter and
 * returns an empty report. toJson then turns the report into a JSONObject, adding the static
 * display values and, when GeoManager has a fix, latitude and longitude.
 */
package uk.org.galrivio.player;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

import app.database.LogEntry;

import uk.org.galrivio.xmds.ErrorReporter;

/**
 * Snapshot of device memory, storage, identity and network values for reporting. displayLeft and displayHeight
 * are static, so every report shares the last values set.
 */
public final class MemoryInfo {
    public static int displayLeft;
    public static int displayHeight;
    public String deviceName;
    public String lanIpAddress;
    public long maxMemoryMb = 0;
    public long total = 0;
    public long used = 0;
    public long available = 0;
    public long free = 0;
    public long availableSpace = 0;
    public long totalSpace = 0;
    public double availableSpacePercent = 0;
    public String packageName;
    public String applicationName;

    public static MemoryInfo read(Context context) {
        try {
            MemoryInfo report = new MemoryInfo();
            Runtime runtime = Runtime.getRuntime();
            // Dividing by 1048576 turns bytes into whole megabytes, rounded down. For example,
            // 268435456 bytes gives 256, and 1.5 MB gives 1.
            report.maxMemoryMb = runtime.maxMemory() / (1024 * 1024);
            report.total = runtime.totalMemory() / (1024 * 1024);
            // Used heap is the allocated heap minus its free part, so it excludes heap the runtime
            // hasn't yet claimed up to maxMemory.
            report.used = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);

            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
            report.available = memoryInfo.availMem / (1024 * 1024);
            // free always holds the same system-wide available figure as available.
            report.free = report.available;

            String path = FileManager.getStorageDir(context);
            // Storage is measured on the library folder. Both space fields stay in bytes.
            StatFs stat = new StatFs(path);
            report.availableSpace = stat.getAvailableBytes();
            stat = new StatFs(path);
            report.totalSpace = stat.getTotalBytes();
            // The percentage is rounded to a whole number: 5 GB free of 16 GB is 31.25, stored as
            // 31.0.
            report.availableSpacePercent = Math.round((double) report.availableSpace / (double) report.totalSpace * 100);

            String deviceId = "";
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // From API 26 the IMEI call is used, and older versions use getDeviceId. A missing
                // permission leaves deviceName as "". Any other exception falls through to the
                // outer catch.
                if (Build.VERSION.SDK_INT >= 26) {
                    deviceId = telephonyManager.getImei();
                } else {
                    deviceId = telephonyManager.getDeviceId();
                }
            } catch (SecurityException ignore) {
            }
            report.deviceName = deviceId;
            report.lanIpAddress = getLanIpAddress();
            report.packageName = context.getPackageName();
            report.applicationName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            return report;
        } catch (Exception exception) {
            String errorMsg = exception.getMessage();
            ErrorReporter.report(new LogEntry(context, LogEntry.TYPE_ERROR, "Memory Report - read", errorMsg), true);
            // The fallback report has zero numbers and null strings, except for the static display
            // fields.
            return new MemoryInfo();
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order. It returns ""
     * when none exists or enumeration fails, and IPv6 addresses are never returned.
     */
    public static String getLanIpAddress() {
        try {
            Iterator<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
            while (interfaces.hasNext()) {
                NetworkInterface networkInterface = interfaces.next();
                Iterator<InetAddress> addrs = Collections.list(networkInterface.getInetAddresses()).iterator();
                while (addrs.hasNext()) {
                    InetAddress inetAddress = addrs.next();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception exception) {
        }
        return "";
    }

    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("availableSpace", availableSpace);
            json.put("totalSpace", totalSpace);
            json.put("packageName", packageName);
            json.put("applicationName", applicationName);
            json.put("deviceName", deviceName);
            // The "width" entry is taken from displayLeft.
            json.put("width", displayLeft);
            json.put("height", displayHeight);
            json.put("lanIpAddress", lanIpAddress);
            // Location entries are added only when GeoManager reports a fix, so consumers must
            // treat latitude and longitude as optional.
            if (GeoManager.isLocationAvailable()) {
                json.put("latitude", GeoManager.getLocation().getLatitude());
                json.put("longitude", GeoManager.getLocation().getLongitude());
            }
            return json;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows the throwable unchanged, without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
