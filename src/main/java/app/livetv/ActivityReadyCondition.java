/*
 * Reads both activity fields on every call, so the answer reflects the activity's current state,
 * not the moment this object was made.
 */
package app.livetv;

import java.util.function.BooleanSupplier;

import kr.co.bridator.livetv.LiveTvActivity;

/** 풀스크린이 아니고 사용자 지정 뷰도 표시되지 않을 때 true를 돌려준다. */
public final class ActivityReadyCondition implements BooleanSupplier {
    public final LiveTvActivity activity;

    public ActivityReadyCondition(LiveTvActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean getAsBoolean() {
        return !activity.fullscreen && activity.customView == null;
    }
}
