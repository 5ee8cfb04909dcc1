/*
 * Describes one file the CMS requires and decides whether the cached copy can be used or must be
 * downloaded again. The caller fills the public fields and then calls updateStatus, which derives
 * the cache file name from type and sets upToDate and downloadedBytes, the byte offset a download
 * resumes from. Resources are judged by modification time, widgets by age, and other listed types
 * by comparing md5 with the checksum FileCache holds. The static helpers return checksums as
 * strings, or an empty string on failure.
 */
package cms.task;

import android.content.Context;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.util.Date;
import java.util.zip.CRC32;

import org.joda.time.LocalDateTime;

import app.display.FileCache;

public final class RequiredFile {
    public String type;
    public String name;
    public String fileName;
    public String label;
    public String md5;
    public int layoutId;
    public String regionId;
    public String fileId;
    public int modifiedSeconds;
    public int widgetId;
    public int maxAgeDays;
    public String url;
    public long fileSize;
    public Date lastChecked;
    public long downloadedBytes = 0;
    /**
     * Default chunk of 1,024,000 bytes; layouts replace it with their whole fileSize.
     */
    public long maxChunkSize = 1024 * 1000;
    public Boolean downloading = false;
    public Boolean upToDate = false;
    public Boolean isRawFile = false;
    public final Context context;

    public RequiredFile(Context context) {
        this.context = context;
    }

    /**
     * Returns the unsigned CRC-32 of the string's default-charset bytes in decimal; a null input
     * is caught and yields an empty string.
     */
    public static String crc32Of(String val) {
        try {
            CRC32 crc = new CRC32();
            crc.update(val.getBytes());

            return crc.getValue() + "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String md5Of(File file) {
        try {
            // Guava renders the digest as lowercase hex; an unreadable or missing file yields an
            // empty string.
            return Files.asByteSource(file).hash(Hashing.md5()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    public final boolean isWidget() {
        return type.equalsIgnoreCase("widget");
    }

    public final boolean isValid() {
        File file = FileCache.getFile(context, fileName);

        // Same existence-and-age test that updateStatus applies to widgets.
        return file.exists() && file.lastModified() > new LocalDateTime().r(maxAgeDays).toDateTime().getMillis();
    }

    public final void updateStatus() {
        lastChecked = new Date();

        // fileName is rewritten in place for layouts, widgets and resources, so it must hold the
        // server's name before this call.
        switch (type) {
            case "layout":
                if (!isRawFile) {
                    fileName += ".xlf";
                }
                maxChunkSize = fileSize;
                break;
            case "widget":
                fileName = widgetId + ".json";
                break;
            case "resource":
                fileName = layoutId + "_" + regionId + "_" + fileId + ".html";
                fileSize = 1000;
                break;
            case "media":
                break;
            case "dependency":
                break;
            default:
                // we don't have to do anything for these types.
                upToDate = true;
                return;
        }

        // is this file in the cache?
        File file = FileCache.getFile(context, fileName);
        if (file.exists()) {
            if (type.equals("resource")) {
                // we don't have a check to know if these are up to date or not, so just use the timestamp
                if (file.lastModified() > (modifiedSeconds * 1000L)) {
                    upToDate = true;
                } else {
                    downloadedBytes = 0;
                    upToDate = false;
                }
            } else if (type.equalsIgnoreCase("widget")) {
                if (file.lastModified() > new LocalDateTime().r(maxAgeDays).toDateTime().getMillis()) {
                    upToDate = true;
                } else {
                    downloadedBytes = 0;
                    upToDate = false;
                }
            } else {
                FileCache fileCache = FileCache.getInstance(context);
                String cachedMd5 = fileCache.checksums.get(fileName);

                // A missing checksum becomes an empty string, so a file with no recorded checksum
                // counts as changed. On mismatch, a media or dependency file smaller than fileSize
                // and modified within 8,640,000 ms (144 minutes) before lastChecked is kept and
                // resumed from its length.
                if (!md5.equalsIgnoreCase(cachedMd5 == null ? "" : cachedMd5)) {
                    // forget the stored checksum for this file
                    fileCache.remove(fileName);

                    // keep a recent, smaller media or dependency file to resume it
                    if (file.length() < fileSize && file.lastModified() > (lastChecked.getTime() - 8640000L) && (type.equals("media") || type.equalsIgnoreCase("dependency"))) {
                        // partial download
                        downloadedBytes = file.length();
                    } else {
                        // Otherwise the stale copy is discarded and the download restarts at byte
                        // zero.
                        file.delete();

                        downloadedBytes = 0;
                    }

                    upToDate = false;
                } else {
                    upToDate = true;
                }
            }
        } else {
            downloadedBytes = 0;
            upToDate = false;
        }
    }
}
