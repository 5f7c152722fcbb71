/*
 * Applies a check result on the main thread: it ends the updating flag, stores the update and the
 * given string on UpdateManager, and refreshes the shared instance if one exists.
 */
package app.livetv;

import android.widget.Toast;

public final class UpdateStateApplier implements Runnable {
    public final StagedUpdate update;
    public final String errorMessage;
    public final boolean showLatestMessage;

    public UpdateStateApplier(StagedUpdate update, String errorMessage, boolean showLatestMessage) {
        this.update = update;
        this.errorMessage = errorMessage;
        this.showLatestMessage = showLatestMessage;
    }

    @Override
    public final void run() {
        UpdateManager.updating = false;
        UpdateManager.pendingUpdate = update;
        UpdateManager.errorMessage = errorMessage;
        if (update == null) {
            UpdateManager.setStatus(null, 0);
            // The up-to-date toast appears only when the caller asked for it and the check ended
            // with neither an update nor a string.
            if (showLatestMessage && errorMessage == null && UpdateManager.instance != null) {
                Toast.makeText(UpdateManager.instance.activity, "최신 버전을 사용하고 있습니다.",
                        Toast.LENGTH_SHORT).show();
            }
        }
        if (UpdateManager.instance != null) UpdateManager.instance.refresh(false);
    }
}
