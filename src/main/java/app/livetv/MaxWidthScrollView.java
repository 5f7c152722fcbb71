/*
 * Scroll view whose width is capped: it takes the width the parent offers, uses the smaller of
 * that and dp(340) as an exact width, and passes the height spec through unchanged.
 */
package app.livetv;

import android.widget.ScrollView;

import kr.co.bridator.livetv.LiveTvActivity;

public final class MaxWidthScrollView extends ScrollView {
    public final UpdateManager owner;

    public MaxWidthScrollView(UpdateManager owner, LiveTvActivity activity) {
        super(activity);
        this.owner = owner;
    }

    @Override
    public final void onMeasure(int w, int h) {
        int parent = MeasureSpec.getSize(w);
        super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(parent, owner.dp(340)),
                MeasureSpec.EXACTLY), h);
    }
}
