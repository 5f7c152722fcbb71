/*
 * Robolectric tests of LiveTvActivity, each starting from launch(), which takes a fresh activity
 * through the whole lifecycle. They drive the activity through its WebViewClient and
 * WebChromeClient, the channel and retry buttons, configuration changes and the Back key. They
 * then check the loaded URL, the overlay, the error bar, the saved channel and the visibility of
 * the bars. idleFor moves the main looper's clock forward, so delayed retries and timeouts run
 * without real waiting.
 */
package kr.co.bridator.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LiveTvActivityTest {
    private ActivityController<LiveTvActivity> controller;
    private LiveTvActivity activity;

    private void launch() {
        // setup() runs create, start, postCreate, resume and visible in order.
        controller = Robolectric.buildActivity(LiveTvActivity.class).setup();
        activity = controller.get();
    }

    private String loadedUrl() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(activity.webView).getWebViewClient();
    }

    private Button channelButton(int index) {
        // Channel buttons are children of the first child of channelGrid.
        return (Button) ((ViewGroup) activity.channelGrid.getChildAt(0)).getChildAt(index);
    }

    /**
     * A request that reports itself as main-frame with a gesture, so the client's main-frame
     * handling applies to it.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private void idleFor(long millis) {
        // Advances the paused main looper by the given time and runs every task that falls due in
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launchShowsEveryChannelAndLoadsTheFirst() {
        launch();
        // Five buttons in the grid, with the first selected and loaded.
        assertEquals(5, ((ViewGroup) activity.channelGrid.getChildAt(0)).getChildCount());
        assertTrue(channelButton(0).isSelected());
        assertEquals("뉴스", activity.titleView.getText().toString());
        assertEquals("https://tv.example/live/news", loadedUrl());
        assertEquals(View.VISIBLE, activity.overlay.getVisibility());
        assertEquals(activity.getString(R.string.live_tv_loading), activity.overlayText.getText().toString());
    }

    @Test
    public void pickedChannelIsSavedAndComesBack() {
        launch();
        channelButton(1).performClick();
        assertEquals("https://tv.example/live/sports", loadedUrl());
        assertTrue(channelButton(1).isSelected());
        assertFalse(channelButton(0).isSelected());
        // Lets queued main-thread work run before the saved channel is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sports", activity.getSharedPreferences("playback", Context.MODE_PRIVATE)
                .getString("channel", null));
        // A recreated activity loads the saved channel, and so does a brand-new launch below.
        controller.recreate();
        activity = controller.get();
        assertEquals("https://tv.example/live/sports", loadedUrl());
        launch();
        assertEquals("스포츠", activity.titleView.getText().toString());
    }

    @Test
    public void readyScriptResultHidesOverlayAndOtherResultsRetry() {
        launch();
        client().onPageCommitVisible(activity.webView, "https://tv.example/live/news");
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        // The injected script is checked for a "video" argument.
        assertTrue(script.contains("(\"video\","));
        android.webkit.ValueCallback<String> first = shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
        // A "false" result does not hide the overlay; within 350 ms a new evaluation with a new
        // callback is made.
        first.onReceiveValue("false");
        idleFor(350);
        assertNotSame(first, shadowOf(activity.webView).getLastEvaluatedJavascriptCallback());
        assertEquals(View.VISIBLE, activity.overlay.getVisibility());
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(View.GONE, activity.overlay.getVisibility());
        assertTrue(activity.pageReady);
        // Ready pages are not timed out.
        idleFor(18_000);
        assertEquals(View.GONE, activity.overlay.getVisibility());
    }

    @Test
    public void readinessEndsUnavailableAfterLastAttemptOtherHostOrTimeout() {
        launch();
        // Attempt number 36 ends the readiness checks: the overlay shows unavailable with retry,
        // and the page is replaced by about:blank.
        activity.injectScript(activity.webView, activity.loadGeneration, 36);
        assertEquals(activity.getString(R.string.live_tv_player_unavailable), activity.overlayText.getText().toString());
        assertEquals(View.VISIBLE, activity.retryButton.getVisibility());
        assertEquals("about:blank", loadedUrl());

        activity.retryButton.performClick();
        assertEquals("https://tv.example/live/news", loadedUrl());
        // A page on another host ends as unavailable even at attempt 0.
        activity.webView.loadUrl("https://elsewhere.example/");
        activity.injectScript(activity.webView, activity.loadGeneration, 0);
        assertEquals(View.VISIBLE, activity.retryButton.getVisibility());

        activity.retryButton.performClick();
        assertEquals(View.GONE, activity.retryButton.getVisibility());
        // After a retry, a page that never reports ready is timed out within 18 seconds and shows
        // unavailable again.
        idleFor(18_000);
        assertEquals(activity.getString(R.string.live_tv_player_unavailable), activity.overlayText.getText().toString());
        assertEquals(View.VISIBLE, activity.retryButton.getVisibility());
    }

    @Test
    public void loadErrorsShowTheErrorBarAndRetryReloads() {
        launch();
        String url = "https://tv.example/live/news";
        // An HTTP 503 on the main frame shows the error bar with the status code, while the
        // overlay's retry button stays hidden.
        client().onReceivedHttpError(activity.webView, mainFrame(url),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", Map.of(), null));
        assertEquals(View.VISIBLE, activity.errorBar.getVisibility());
        assertTrue(activity.errorText.getText().toString().contains("503"));
        assertEquals(View.GONE, activity.retryButton.getVisibility());

        ((ViewGroup) activity.errorBar).getChildAt(1).performClick();
        assertEquals(View.GONE, activity.errorBar.getVisibility());
        assertEquals(url, loadedUrl());

        // Errors for a URL other than the loaded one leave the error bar hidden.
        client().onReceivedError(activity.webView, mainFrame("https://tv.example/other"), error());
        assertEquals(View.GONE, activity.errorBar.getVisibility());
        client().onReceivedError(activity.webView, mainFrame(url), error());
        assertEquals(activity.getString(R.string.live_tv_load_error), activity.errorText.getText().toString());

        // The client takes over the plain http form of the channel URL and lets the same https URL
        // load.
        assertTrue(client().shouldOverrideUrlLoading(activity.webView, mainFrame("http://tv.example/live/news")));
        assertFalse(client().shouldOverrideUrlLoading(activity.webView, mainFrame(url)));
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "connect"; }
        };
    }

    @Test
    public void crashedRendererIsDroppedAndRetryBuildsANewWebView() {
        launch();
        WebView crashed = activity.webView;
        // Returning true marks the renderer crash as handled. The crashed WebView is destroyed and
        // dropped, and the error bar appears.
        assertTrue(client().onRenderProcessGone(crashed, null));
        assertNull(activity.webView);
        assertTrue(shadowOf(crashed).wasDestroyCalled());
        assertEquals(View.VISIBLE, activity.errorBar.getVisibility());
        ((ViewGroup) activity.errorBar).getChildAt(1).performClick();
        // Retry after a crash builds a new WebView and loads the current channel into it.
        assertNotSame(crashed, activity.webView);
        assertEquals("https://tv.example/live/news", loadedUrl());
    }

    @Test
    public void landscapeAndCustomViewFillTheScreenAndBackClosesThem() {
        launch();
        // In landscape the top bar and the channel list are hidden and the system UI goes away; in
        // portrait both come back.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(View.GONE, activity.topBar.getVisibility());
        assertEquals(View.GONE, activity.channelScroll.getVisibility());
        assertTrue(activity.systemUiHidden);
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(View.VISIBLE, activity.topBar.getVisibility());
        assertFalse(activity.systemUiHidden);

        // A one-element array lets the callback lambda record that it was called.
        boolean[] hidden = new boolean[1];
        View video = new View(activity);
        shadowOf(activity.webView).getWebChromeClient().onShowCustomView(video,
                (WebChromeClient.CustomViewCallback) () -> hidden[0] = true);
        assertEquals(View.GONE, activity.rootLayout.getVisibility());
        assertTrue(activity.systemUiHidden);
        // The first Back closes the custom view and calls its callback, and the second Back
        // finishes the activity.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(activity.customView);
        assertEquals(View.VISIBLE, activity.rootLayout.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
