/*
 * Both steps share one set of preferences, updated version, context and finish action, which step 0
 * passes unchanged into the step 1 task it posts; whether anything visible happens depends on
 * UpdateManager.wasUpdated for updatedVersion.
 */
package app.livetv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import kr.co.bridator.livetv.LiveTvActivity;

/**
 * Mode 0 reopens the app if the update was applied and schedules mode 1, which shows the
 * completion notification and then runs {@code finish}.
 */
public final class UpdateRestartTask implements Runnable {
  public final int mode;
  public final SharedPreferences preferences;
  public final long updatedVersion;
  public final Context context;
  public final DeferredAction finish;

  public UpdateRestartTask(
      SharedPreferences preferences, long updatedVersion, Context context, DeferredAction finish,
      int mode) {
    this.mode = mode;
    this.preferences = preferences;
    this.updatedVersion = updatedVersion;
    this.context = context;
    this.finish = finish;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0 -> {
        if (UpdateManager.wasUpdated(preferences, updatedVersion)) {
          try {
            // CLEAR_TOP with SINGLE_TOP reuses an existing LiveTvActivity instead of stacking a
            // new one, and NEW_TASK lets the start work from a non-activity context.
            context.startActivity(
                new Intent(context, LiveTvActivity.class)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          } catch (RuntimeException exception) {
            // A failed start is only logged, so step 1 is still scheduled and finish still runs.
            Log.i("TvUpdate", "Android did not reopen the app after installation", exception);
          }
        }
        // Step 1 runs 900 ms later whether or not the update was applied.
        UpdateManager.mainHandler.postDelayed(
            new UpdateRestartTask(
                preferences, updatedVersion, context, finish, 1),
            900);
      }
      default -> {
        try {
          if (UpdateManager.wasUpdated(preferences, updatedVersion)) {
            UpdateManager.showNotification(context);
          }
        } catch (RuntimeException exception) {
          Log.w("TvUpdate", "Could not show completed update notification", exception);
        } finally {
          // Runs in finally so the deferred completion happens even when checking or notifying
          // throws.
          finish.run();
        }
      }
    }
  }
}
