/*
 * Handles the result of the readiness script run in the WebView: it either marks the page ready or
 * schedules another attempt. Results from a replaced WebView, from an older load generation or for
 * a page already marked ready are dropped.
 */
package app.livetv;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import kr.co.bridator.livetv.LiveTvActivity;

public final class ScriptResultCallback implements ValueCallback<String> {
    public final LiveTvActivity activity;
    public final WebView webView;
    public final int token;
    public final int attempt;

    public ScriptResultCallback(LiveTvActivity activity, WebView webView, int token, int attempt) {
        this.activity = activity;
        this.webView = webView;
        this.token = token;
        this.attempt = attempt;
    }

    @Override
    public final void onReceiveValue(String value) {
        if (webView != activity.webView || token != activity.loadGeneration || activity.pageReady) {
            return;
        }
        // Only the exact string true counts as ready; any other result, null included, retries
        // through ReloadRunnable after 350 ms with the attempt count passed on.
        if ("true".equals(value)) {
            activity.pageReady = true;
            activity.cancelTimers();
            activity.showStatus(0, false);
            return;
        }
        activity.pendingTask = new ReloadRunnable(activity, webView, token, attempt);
        activity.playerContainer.postDelayed(activity.pendingTask, 350);
    }
}
