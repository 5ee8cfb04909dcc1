package app.player.media;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import uk.org.galrivio.player.FileManager;

/**
 * An HTML package: a zip of web content in the library, unpacked into a folder beside it (again
 * when the zip is newer) and shown from its entry page, the nominatedFile option or index.html.
 */
public class HtmlPackageMedia extends WebViewMedia {
    // Read once: once unpacked, the uri option names the entry page
    private File packageFile;

    @Override
    public void initialise() {
        super.initialise();

        try {
            if (packageFile == null)
                packageFile = FileManager.getFile(player, options.getValue("uri"));
            File folder = new File(packageFile.getParentFile(), "package_" + packageFile.getName());
            if (!folder.isDirectory() || folder.lastModified() < packageFile.lastModified()) {
                unzip(packageFile, folder);
            }

            options.put("uri", "file://" + new File(folder, options.getString("nominatedFile", "index.html")).getAbsolutePath());
            setPaused(true);
        } catch (Exception e) {
            setPaused(false);
        }
    }

    private static void unzip(File zip, File folder) throws IOException {
        String root = folder.getCanonicalPath() + File.separator;
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(folder, entry.getName());
                // An entry may not write outside the folder
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Entry outside the package: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    ByteStreams.copy(in, out);
                }
            }
        }
        folder.setLastModified(System.currentTimeMillis());
    }

    @Override
    public boolean isLoaded() {
        return isPaused();
    }
}
