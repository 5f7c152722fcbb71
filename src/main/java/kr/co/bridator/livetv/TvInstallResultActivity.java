/*
 * Takes install-result intents with the app's UPDATE_RESULT action and passes accepted ones to
 * UpdateManager.handleResult. It then reopens LiveTvActivity unless UpdateState still holds a
 * pending token or observer. An intent is accepted only when its session extra is non-negative,
 * the platform session id matches it or is missing, and the session is either the stored one or a
 * successful result for the stored updated session at the running version.
 */
package kr.co.bridator.livetv;

import app.livetv.UpdateManager;
import app.livetv.UpdateState;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

public final class TvInstallResultActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    public final void handleIntent(Intent intent) {
        if (intent != null && UpdateManager.UPDATE_RESULT.equals(intent.getAction())) {
            int session = intent.getIntExtra("live_tv_session", -1);
            // A missing platform session id defaults to the app's own session value and so passes
            // this check.
            if (session >= 0 && intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, session) == session) {
                SharedPreferences preferences = UpdateManager.preferences(this);
                // Accept the current session, or a successful result for the session that installed this version.
                if (preferences.getInt("session", -1) == session
                        || intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                                PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_SUCCESS
                        && preferences.getInt("updated_session", -1) == session
                        && preferences.getLong("updated_version", 0L) == UpdateManager.currentVersion(this)) {
                    UpdateManager.handleResult(this, intent);
                    if (UpdateState.pendingToken != null || UpdateState.observer != null) {
                        finish();
                        return;
                    }
                    startActivity(new Intent(this, LiveTvActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION));
                }
            }
        }
        finish();
        // Every path closes the activity with no transition animation.
        overridePendingTransition(0, 0);
    }
}
