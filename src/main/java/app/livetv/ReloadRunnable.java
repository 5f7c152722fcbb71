/*
 * Delayed retry of the readiness script: it calls injectScript on the same WebView and load token,
 * with the attempt number raised by one, so the retry stays tied to the load that started it.
 */
package app.livetv;

import android.webkit.WebView;

import kr.co.bridator.livetv.LiveTvActivity;

public final class ReloadRunnable implements Runnable {
    public final LiveTvActivity activity;
    public final WebView webView;
    public final int token;
    public final int attempt;

    public ReloadRunnable(LiveTvActivity activity, WebView webView, int token, int attempt) {
        this.activity = activity;
        this.webView = webView;
        this.token = token;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        activity.injectScript(webView, token, attempt + 1);
    }
}
