/*
 * Serves two buttons chosen by kind: kind 0 skips the pending update, and any other kind runs
 * whatever action the owner holds at the moment of the click.
 */
package app.livetv;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final UpdateManager owner;

    public ButtonClickListener(UpdateManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                StagedUpdate staged = UpdateManager.pendingUpdate;
                if (staged != null) {
                    // Records the pending versionCode as skipped, then clears the second action
                    // and the status; if no update is pending, the click does nothing.
                    owner.skippedVersion = staged.metadata.versionCode;
                    owner.setAction(null, null);
                    UpdateManager.setStatus(null, 0);
                }
                return;
            }
            default: {
                Runnable action = owner.actionRunnable;
                if (action != null) {
                    action.run();
                }
                return;
            }
        }
    }
}
