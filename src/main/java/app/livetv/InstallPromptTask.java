/*
 * Builds and shows a retry dialog for a PackageInstaller session; the retry button hands the
 * session id and installer to InstallDialogClickListener, and the dialog is kept in
 * owner.alertDialog until DialogDismissListener clears it.
 */
package app.livetv;

import android.app.AlertDialog;
import android.content.pm.PackageInstaller;

/** Shows a prompt that lets the user retry an installer session. */
public final class InstallPromptTask implements Runnable {
  public final UpdateManager owner;
  public final PackageInstaller installer;
  public final int sessionId;

  public InstallPromptTask(
      UpdateManager owner, PackageInstaller installer, int sessionId, long promptEpoch) {
    this.owner = owner;
    this.installer = installer;
    this.sessionId = sessionId;
    }

  @Override
  public void run() {
    AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity)
        .setTitle("실시간 TV 업데이트")
        .setMessage(
            "Android 설치 화면이 아직 열려 있으면 안내에 따라 진행해 주세요. 설치가 중단된 경우 다시 시도할 수 있습니다.")
        .setNegativeButton("닫기", null)
        .setPositiveButton("다시 시도", new InstallDialogClickListener(owner, sessionId, installer));
    // The progress dialog is dismissed first so the prompt replaces it rather than stacking over
    // it.
    owner.dismissProgress();
    owner.alertDialog = builder.create();
    owner.alertDialog.setOnDismissListener(new DialogDismissListener(owner));
    owner.alertDialog.show();
  }
}
