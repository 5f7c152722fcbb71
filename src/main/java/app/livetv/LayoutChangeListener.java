/*
 * Reacts to any layout change of its view and ignores the bounds it receives. Kind 0 refits the
 * WebView to its aspect ratio; any other kind recomputes the player layout.
 */
package app.livetv;

import android.view.View;

import kr.co.bridator.livetv.LiveTvActivity;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final LiveTvActivity activity;

    public LayoutChangeListener(LiveTvActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View v, int l, int t, int r, int b, int oL, int oT, int oR, int oB) {
        switch (kind) {
            case 0:
                activity.fitWebViewToAspect();
                return;
            default:
                activity.updatePlayerLayout();
                return;
        }
    }
}
