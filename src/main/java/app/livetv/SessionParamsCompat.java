/*
 * Applies the install-session option that Android 12 (API 31) added for self-updates.
 */
package app.livetv;

import android.content.pm.PackageInstaller;

public abstract class SessionParamsCompat {

  /** Lets Android install the update without asking again, where it allows that. */
  public static void configure(PackageInstaller.SessionParams params) {
    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
  }
}
