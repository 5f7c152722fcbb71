/*
 * Plays one channel at a time from a list read from bundled raw JSON, showing the channel's player
 * page in a WebView inside a view tree built in code: a top bar, an error bar, a player area with
 * a status overlay and a loading bar, and a scrolling grid of channel buttons. onCreate loads the
 * channels and the presentation script, picks the saved channel or the first one, builds the views
 * and calls loadChannel. loadChannel bumps loadGeneration, posts a page-load timeout and loads the
 * channel's player URL. injectScript runs the presentation script on that page, while
 * showUnavailable and showError end a load. Because loadGeneration is compared on each call, work
 * started for an older load is dropped. Orientation decides whether the player fills the screen,
 * and lifecycle calls are passed on to the WebView and the UpdateManager.
 */
package kr.co.bridator.livetv;

import app.livetv.ActivityClickListener;
import app.livetv.ActivityReadyCondition;
import app.livetv.ChannelClickListener;
import app.livetv.ChannelInfo;
import app.livetv.InsetsListener;
import app.livetv.LayoutChangeListener;
import app.livetv.LiveTvChromeClient;
import app.livetv.LiveTvWebViewClient;
import app.livetv.PageLoadTimeout;
import app.livetv.ReloadRunnable;
import app.livetv.ScriptResultCallback;
import app.livetv.UpdateManager;
import app.livetv.ViewAccessibility;
import app.livetv.WindowInsetsHelper;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LiveTvActivity extends Activity {
    /**
     * Driven by this activity's lifecycle: onStart flags a start, onResume registers and resumes
     * it, and onPause and onDestroy pause it.
     */
    public final UpdateManager updater = new UpdateManager(this, new ActivityReadyCondition(this));
    public FrameLayout rootFrame;
    public LinearLayout rootLayout;
    public LinearLayout topBar;
    public TextView titleView;
    public TextView errorText;
    public LinearLayout errorBar;
    public FrameLayout playerContainer;
    public LinearLayout overlay;
    public TextView overlayText;
    public Button retryButton;
    public ProgressBar loadingBar;
    public ScrollView channelScroll;
    public LinearLayout channelGrid;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public WebView webView;
    /**
     * True while the current configuration is landscape; only applyOrientation sets it.
     */
    public boolean fullscreen;
    /**
     * Mirrors what setSystemBarsHidden last applied, so a repeated call with the same value does
     * nothing.
     */
    public boolean systemUiHidden;
    /**
     * Before Android R, holds the decor view's flags from just before the bars were hidden, so
     * showing them restores exactly those flags.
     */
    public int savedSystemUiVisibility;
    /**
     * injectScript appends an argument list to the trimmed text, so the text must be an expression
     * that can be called.
     */
    public String presentationScript;
    /**
     * Runnables posted on playerContainer; cancelTimers removes both and nulls them.
     */
    public ReloadRunnable pendingTask;
    public PageLoadTimeout timeoutTask;
    public ArrayList<ChannelInfo> channels;
    public ChannelInfo currentChannel;
    public String currentUrl;
    /**
     * Incremented by loadChannel, showUnavailable and onDestroy; injectScript compares it with the
     * generation it was given, and PageLoadTimeout and ScriptResultCallback are built with it.
     */
    public int loadGeneration;
    /**
     * Reset to false for each new load; once true, injectScript does nothing.
     */
    public boolean pageReady;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // An empty array is turned into a JSONException so the same catch makes it fatal,
            // which guarantees at least one channel for channels.get(0) and for the column count
            // in buildChannelList.
            final JSONArray array = new JSONArray(ChannelInfo.readRawText(this, R.raw.live_tv_channels));
            if (array.length() == 0) {
                throw new JSONException("Missing live TV channels");
            }
            // Parsed into a local list and assigned only after every entry succeeds.
            ArrayList<ChannelInfo> loaded = new ArrayList<ChannelInfo>(array.length());
            for (int i = 0; i < array.length(); i++) {
                loaded.add(new ChannelInfo(array.getJSONObject(i)));
            }
            channels = loaded;
        } catch (IOException | JSONException exception) {
            throw new IllegalStateException("Could not read bundled live TV channels", exception);
        }
        try {
            // The activity cannot run without the presentation script, so a read failure is fatal
            // too.
            presentationScript = ChannelInfo.readRawText(this, R.raw.live_tv_presentation);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read the live TV player layout", exception);
        }
        // Saved instance state wins over the "playback" preferences. A null or unknown id leaves
        // the first channel selected. The loop does not break, so with duplicate ids the last
        // match wins.
        currentChannel = channels.get(0);
        final String preferredId = savedInstanceState != null
                ? savedInstanceState.getString("channel")
                : getSharedPreferences("playback", Context.MODE_PRIVATE).getString("channel", null);
        for (ChannelInfo channel : channels) {
            if (channel.id.equals(preferredId)) {
                currentChannel = channel;
            }
        }
        // rootFrame holds rootLayout and, while a custom view is open, that view's container as
        // well.
        rootFrame = new FrameLayout(this);
        rootFrame.setBackgroundColor(-657162);
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setFocusableInTouchMode(true);
        rootFrame.addView(rootLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setOnApplyWindowInsetsListener(new InsetsListener(this));
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(4), 0, dp(10), 0);
        // Each ActivityClickListener gets this activity and an int code: 0 for back, 1 for the
        // update check, 2 for the error-bar retry, 3 for the overlay retry.
        final Button backButton = createButton("\u2039");
        backButton.setTextSize(28);
        backButton.setContentDescription(getString(R.string.live_tv_back));
        backButton.setOnClickListener(new ActivityClickListener(this, 0));
        topBar.addView(backButton, new LinearLayout.LayoutParams(dp(48), dp(52)));
        titleView = new TextView(this);
        titleView.setTextSize(19);
        titleView.setTextColor(-15455449);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // The heading flag is set through a helper and only on Android P or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ViewAccessibility.setHeading(titleView);
        }
        // Zero width with weight 1 lets the title take whatever space the back and update buttons
        // leave.
        topBar.addView(titleView, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        final Button updateCheckButton = createButton("\uC5C5\uB370\uC774\uD2B8 \uD655\uC778");
        updateCheckButton.setTextSize(13);
        updateCheckButton.setOnClickListener(new ActivityClickListener(this, 1));
        topBar.addView(updateCheckButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)));
        rootLayout.addView(topBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Hidden until showError makes it visible.
        errorBar = new LinearLayout(this);
        errorBar.setBackgroundColor(-2849);
        errorBar.setPadding(dp(12), 0, dp(6), 0);
        errorBar.setGravity(Gravity.CENTER_VERTICAL);
        errorText = new TextView(this);
        errorText.setTextSize(14);
        errorText.setTextColor(-15455449);
        // The polite live region makes screen readers announce a change to the error text.
        errorText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        errorBar.addView(errorText, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        final Button retry = createButton(getString(R.string.live_tv_retry));
        retry.setOnClickListener(new ActivityClickListener(this, 2));
        errorBar.addView(retry);
        errorBar.setVisibility(View.GONE);
        rootLayout.addView(errorBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Starts at height 0; updatePlayerLayout sets its real height or weight once rootLayout
        // has a size.
        playerContainer = new FrameLayout(this);
        playerContainer.setBackgroundColor(Color.BLACK);
        playerContainer.addOnLayoutChangeListener(new LayoutChangeListener(this, 0));
        rootLayout.addView(playerContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0));

        // The overlay is clickable so touches stop there instead of reaching the WebView, which
        // sits below it at child index 0.
        overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(Color.BLACK);
        overlay.setClickable(true);
        overlayText = new TextView(this);
        overlayText.setTextSize(15);
        overlayText.setTextColor(Color.WHITE);
        overlayText.setGravity(Gravity.CENTER);
        overlayText.setPadding(dp(12), 0, dp(12), 0);
        overlay.addView(overlayText);
        retryButton = createButton(getString(R.string.live_tv_retry));
        retryButton.setTextColor(Color.WHITE);
        retryButton.setOnClickListener(new ActivityClickListener(this, 3));
        overlay.addView(retryButton);
        playerContainer.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A 3 dp horizontal bar pinned to the top of the player area.
        loadingBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loadingBar.setContentDescription(getString(R.string.live_tv_loading));
        playerContainer.addView(loadingBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP));

        // Zero height with weight 1 gives the channel list the space the top bar, error bar and
        // player leave.
        channelScroll = new ScrollView(this);
        channelScroll.setVerticalScrollBarEnabled(false);
        channelGrid = new LinearLayout(this);
        channelGrid.setOrientation(LinearLayout.VERTICAL);
        channelGrid.setPadding(dp(6), dp(4), dp(6), dp(8));
        channelScroll.addView(channelGrid, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rootLayout.addView(channelScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // loadChannel comes last because it uses the title, error bar, overlay, loading bar and
        // layout sizes built above.
        buildChannelList();
        setContentView(rootFrame);
        rootLayout.addOnLayoutChangeListener(new LayoutChangeListener(this, 1));
        rootLayout.requestFocus();
        loadChannel();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Consumed once by onResume, which reads and clears it before checking for updates.
        updater.startPending = true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        // Registers this manager as the active one, clears its pause time and cancels its
        // notification before resuming checks.
        UpdateManager.instance = updater;
        updater.pausedAt = 0L;
        final NotificationManager notificationManager =
                updater.activity.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.cancel(102);
        }
        UpdateManager.notificationPosted = false;
        updater.resumeChecks();
        // Hands over whether the activity was started since the last resume.
        final boolean startedSinceResume = updater.startPending;
        updater.startPending = false;
        updater.checkForUpdates(startedSinceResume);
    }

    @Override
    public final void onPause() {
        // The updater is paused before the WebView, and both before super.onPause.
        updater.pause();
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public final void onBackPressed() {
        // Back first closes a page's custom view and only finishes the activity when none is
        // shown.
        if (customView != null) {
            exitCustomView();
        } else {
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        updater.pause();
        // Moving the generation on makes injectScript ignore any callback still pending for the
        // current load.
        loadGeneration++;
        cancelTimers();
        exitCustomView();
        if (webView != null) {
            webView.stopLoading();
            // The WebView is detached from its parent before destroy and the field nulled, so
            // later null checks skip it.
            playerContainer.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // currentChannel is set in onCreate, so its id is always available here.
        outState.putString("channel", currentChannel.id);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Read before applyOrientation updates fullscreen. If it was landscape and the new
        // orientation is not, the custom view is closed after the layout has switched back.
        final boolean shouldExitCustom = fullscreen && newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE;
        applyOrientation();
        if (shouldExitCustom) {
            exitCustomView();
        }
    }

    public final void applyOrientation() {
        // Reads the resources' current configuration rather than a passed-in one, so it can also
        // be called from loadChannel.
        fullscreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        topBar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        channelScroll.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        rootFrame.setBackgroundColor(fullscreen ? Color.BLACK : -657162);
        // The bars stay hidden in landscape and while a custom view is open.
        setSystemBarsHidden(fullscreen || customView != null);
        // Asks the insets listener to run again, since the visible views and the bar state may
        // have changed.
        rootLayout.requestApplyInsets();
        updatePlayerLayout();
        fitWebViewToAspect();
    }

    public final void updatePlayerLayout() {
        // Sizes are measured inside rootLayout's padding; before the first layout both are 0,
        // which makes the target height 0.
        final int width = rootLayout.getWidth() - rootLayout.getPaddingLeft() - rootLayout.getPaddingRight();
        final int height = rootLayout.getHeight() - rootLayout.getPaddingTop() - rootLayout.getPaddingBottom();
        // 9 * width is computed as int before dividing by 16f; for width 1080 that is 9720 / 16 =
        // 607.5, rounded to 608.
        final int idealHeight = Math.round(width * 9 / 16f);
        final int reservedList = height - dp(220);
        // In portrait the player is 16:9 of the width, shrunk so about 220 dp stay for the rest,
        // but not below 96 dp. With density 3 and height 800: 800 − 660 = 140, max(288, 140) =
        // 288, min(608, 288) = 288. In landscape, height 0 with weight 1 fills the remaining
        // space.
        final int targetHeight = fullscreen ? 0 : Math.min(idealHeight, Math.max(dp(96), reservedList));
        final float targetWeight = fullscreen ? 1f : 0;
        final LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams) playerContainer.getLayoutParams();
        // Skipping setLayoutParams when nothing changed avoids asking for another layout pass.
        if (parameters.height == targetHeight && parameters.weight == targetWeight) {
            return;
        }
        parameters.height = targetHeight;
        parameters.weight = targetWeight;
        playerContainer.setLayoutParams(parameters);
    }

    /**
     * Fits the largest 16:9 box inside the player area; the WebView's CENTER gravity centres it.
     */
    public final void fitWebViewToAspect() {
        if (webView == null) {
            return;
        }
        final int availableWidth = playerContainer.getWidth();
        final int availableHeight = playerContainer.getHeight();
        // Skipped until playerContainer has been measured.
        if (availableWidth <= 0 || availableHeight <= 0) {
            return;
        }
        // For a 2400 × 1080 area: 16 * 1080 / 9 = 1920, so width = 1920 and height = min(1080,
        // 1080) = 1080. For 1080 × 608: round(1080.9) = 1081, so width = 1080 and height = 608.
        final int width = Math.min(availableWidth, Math.round(16 * availableHeight / 9f));
        final int height = Math.min(availableHeight, Math.round(9 * width / 16f));
        final FrameLayout.LayoutParams layoutParameters = (FrameLayout.LayoutParams) webView.getLayoutParams();
        if (layoutParameters.width != width || layoutParameters.height != height) {
            layoutParameters.width = width;
            layoutParameters.height = height;
            webView.setLayoutParams(layoutParameters);
        }
    }

    public final void setSystemBarsHidden(boolean enabled) {
        if (systemUiHidden == enabled) {
            return;
        }
        final View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                if (enabled) {
                    WindowInsetsHelper.setTransientBarsBehavior(controller);
                    controller.hide(WindowInsets.Type.systemBars());
                } else {
                    controller.show(WindowInsets.Type.systemBars());
                }
                // The state changes only when a controller was found, so a later call can try
                // again.
                systemUiHidden = enabled;
            }
        } else if (enabled) {
            // These saved flags still include the light bar flags set in onCreate, and showing the
            // bars writes them back.
            savedSystemUiVisibility = decorView.getSystemUiVisibility();
            decorView.setSystemUiVisibility(savedSystemUiVisibility | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            systemUiHidden = true;
        } else {
            decorView.setSystemUiVisibility(savedSystemUiVisibility);
            systemUiHidden = false;
        }
    }

    public final void buildChannelList() {
        // Old buttons are removed, so calling this again after a selection rebuilds the grid with
        // the new highlight.
        channelGrid.removeAllViews();
        final GridLayout grid = new GridLayout(this);
        // Up to four columns; onCreate guarantees at least one channel, so the division and modulo
        // below never divide by zero.
        final int columns = Math.min(4, channels.size());
        grid.setColumnCount(columns);
        int index = 0;
        for (ChannelInfo channel : channels) {
            // Selection is compared by reference against the chosen ChannelInfo object.
            final boolean selected = currentChannel == channel;
            final Button button = createButton(channel.name);
            button.setPadding(dp(2), 0, dp(2), 0);
            button.setTextSize(13);
            button.setMaxLines(2);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setSelected(selected);
            button.setTextColor(selected ? Color.WHITE : -15455449);
            final int fillColor = selected ? -16294059 : Color.WHITE;
            final int strokeColor = selected ? -16294059 : -2299934;
            GradientDrawable background = new GradientDrawable();
            background.setColor(fillColor);
            background.setCornerRadius(dp(8));
            if (strokeColor != 0) {
                background.setStroke(dp(1), strokeColor);
            }
            button.setBackground(background);
            button.setContentDescription(getString(R.string.live_tv_select_channel, channel.name));
            button.setOnClickListener(new ChannelClickListener(this, channel));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(index / columns),
                    GridLayout.spec(index % columns, 1f));
            params.width = 0;
            params.height = dp(48);
            params.setMargins(dp(2), dp(2), dp(2), dp(2));
            grid.addView(button, params);
            index++;
        }
        channelGrid.addView(grid, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public final void loadChannel() {
        // Bumping the generation and cancelling timers first keeps the previous load's timeout and
        // pending task from acting on this one.
        loadGeneration++;
        cancelTimers();
        pageReady = false;
        titleView.setText(currentChannel.name);
        errorBar.setVisibility(View.GONE);
        applyOrientation();
        showStatus(R.string.live_tv_loading, false);
        timeoutTask = new PageLoadTimeout(this, loadGeneration);
        // After 18 seconds PageLoadTimeout runs with this load's generation.
        playerContainer.postDelayed(timeoutTask, 18_000L);
        loadingBar.setVisibility(View.VISIBLE);
        loadingBar.setProgress(0);
        // The WebView is created once and reused for every channel.
        if (webView == null) {
            webView = new WebView(this);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            // showStatus has just made the overlay visible, so a newly created WebView starts
            // hidden from accessibility, as showStatus would hide an existing one.
            webView.setImportantForAccessibility(
                    overlay.getVisibility() == View.VISIBLE ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                            : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            // Remote debugging of web contents is turned on only for debuggable builds.
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            final WebSettings settings = webView.getSettings();
            // JavaScript is needed for evaluateJavascript in injectScript; media may start without
            // a user gesture.
            settings.setJavaScriptEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setSafeBrowsingEnabled(true);
            settings.setSupportMultipleWindows(false);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            webView.setWebViewClient(new LiveTvWebViewClient(this));
            webView.setWebChromeClient(new LiveTvChromeClient(this));
            // Inserted at index 0 so the overlay and loading bar are drawn on top of the page.
            playerContainer.addView(webView, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
            fitWebViewToAspect();
        }
        webView.stopLoading();
        // currentUrl records the URL requested, not where the page may later redirect.
        currentUrl = currentChannel.playerUrl;
        webView.loadUrl(currentUrl);
    }

    public final void injectScript(WebView targetWebView, int generation, int attempt) {
        // Drops calls for a replaced WebView, an older load, or a page already marked ready.
        if (targetWebView != webView || generation != loadGeneration || pageReady) {
            return;
        }
        final Uri uri = Uri.parse(currentChannel.playerUrl);
        final String actualUrl = targetWebView.getUrl();
        // The page must still be on the playerUrl's host; a null URL, another host, or attempt 36
        // or more ends the load as unavailable.
        if (actualUrl == null || !uri.getHost().equals(Uri.parse(actualUrl).getHost()) || attempt >= 36) {
            showUnavailable();
            return;
        }
        // Calls the bundled presentation function with the channel's selector and frame arguments.
        final String script = presentationScript.trim() + "(" + JSONObject.quote(currentChannel.playerSelector)
                + "," + JSONObject.quote(currentChannel.playerFrame) + ")";
        // The callback gets the same WebView, generation and attempt, so its result is checked
        // against the same load.
        targetWebView.evaluateJavascript(script, new ScriptResultCallback(this, targetWebView, generation, attempt));
    }

    public final void showUnavailable() {
        cancelTimers();
        // Cancelling timers and moving the generation on makes later callbacks from the abandoned
        // load return early.
        loadGeneration++;
        loadingBar.setVisibility(View.GONE);
        // The overlay retry is shown only when the error bar is hidden, so showError's own retry
        // is not doubled.
        showStatus(R.string.live_tv_player_unavailable, errorBar.getVisibility() != View.VISIBLE);
        // Loading about:blank stops the player page and is skipped when it is already blank.
        if (webView != null && !"about:blank".equals(webView.getUrl())) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
        }
    }

    public final void showStatus(int messageResource, boolean retryVisible) {
        // A resource id of 0 hides the overlay; any other id shows it with that text.
        overlay.setVisibility(messageResource != 0 ? View.VISIBLE : View.GONE);
        if (messageResource != 0) {
            overlayText.setText(messageResource);
        }
        retryButton.setVisibility(retryVisible ? View.VISIBLE : View.GONE);
        if (webView != null) {
            // While the overlay covers it, the page and its children are hidden from accessibility
            // services.
            webView.setImportantForAccessibility(messageResource != 0
                    ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
    }

    public final void cancelTimers() {
        if (pendingTask != null) {
            playerContainer.removeCallbacks(pendingTask);
        }
        if (timeoutTask != null) {
            playerContainer.removeCallbacks(timeoutTask);
        }
        pendingTask = null;
        timeoutTask = null;
    }

    public final void exitCustomView() {
        if (customView == null) {
            return;
        }
        // The custom view's parent is taken as a FrameLayout that sits directly in rootFrame; both
        // are removed.
        FrameLayout container = (FrameLayout) customView.getParent();
        container.removeView(customView);
        rootFrame.removeView(container);
        customView = null;
        // The fields are cleared before the callback runs, so calling exitCustomView again returns
        // early.
        final WebChromeClient.CustomViewCallback callback = customViewCallback;
        customViewCallback = null;
        rootLayout.setVisibility(View.VISIBLE);
        // The bars stay hidden only if the device is still in landscape.
        setSystemBarsHidden(fullscreen);
        callback.onCustomViewHidden();
    }

    /**
     * Buttons get a transparent background, no forced capitals and a minimum size of 48 × 44 dp;
     * both the View and TextView minimums are set.
     */
    public final Button createButton(String label) {
        final Button button = new Button(this);
        button.setAllCaps(false);
        button.setMinimumWidth(dp(48));
        button.setMinWidth(dp(48));
        button.setMinimumHeight(dp(44));
        button.setMinHeight(dp(44));
        button.setPadding(dp(10), 0, dp(10), 0);
        button.setText(label);
        button.setTextSize(14);
        button.setTextColor(-15455449);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    public final int dp(int value) {
        // With density 2.75, dp(3) = round(8.25) = 8 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Sets the error text and shows the error bar before calling showUnavailable, so that call
     * sees the bar visible and keeps the overlay retry hidden.
     */
    public static void showError(LiveTvActivity activity, String message) {
        activity.loadingBar.setVisibility(View.GONE);
        activity.errorText.setText(message);
        activity.errorBar.setVisibility(View.VISIBLE);
        activity.showUnavailable();
    }
}
