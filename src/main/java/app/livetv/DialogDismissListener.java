/*
 * Clears the manager's dialog reference when the dismissed dialog is the one it still holds.
 */
package app.livetv;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
  public final UpdateManager owner;

  public DialogDismissListener(UpdateManager owner) {
    this.owner = owner;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    if (owner.alertDialog == dialog) owner.alertDialog = null;
    // The follow-up dismissTask is posted only when no Settings hand-off set the suppress flag and
    // this manager is still the current instance.
    if (!UpdateManager.dialogSuppressed && UpdateManager.instance == owner) {
      UpdateManager.mainHandler.post(owner.dismissTask);
    }
  }
}
