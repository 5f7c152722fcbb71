/*
 * Tracks page loads for the activity's main WebView. Each started page raises loadGeneration,
 * resets readiness and arms an 18-second PageLoadTimeout. A secure page that becomes visible
 * starts the readiness script for that generation. Main-frame errors for the current URL show an
 * error, and a crashed renderer removes and destroys the view. Events from any WebView other than
 * activity.webView are ignored, so a replaced view cannot disturb the current load.
 */
package app.livetv;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.bridator.livetv.LiveTvActivity;
import kr.co.bridator.livetv.R;

public final class LiveTvWebViewClient extends WebViewClient {
    public final LiveTvActivity activity;

    public LiveTvWebViewClient(LiveTvActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        // Returns true, which blocks the navigation, only for main-frame URLs that isSecureUri
        // rejects; subresources and secure URLs load normally.
        return r.isForMainFrame()
                && !ChannelInfo.isSecureUri(r.getUrl());
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // about:blank does not count as a load, so it neither raises the generation nor arms a
        // timeout.
        if (view == activity.webView && !"about:blank".equals(url)) {
            activity.currentUrl = url;
            activity.errorBar.setVisibility(View.GONE);
            activity.cancelTimers();
            activity.pageReady = false;
            // Raising the generation invalidates timeouts and script results that still hold the
            // old token, e.g. a timeout armed at 4 is ignored once this becomes 5.
            activity.loadGeneration++;
            activity.showStatus(R.string.live_tv_loading, false);
            // 18초 안에 준비되지 않으면 시간 초과로 처리한다.
            activity.timeoutTask = new PageLoadTimeout(activity, activity.loadGeneration);
            activity.playerContainer.postDelayed(
                    activity.timeoutTask, 18_000);
        }
    }

    @Override
    public final void onPageCommitVisible(WebView view, String url) {
        if (view == activity.webView && ChannelInfo.isSecureUri(Uri.parse(url))) {
            // Only secure pages get the readiness check; any other page is left to the timeout
            // armed when it started.
            activity.injectScript(view, activity.loadGeneration, 0);
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest r, WebResourceError e) {
        // Errors for subresources, or for a URL other than the one recorded when the page started,
        // are not shown.
        if (view == activity.webView && r.isForMainFrame()
                && r.getUrl().toString().equals(activity.currentUrl)) {
            LiveTvActivity.showError(activity, activity.getString(R.string.live_tv_load_error));
        }
    }

    @Override
    public final void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) {
        if (v == activity.webView && r.isForMainFrame()
                && r.getUrl().toString().equals(activity.currentUrl)) {
            LiveTvActivity.showError(activity, activity.getString(R.string.live_tv_http_error,
                    e.getStatusCode()));
        }
    }

    /** 렌더러 프로세스 종료를 일반 로드 오류로 처리한다. */
    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (view == activity.webView) {
            // The dead view is detached, destroyed and cleared from the field, so any later
            // callbacks from it fail the view checks.
            activity.exitCustomView();
            activity.playerContainer.removeView(view);
            activity.webView = null;
            view.destroy();
            LiveTvActivity.showError(activity, activity.getString(R.string.live_tv_load_error));
        }
        // Returning true reports the crash as handled, so the app process is not killed, and this
        // holds for other WebViews too.
        return true;
    }
}
