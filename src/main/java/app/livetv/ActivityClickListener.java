/*
 * Routes a click to the activity by kind: 0 goes back, 1 asks the updater for a check, and 2 and
 * every other kind reload the current channel.
 */
package app.livetv;

import android.view.View;

import kr.co.bridator.livetv.LiveTvActivity;

public final class ActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final LiveTvActivity activity;

    public ActivityClickListener(LiveTvActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                activity.onBackPressed();
                return;
            case 1:
                activity.updater.requestCheck();
                return;
            case 2:
                activity.loadChannel();
                return;
            default:
                activity.loadChannel();
                return;
        }
    }
}
