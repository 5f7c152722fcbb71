/*
 * Lets an install be queued from a posted Runnable; the work runs as UpdateInstallTask mode 0 on
 * UpdateManager.executor, so run returns at once.
 */
package app.livetv;

import android.content.Context;

/** Hands an {@link UpdateInstallTask} to the update executor. */
public final class UpdateDownloadTask implements Runnable {
  public final UpdateManager owner;
  public final Context context;
  public final StagedUpdate info;

  public UpdateDownloadTask(UpdateManager owner, Context context, StagedUpdate info) {
    this.owner = owner;
    this.context = context;
    this.info = info;
  }

  @Override
  public void run() {
    UpdateManager.executor.execute(new UpdateInstallTask(context, info, 0));
  }
}
