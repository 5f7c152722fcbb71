/*
 * Handles update broadcasts and stops unless UpdateManager.handleResult returns true. It then
 * calls goAsync, and a DeferredAction wrapping the PendingResult finishes the broadcast. If the
 * updated version equals host_target, it finishes at once. If the running version is the newly
 * updated one and no restart was tried for it, it reopens LiveTvActivity and posts
 * UpdateRestartTask to finish 900 ms later.
 */
package kr.co.bridator.livetv;

import app.livetv.DeferredAction;
import app.livetv.UpdateManager;
import app.livetv.UpdateRestartTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public final class TvUpdateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!UpdateManager.handleResult(context, intent)) {
            return;
        }
        final PendingResult pending = goAsync();
        final Context appContext = context.getApplicationContext();
        DeferredAction completion = new DeferredAction(pending, 0);
        SharedPreferences preferences = UpdateManager.preferences(appContext);
        long updatedVersion = preferences.getLong("updated_version", 0L);
        if (updatedVersion > 0L && preferences.getLong("host_target", 0L) == updatedVersion) {
            completion.run();
            return;
        }
        // Reopen the app once per installed version, then finish after a short delay.
        if (updatedVersion != 0L && UpdateManager.currentVersion(appContext) == updatedVersion
                && UpdateManager.wasUpdated(preferences, updatedVersion)
                && preferences.getLong("restart_attempt_version", 0L) != updatedVersion
                && preferences.edit().putLong("restart_attempt_version", updatedVersion).commit()) {
            try {
                appContext.startActivity(new Intent(appContext, LiveTvActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (RuntimeException exception) {
                // A failed start is only logged; the delayed task is still posted and completes
                // the broadcast.
                Log.i("TvUpdate", "Android did not reopen the app after installation", exception);
            }
            UpdateManager.mainHandler.postDelayed(new UpdateRestartTask(
                    preferences, updatedVersion, appContext, completion, 0), 900L);
            return;
        }
        completion.run();
    }
}
