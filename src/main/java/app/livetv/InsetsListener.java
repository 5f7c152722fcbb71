/*
 * Pads the view so its content stays clear of system bars, display cutouts and the on-screen
 * keyboard on API 30 and up; older versions get no padding change. The insets are returned
 * unconsumed in every case.
 */
package app.livetv;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import kr.co.bridator.livetv.LiveTvActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final LiveTvActivity activity;

    public InsetsListener(LiveTvActivity activity) {
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            int keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
            // In fullscreen the bar insets are dropped and only the cutout is kept.
            if (activity.fullscreen) {
                bars = insets.getInsets(WindowInsets.Type.displayCutout());
            }
            // The bottom takes the larger of the bar inset and the keyboard, never their sum, e.g.
            // 48 and 300 give 300.
            v.setPadding(bars.left, bars.top, bars.right,
                    Math.max(bars.bottom, keyboard));
        }
        return insets;
    }
}
