package uk.org.galrivio.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import h.a.a.exceptions.StorageException;
import h.a.a.exceptions.ValidationException;
import h.a.a.faults.Logger;
import okhttp3.Request;
import okhttp3.Response;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * The library: the folder the CMS's files are downloaded into, with the MD5 each file must have
 * (given by the CMS, or taken from the file for bundled assets and fetched ad media), and small
 * numbers kept per layout (play time by layout id, layout id by layout code).
 */
public class FileManager {

    private static final String logTag = "FileManager";
    private static FileManager instance;

    /** name to expected MD5 */
    private final SharedPreferences checksums;
    /** "id:" + layout id to seconds, "code:" + layout code to layout id */
    private final SharedPreferences numbers;

    private final Context context;

    private FileManager(Context context) {
        this.context = context;
        checksums = context.getSharedPreferences("library_checksums", Context.MODE_PRIVATE);
        numbers = context.getSharedPreferences("library_numbers", Context.MODE_PRIVATE);
    }

    public static synchronized FileManager getInstance(Context context) {
        if (instance == null) {
            instance = new FileManager(context.getApplicationContext());
        }
        return instance;
    }

    /** The library folder, in the storage location chosen in the settings (internal by default). */
    public static String getStorageDir(Context context) {
        String location = PreferenceManager.getDefaultSharedPreferences(context).getString("externalStorageLocation", "");
        File dir = new File(location.isEmpty() ? context.getApplicationContext().getFilesDir() : new File(location), "library");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static File getFile(Context context, String name) {
        return new File(getStorageDir(context), name);
    }

    /** Throws when the library folder cannot be written. */
    public static void isStorageWritable(Context context) throws StorageException {
        File dir = new File(getStorageDir(context));
        if (!dir.isDirectory() || !dir.canWrite()) {
            throw new StorageException("Library folder " + dir + " is not writable");
        }
    }

    /**
     * Copies a bundled asset into the library unless it is there already with the asset's content.
     */
    public void copyAsset(Context context, String assetName) {
        File target = getFile(context, assetName);
        try {
            File part = new File(target.getPath() + ".part");
            try (InputStream in = context.getAssets().open(assetName)) {
                copy(in, part, false);
            }
            String md5 = md5(part);
            if (md5.equals(checksums.getString(assetName, null)) && isFileValid(context, assetName)) {
                part.delete();
                return;
            }
            commitFile(context, assetName, part, null);
        } catch (Exception e) {
            Logger.forTag(logTag).error("copyAsset: %s not copied. e = %s", assetName, e.getMessage());
        }
    }

    public FileInputStream openFile(Context context, String name) throws FileNotFoundException {
        return new FileInputStream(getFile(context, name));
    }

    /** Is the file there with the checksum it should have? */
    public boolean isFileValid(Context context, String name) {
        String expected = checksums.getString(name, null);
        File file = getFile(context, name);
        if (expected == null || !file.isFile()) {
            return false;
        }
        try {
            return expected.equalsIgnoreCase(md5(file));
        } catch (IOException e) {
            return false;
        }
    }

    public boolean hasFile(Context context, String name) {
        return getFile(context, name).isFile();
    }

    /** Removes a library file and its checksum. */
    public void removeFile(String name) {
        getFile(context, name).delete();
        checksums.edit().remove(name).apply();
    }

    public void putIntById(int layoutId, int value) {
        numbers.edit().putInt("id:" + layoutId, value).apply();
    }

    public int getIntById(int layoutId, int defaultValue) {
        return numbers.getInt("id:" + layoutId, defaultValue);
    }

    /** The layout id of a layout code, 0 when the code is not known. */
    public int getIntByName(String layoutCode) {
        return numbers.getInt("code:" + layoutCode, 0);
    }

    public void putIntByName(String layoutCode, int layoutId) {
        numbers.edit().putInt("code:" + layoutCode, layoutId).apply();
    }

    /** Records the checksum a library file must have to be valid. */
    public void setChecksum(String name, String md5) {
        checksums.edit().putString(name, md5).apply();
    }

    /**
     * Moves a finished download into place under its name. With an expected MD5 the content must
     * have it (a mismatch deletes the download and throws); without one, the content's own MD5 is
     * recorded.
     */
    public void commitFile(Context context, String name, File part, String expectedMd5) throws IOException, ValidationException {
        String md5 = md5(part);
        if (expectedMd5 != null && !expectedMd5.equalsIgnoreCase(md5)) {
            part.delete();
            throw new ValidationException("Checksum mismatch for " + name + ": expected " + expectedMd5 + ", got " + md5);
        }
        File target = getFile(context, name);
        if (!part.renameTo(target)) {
            part.delete();
            throw new IOException("Unable to move " + part + " to " + target);
        }
        setChecksum(name, md5);
    }

    /** Puts text into the library as name, through a part file. */
    public void commitText(Context context, String name, String text) throws IOException, ValidationException {
        File part = getFile(context, name + ".part");
        copy(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), part, false);
        commitFile(context, name, part, null);
    }

    /**
     * Deletes library files named in neither list. Files the library keeps a checksum for go;
     * others (widget caches, feeds) only when removeUnknown is set. Bundled assets stay.
     */
    public static void tidyLibrary(Context context, ArrayList<String> requiredFiles, ArrayList<String> keepFiles, boolean removeUnknown) {
        FileManager manager = getInstance(context);
        File[] files = new File(getStorageDir(context)).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || requiredFiles.contains(name) || keepFiles.contains(name) || isBundled(context, name)) {
                continue;
            }
            if (removeUnknown || manager.checksums.contains(name)) {
                manager.removeFile(name);
            }
        }
    }

    /**
     * Downloads url into the library as fileName, through a part file so a broken download never
     * replaces a good file.
     * @param expectChecksum the content must have the checksum recorded for fileName
     * @param record record the content's checksum, so isFileValid accepts the file
     */
    public static void fetchToFileChecked(Context context, String url, String fileName, boolean expectChecksum, boolean record) throws Exception {
        FileManager manager = getInstance(context);
        File part = getFile(context, fileName + ".part");
        Request request = new Request.Builder().url(url).build();
        try (Response response = XmdsClient.httpClient.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Download of " + url + " failed: HTTP " + response.code());
            }
            long expectedLength = response.body().contentLength();
            long length = copy(response.body().byteStream(), part, false);
            if (expectedLength >= 0 && length != expectedLength) {
                part.delete();
                throw new IOException("Download of " + url + " incomplete: " + length + " of " + expectedLength + " bytes");
            }
        }
        String expected = expectChecksum ? manager.checksums.getString(fileName, null) : null;
        if (record || expected != null) {
            manager.commitFile(context, fileName, part, expected);
        } else {
            File target = getFile(context, fileName);
            if (!part.renameTo(target)) {
                throw new IOException("Unable to move " + part + " to " + target);
            }
        }
    }

    /** Copies a stream into a file (appending or not) and returns the bytes written. */
    public static long copy(InputStream in, File file, boolean append) throws IOException {
        long total = 0;
        try (OutputStream out = new FileOutputStream(file, append)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
            }
        }
        return total;
    }

    public static String md5(File file) throws IOException {
        return Files.asByteSource(file).hash(Hashing.md5()).toString();
    }

    private static boolean isBundled(Context context, String name) {
        try {
            context.getAssets().open(name).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
