/*
 * Ends an update attempt by writing its result into UpdateManager's static state, which outlives
 * any single manager instance.
 */
package app.livetv;

import android.content.Context;

import java.util.function.Consumer;

/**
 * Stores the downloaded update and the given text, clears the saved host target and refreshes the
 * current manager.
 */
public final class HostConsumer implements Consumer<String> {
  public final StagedUpdate info; public final Context context;

  public HostConsumer(StagedUpdate info, Context context) { this.info = info;
    this.context = context; }

  @Override
  public void accept(String message) {
    UpdateManager.updating = false;
    UpdateManager.pendingUpdate = info;
    // commit writes synchronously, so the removal is stored before the refresh below.
    UpdateManager.preferences(context).edit().remove("host_target").commit();
    UpdateManager.errorMessage = message;
    UpdateManager current = UpdateManager.instance;
    if (current != null) current.refresh(false);
  }
}
