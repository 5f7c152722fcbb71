/*
 * Accepts only names that begin with live-tv-update-, whatever the directory.
 */
package app.livetv;

import java.io.File;
import java.io.FilenameFilter;

public final class UpdateFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File directory, String name) {
        return name.startsWith("live-tv-update-");
    }
}
