/*
 * Runs after the delay it was posted with and shows the unavailable screen only if the load it was
 * made for is still current and has not become ready.
 */
package app.livetv;

import kr.co.bridator.livetv.LiveTvActivity;

public final class PageLoadTimeout implements Runnable {
    public final LiveTvActivity activity;
    public final int token;

    public PageLoadTimeout(LiveTvActivity activity, int token) {
        this.activity = activity;
        this.token = token;
    }

    @Override
    public final void run() {
        if (token == activity.loadGeneration && !activity.pageReady) {
            activity.showUnavailable();
        }
    }
}
