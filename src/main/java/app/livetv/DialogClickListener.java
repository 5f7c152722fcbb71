/*
 * Dialog button listener that starts a new update check through the manager, whichever button was
 * pressed.
 */
package app.livetv;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
  public final UpdateManager owner;

  public DialogClickListener(UpdateManager owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    owner.requestCheck();
  }
}
