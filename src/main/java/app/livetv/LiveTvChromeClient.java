/*
 * Puts page video into fullscreen and tracks load progress for the activity: the custom view and
 * its callback are stored on the activity, its normal layout is hidden while the video fills the
 * root frame, and leaving goes through the activity's exitCustomView.
 */
package app.livetv;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import kr.co.bridator.livetv.LiveTvActivity;

public final class LiveTvChromeClient extends WebChromeClient {

  public final LiveTvActivity activity;

  public LiveTvChromeClient(LiveTvActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onShowCustomView(View view, CustomViewCallback callback) {
    // A second request while one view is already shown is refused by reporting it hidden at once.
    if (activity.customView != null) {
      callback.onCustomViewHidden();
      return;
    }
    activity.customView = view;
    activity.customViewCallback = callback;
    FrameLayout container = new FrameLayout(activity);
    container.setBackgroundColor(Color.BLACK);
    container.addView(view, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    activity.rootFrame.addView(container, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    activity.rootLayout.setVisibility(View.GONE);
    activity.setSystemBarsHidden(true);
  }

  @Override
  public void onHideCustomView() {
    activity.exitCustomView();
  }

  @Override
  public void onProgressChanged(WebView view, int progress) {
    if (view != activity.webView) return;
    activity.loadingBar.setProgress(progress);
    // The bar shows only while progress is under 100 and no error bar is visible, e.g. 60 shows it
    // and 100 hides it.
    activity.loadingBar.setVisibility(
        progress < 100 && activity.errorBar.getVisibility() != View.VISIBLE
            ? View.VISIBLE : View.GONE);
  }
}
