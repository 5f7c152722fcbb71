/*
 * Handles a dialog button that cancels an install session. It acts only if the session stored in
 * auto_update still equals the one the dialog was built for; it then abandons that session, clears
 * its record and status, and asks the owner for a fresh check.
 */
package app.livetv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInstaller;

public final class InstallDialogClickListener implements DialogInterface.OnClickListener {
    public final UpdateManager owner;
    public final int sessionId;
    public final PackageInstaller installer;

    public InstallDialogClickListener(UpdateManager owner, int sessionId, PackageInstaller installer) {
        this.owner = owner;
        this.sessionId = sessionId;
        this.installer = installer;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        Context context = owner.activity;
        int activeSessionId = UpdateManager.preferences(context).getInt("session", -1);
        // A dialog left over from an older session does nothing, so it cannot discard a newer one.
        if (activeSessionId != sessionId) {
            return;
        }
        if (sessionId >= 0) {
            try {
                installer.abandonSession(sessionId);
            } catch (RuntimeException ignored) {
            }
        }
        UpdateManager.clearSession(context);
        UpdateManager.setStatus(null, 0);
        owner.requestCheck();
    }
}
