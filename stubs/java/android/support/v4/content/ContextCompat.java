// Stand-in for the support library's ContextCompat (newer than the release on Maven Central), as ACRA calls it.
package android.support.v4.content;

import android.content.Context;

import java.io.File;

public class ContextCompat {
    public static File getNoBackupFilesDir(Context context) {
        return context.getNoBackupFilesDir();
    }
}
