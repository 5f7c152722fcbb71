/*
 * Picks one of three actions on the update manager by mode: 0 sends the user to the system page
 * for allowing installs from this app, 1 calls refresh(false), and any other value updates its
 * dialog.
 */
package app.livetv;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import kr.co.bridator.livetv.LiveTvActivity;

public final class UnknownSourcesTask implements Runnable {
  public final int mode;
  public final UpdateManager owner;

  public UnknownSourcesTask(UpdateManager owner, int mode) {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0 -> {
      LiveTvActivity ui = owner.activity;
      try {
        // Set before leaving for system Settings so that dismissing the dialog does not post
        // the dismiss task again.
        UpdateManager.dialogSuppressed = true;
        owner.dismissProgress();
        // Uri.fromParts with the package name makes the Settings screen open directly on this
        // app's entry.
        Intent settings =
            new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.fromParts("package", ui.getPackageName(), null));
        ui.startActivity(settings);
      } catch (RuntimeException exception) {
        // Settings could not be opened: ask the user to allow installs there by hand.
        UpdateManager.dialogSuppressed = false;
        Toast.makeText(
                owner.activity,
                "Android 설정에서 실시간 TV의 앱 설치를 허용해 주세요.",
                Toast.LENGTH_SHORT)
            .show();
        // With the flag reset, dismissTask is posted directly so the follow-up a normal dialog
        // dismissal would trigger still runs.
        UpdateManager.mainHandler.post(owner.dismissTask);
      }
    }
      case 1 -> owner.refresh(false);
      default -> owner.updateDialog();
    }
  }
}
