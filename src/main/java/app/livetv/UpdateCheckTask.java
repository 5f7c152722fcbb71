/*
 * Reports back only by posting to the main handler: a DownloadProgressNotifier at 0 before
 * downloading, then one UpdateStateApplier with either the staged update or an error text.
 */
package app.livetv;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Clears stale update files once, checks the latest version and downloads it when it is newer,
 * then posts the result to the main thread.
 */
public final class UpdateCheckTask implements Runnable {
  public final Context context;
  public final boolean reportNoUpdate;

  public UpdateCheckTask(Context context, boolean reportNoUpdate) {
    this.context = context;
    this.reportNoUpdate = reportNoUpdate;
  }

  @Override
  public void run() {
    StagedUpdate staged = null;
    UpdateMetadata remote = null;
    String error = null;
    try {
      // UpdateManager.staleFilesCleared is set once, so after the first run deletes the
      // matching cache files, later runs skip that cleanup.
      if (!UpdateManager.staleFilesCleared) {
        File[] cached = context.getCacheDir().listFiles(new UpdateFileFilter());
        if (cached != null) {
          for (File file : cached) file.delete();
        }
        UpdateManager.staleFilesCleared = true;
      }
      remote = UpdateManager.fetchLatest();
      if (remote.versionCode > UpdateManager.currentVersion(context)) {
        UpdateManager.mainHandler.post(new DownloadProgressNotifier(0));
        staged = UpdateManager.downloadUpdate(context, remote);
      }
    } catch (Exception exception) {
      Log.w("TvUpdate", "Could not check or download update", exception);
      // A failure after metadata arrived counts as a download error; a failure fetching it is
      // reported only when reportNoUpdate is set, otherwise error stays null and the check ends
      // quietly.
      error = remote != null ? "업데이트 파일을 받지 못했습니다." : reportNoUpdate ? "새 버전을 확인할 수 없습니다." : null;
    }
    UpdateManager.mainHandler.post(new UpdateStateApplier(staged, error, reportNoUpdate));
  }
}
