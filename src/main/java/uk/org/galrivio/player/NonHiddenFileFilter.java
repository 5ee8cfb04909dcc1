/*
 * Accepts every file name that does not begin with a dot, so dot-prefixed hidden entries are left
 * out of listings.
 */
package uk.org.galrivio.player;

import java.io.File;
import java.io.FilenameFilter;

public final class NonHiddenFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(final File dir, final String name) {
        return !name.startsWith(".");
    }
}
