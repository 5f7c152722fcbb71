/*
 * Pairs validated metadata with its downloaded file and stamps the elapsed-realtime clock when the
 * pair is created.
 */
package app.livetv;

import android.os.SystemClock;

import java.io.File;

public final class StagedUpdate {
    public final UpdateMetadata metadata;
    public final File file;
    /**
     * elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
     */
    public final long createdAt = SystemClock.elapsedRealtime();

    public StagedUpdate(UpdateMetadata metadata, File file) {
        this.metadata = metadata;
        this.file = file;
    }
}
