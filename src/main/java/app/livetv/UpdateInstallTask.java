/*
 * Runs one of two background jobs chosen by kind. Kind 0 takes a Context and a StagedUpdate,
 * verifies the APK again, records a new installer session in the auto_update preferences, streams
 * the file into that session while hashing it, checks the SHA-256, marks the session submitted and
 * commits it, posting status updates through UpdateManager.mainHandler. Any other kind is a
 * timeout check: if the pending token is still the one it was given, it clears the shared
 * UpdateState and reports through the HostConsumer that the update screen never answered.
 */
package app.livetv;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/** kind 0은 받은 APK로 설치 세션을 만들고, 그 외에는 업데이트 화면의 무응답을 처리한다. */
public final class UpdateInstallTask implements Runnable {
    /**
     * Chooses the branch in run(), and with it the types of arg0 and arg1: 0 means Context and
     * StagedUpdate, anything else means a token and a HostConsumer.
     */
    public final int kind;
    public final Object arg0;
    public final Object arg1;

    public UpdateInstallTask(Object arg0, Object arg1, int kind) {
        this.kind = kind;
        this.arg0 = arg0;
        this.arg1 = arg1;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Context context = (Context) arg0;
                StagedUpdate staged = (StagedUpdate) arg1;
                PackageInstaller installer = context.getPackageManager().getPackageInstaller();
                // Stays -1 until createSession succeeds, so the failure path only abandons a
                // session that really exists.
                int session = -1;
                // Becomes true only once the submitted flag is stored; from then on a failure
                // neither abandons the session nor clears its record.
                boolean submitted = false;
                try {
                    UpdateManager.verifyPackage(context, staged.file, staged.metadata);
                    long size = staged.metadata.size;
                    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    params.setAppPackageName(context.getPackageName());
                    params.setSize(size);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        SessionParamsCompat.configure(params);
                    }
                    session = installer.createSession(params);
                    SharedPreferences prefs = UpdateManager.preferences(context);
                    // The session id, target versionCode and start time are committed
                    // synchronously before any bytes are written, with submitted reset and the
                    // pending and confirmation_session keys removed; if the write fails, the
                    // install stops before anything is copied.
                    if (!prefs.edit().putInt("session", session).putLong("target",
                            staged.metadata.versionCode).putLong("started", System.currentTimeMillis())
                            .putBoolean("submitted", false).remove("pending").remove(
                                    "confirmation_session").commit()) {
                        throw new IOException("Could not record install session");
                    }
                    try (PackageInstaller.Session installSession = installer.openSession(session)) {
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        long copied;
                        try (InputStream in = new FileInputStream(staged.file);
                             OutputStream out = installSession.openWrite("base.apk", 0,
                                     staged.metadata.size)) {
                            // Any count other than the declared size fails the install, e.g. 1000
                            // bytes copied of 1200 declared throws Incomplete APK; the digest
                            // passed in is the one verifyChecksum checks later.
                            copied = UpdateManager.copyLimited(in, out, staged.metadata.size, digest, null);
                            if (copied != size) throw new IOException("Incomplete APK");
                            installSession.fsync(out);
                        }
                        // The hash is checked before anything is marked submitted, so a mismatch
                        // still takes the abandon path.
                        UpdateManager.verifyChecksum(digest, staged.metadata.sha256);
                        PendingIntent result = UpdateManager.createResultIntent(context, session);
                        // 커밋하기 전에 제출 상태를 먼저 기록한다.
                        submitted = prefs.edit().putBoolean("submitted", true).commit();
                        if (!submitted) {
                            throw new IOException("Could not record install submission");
                        }
                        UpdateManager.mainHandler.post(new StatusMessagePoster(0));
                        installSession.commit(result.getIntentSender());
                        submitted = true;
                    }
                    // The bytes now live in the session, so the staged file is removed; status
                    // kind 1 then runs UpdateManager.fail(null).
                    staged.file.delete();
                    UpdateManager.mainHandler.post(new StatusMessagePoster(1));
                } catch (Exception e) {
                    Log.w("TvUpdate", "Could not stage update", e);
                    String message = null;
                    // 제출 기록 전에 실패한 경우에만 session을 폐기하고 오류를 알린다.
                    if (!submitted) {
                        if (session >= 0) {
                            try {
                                installer.abandonSession(session);
                            } catch (RuntimeException ignored) {
                            }
                        }
                        UpdateManager.clearSession(context);
                        message = "업데이트 설치를 시작하지 못했습니다.";
                    }
                    staged.file.delete();
                    UpdateManager.mainHandler.post(new DeferredAction(message, 1));
                } catch (Throwable e) {
                    staged.file.delete();
                    UpdateManager.mainHandler.post(new StatusMessagePoster(1));
                    throw e;
                }
                return;
            default:
                // Reference comparison: a newer request or one that has already been answered
                // holds a different token, so this timeout leaves the state alone.
                if (UpdateState.pendingToken == arg0) {
                    UpdateState.pendingToken = null;
                    UpdateState.observer = null;
                    ((HostConsumer) arg1)
                            .accept("업데이트 화면의 응답을 받지 못했습니다. 다시 시도해 주세요.");
                }
                return;
        }
    }
}
