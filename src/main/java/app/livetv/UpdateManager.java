/*
 * Checks the update server for a newer build of this app, downloads and verifies it, and installs
 * it through PackageInstaller (or through the update screen of an installed host app that answers
 * the update request). The state of an update attempt is static, so it outlives the activity that
 * started it; the instance registered in onResume shows that state in one dialog.
 */
package app.livetv;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import kr.co.bridator.livetv.LiveTvActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two kinds of state live here. The static fields hold one update attempt that outlives any
 * activity, and the instance fields hold the single dialog of the activity that owns this manager.
 * Background work on executor changes the static state and reaches the dialog only through
 * instance.
 */
public final class UpdateManager {
    /** The address that UpdateMetadata's download URL starts with. */
    public static final String UPDATE_SERVER = "https://updates.example";
    /**
     * Intent action sent to an installed app with an update screen; hasUpdateScreen looks for an
     * activity that handles it, and requestUpdateScreen sends it.
     */
    public static final String UPDATE_REQUEST = "kr.co.bridator.livetv.UPDATE_REQUEST";
    /**
     * Action of the PendingIntent built by createResultIntent; handleResult treats only intents
     * with this action, or the package-replaced broadcast, as install results.
     */
    public static final String UPDATE_RESULT = "kr.co.bridator.livetv.UPDATE_RESULT";

    /** The manager of the resumed activity; background results refresh it. */
    public static UpdateManager instance;
    /**
     * Set by showNotification once the completion notification is posted; nothing in this class
     * clears it.
     */
    public static boolean notificationPosted;
    /** Set once the first check has removed stale update files. */
    public static boolean staleFilesCleared;
    /**
     * True from the start of a check or install until fail ends the attempt. While it is set,
     * checkForUpdates starts nothing and requestCheck only refreshes the dialog.
     */
    public static boolean updating;
    /**
     * The downloaded and verified update waiting to be installed. refresh offers it only while no
     * attempt runs, no error is shown and its versionCode differs from skippedVersion.
     */
    public static StagedUpdate pendingUpdate;
    /**
     * Shown in place of any status or offer, and it makes the retry button visible. dismissTask
     * clears it once the user closes the dialog.
     */
    public static String errorMessage;
    /** Set while the user is in Settings, so the dismissed dialog posts no follow-up. */
    public static boolean dialogSuppressed;
    /**
     * Text of the current step; updateDialog shows progress only while this is non-null and
     * updating is set.
     */
    public static String statusText;
    /**
     * -1 makes the bar indeterminate; 0 to 100 is a percent from copyLimited.
     */
    public static int statusProgress;
    /**
     * Shared with UpdateState, so results posted from the executor and from result receivers all
     * run on the same main-thread handler.
     */
    public static final Handler mainHandler = UpdateState.mainHandler;
    /**
     * A single thread, so checks and downloads run one at a time in the order they were submitted.
     * LiveTvStart waits for pending work by submitting an empty task and blocking on it.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final LiveTvActivity activity;
    /** Says whether a dialog may show now. */
    public final BooleanSupplier ready;
    public boolean startPending;
    /**
     * Elapsed realtime of the last pause, taken from a clock that wall-clock changes do not move.
     */
    public long pausedAt;
    /**
     * The versionCode the user chose to skip, or 0 for none. requestCheck resets it, so a manual
     * check offers a skipped version again.
     */
    public long skippedVersion;
    /**
     * Built lazily by updateDialog. dismissProgress dismisses it but keeps the reference, and
     * updateDialog builds a new one whenever messageView is null.
     */
    public AlertDialog alertDialog;
    /**
     * Set only through setAction from refresh; when it is null, updateDialog hides both the skip
     * button and the action button.
     */
    public Runnable actionRunnable;
    public String actionLabel;
    /** Runs after the user closed the dialog: the error it showed has been read. */
    public final Runnable dismissTask = () -> errorMessage = null;
    private TextView messageView;
    private ProgressBar progressBar;
    private Button skipButton;
    private Button actionButton;

    public UpdateManager(LiveTvActivity activity, BooleanSupplier ready) {
        this.activity = activity;
        this.ready = ready;
    }

    /** Back from Settings, the dialog shows again with what installs are now allowed. */
    public void resumeChecks() {
        // The flag is cleared before refresh(false) so the dialog reopens, and this block runs
        // once per return from Settings.
        if (dialogSuppressed) {
            dialogSuppressed = false;
            refresh(false);
        }
        // A session whose confirmation screen was left without a result gets the retry prompt.
        SharedPreferences prefs = preferences(activity);
        // -1 means no session is stored. The prompt is shown only when the stored session was
        // submitted and is also the one whose confirmation screen handleResult opened.
        int session = prefs.getInt("session", -1);
        if (session >= 0 && prefs.getBoolean("submitted", false)
                && prefs.getInt("confirmation_session", -1) == session) {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            // getSessionInfo returns null once the session no longer exists, for example after it
            // finished or was abandoned, so no prompt is shown for it.
            if (installer.getSessionInfo(session) != null) {
                mainHandler.post(new InstallPromptTask(this, installer, session,
                        SystemClock.elapsedRealtime()));
            }
        }
    }

    /** The automatic check: quiet, once for each start of the activity. */
    public void checkForUpdates(boolean startedSinceResume) {
        // Runs only on the first resume after a start, and never while an attempt is already
        // running.
        if (!startedSinceResume || updating) return;
        updating = true;
        // The application context keeps the background task from holding on to this activity.
        executor.execute(new UpdateCheckTask(activity.getApplicationContext(), false));
    }

    public void pause() {
        pausedAt = SystemClock.elapsedRealtime();
        // Only a finishing or destroyed activity gives up instance, so later background results
        // stop touching its views; closing the dialog keeps its window from outliving the
        // activity.
        if (activity.isFinishing() || activity.isDestroyed()) {
            if (instance == this) instance = null;
            dismissProgress();
        }
    }

    /** The manual check: shows its progress and reports every outcome. */
    public void requestCheck() {
        // A fresh manual attempt drops any staged update, error and skip choice, then shows an
        // indeterminate status while the check runs.
        if (!updating) {
            updating = true;
            pendingUpdate = null;
            errorMessage = null;
            skippedVersion = 0L;
            statusText = "업데이트 확인 중";
            statusProgress = -1;
            executor.execute(new UpdateCheckTask(activity.getApplicationContext(), true));
        }
        // Runs even when a check is already in progress, so a second request just brings up the
        // dialog for the running one.
        refresh(false);
    }

    /** Brings the dialog in line with the shared state; onlyIfOpen leaves a closed one closed. */
    public void refresh(boolean onlyIfOpen) {
        // pendingUpdate is read once, so the offer test and the install task both use the same
        // staged update.
        StagedUpdate staged = pendingUpdate;
        boolean busy = updating && statusText != null;
        // Example: a staged versionCode of 42 with skippedVersion 42 gives no offer. With
        // skippedVersion 0, and no error or running attempt, the update is offered.
        boolean offer = staged != null && !updating && errorMessage == null
                && staged.metadata.versionCode != skippedVersion;
        if (!offer) {
            setAction(null, null);
        } else if (!activity.getPackageManager().canRequestPackageInstalls()) {
            setAction("설치 허용", new UnknownSourcesTask(this, 0));
        } else {
            // Built now but run only when the action button is pressed.
            UpdateDownloadTask install =
                    new UpdateDownloadTask(this, activity.getApplicationContext(), staged);
            // If another app answers UPDATE_REQUEST, that app's screen runs the install. Otherwise
            // this manager marks the attempt running, shows a preparing status and runs the
            // install task directly on the clicking thread.
            setAction("지금 설치", hasUpdateScreen() ? () -> requestUpdateScreen(install) : () -> {
                updating = true;
                setStatus("업데이트 설치 준비 중", -1);
                install.run();
            });
        }
        // With nothing to show, the dialog closes. Otherwise onlyIfOpen decides: setStatus passes
        // true, so progress never reopens a dialog the user closed, while fail passes false, so an
        // error or a new offer brings it back.
        if (!busy && errorMessage == null && !offer) {
            dismissProgress();
        } else if (!onlyIfOpen || alertDialog != null) {
            updateDialog();
        }
    }

    public void updateDialog() {
        // When the host says a dialog may not show, or the activity is going away, any open dialog
        // is closed instead.
        if (!ready.getAsBoolean() || activity.isFinishing() || activity.isDestroyed()) {
            dismissProgress();
            return;
        }
        // A null messageView means dismissProgress ran, so the old dialog is replaced rather than
        // reused.
        if (alertDialog == null || messageView == null) {
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(dp(20), dp(12), dp(20), 0);
            messageView = new TextView(activity);
            messageView.setTextSize(15);
            content.addView(messageView);
            // The horizontal style with max 100 matches the whole percents that copyLimited
            // reports.
            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            content.addView(progressBar);
            skipButton = new Button(activity);
            skipButton.setText("이 버전 건너뛰기");
            skipButton.setOnClickListener(new ButtonClickListener(this, 0));
            content.addView(skipButton);
            actionButton = new Button(activity);
            actionButton.setOnClickListener(new ButtonClickListener(this, 1));
            content.addView(actionButton);
            MaxWidthScrollView scroll = new MaxWidthScrollView(this, activity);
            scroll.addView(content);
            alertDialog = new AlertDialog.Builder(activity)
                    .setTitle("실시간 TV 업데이트")
                    .setView(scroll)
                    .setNegativeButton("닫기", null)
                    .setPositiveButton("다시 시도", new DialogClickListener(this))
                    .create();
            alertDialog.setOnDismissListener(new DialogDismissListener(this));
            alertDialog.show();
        }
        StagedUpdate staged = pendingUpdate;
        // An error hides the progress bar even while updating is still set.
        boolean busy = errorMessage == null && updating && statusText != null;
        // Priority is the error, then the running step, then the offer of a staged version; with
        // none of these the text is empty.
        String text = errorMessage != null ? errorMessage : busy ? statusText
                : staged != null ? "새 버전 " + staged.metadata.versionName + "을 설치할 수 있습니다." : "";
        messageView.setText(text);
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        progressBar.setIndeterminate(statusProgress < 0);
        // The bar position is set only for a known percent; -1 leaves it indeterminate.
        if (statusProgress >= 0) progressBar.setProgress(statusProgress);
        skipButton.setVisibility(actionRunnable != null ? View.VISIBLE : View.GONE);
        actionButton.setVisibility(actionRunnable != null ? View.VISIBLE : View.GONE);
        actionButton.setText(actionLabel);
        Button retry = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button is looked up after show(), and it is visible only while an error is
        // shown.
        if (retry != null) retry.setVisibility(errorMessage != null ? View.VISIBLE : View.GONE);
    }

    public void dismissProgress() {
        if (alertDialog != null) alertDialog.dismiss();
        // Clearing messageView is what makes the next updateDialog build a fresh dialog, because
        // dismiss alone keeps alertDialog non-null.
        messageView = null;
    }

    public void setAction(String label, Runnable action) {
        actionLabel = label;
        actionRunnable = action;
    }

    public int dp(int value) {
        // Converts dp to pixels and rounds. Example: at density 2.0, dp(20) is 40 px; at density
        // 1.5, dp(12) is 18 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /** Whether an installed app answers the update request with its update screen. */
    private boolean hasUpdateScreen() {
        return !activity.getPackageManager().queryIntentActivities(new Intent(UPDATE_REQUEST), 0)
                .isEmpty();
    }

    /**
     * Asks the host app's update screen to run the install; its answer comes back through an
     * ObserverResultReceiver, and UpdateInstallTask's timeout kind ends a request left unanswered.
     */
    private void requestUpdateScreen(UpdateDownloadTask install) {
        // A new object identifies this request. It is stored in UpdateState.pendingToken and given
        // to both the receiver and the timeout task.
        Object token = new Object();
        HostConsumer host = new HostConsumer(install.info, install.context);
        UpdateState.pendingToken = token;
        // Clearing the observer keeps handleResult from forwarding results to a receiver from an
        // earlier request.
        UpdateState.observer = null;
        updating = true;
        // commit writes synchronously, so the target version is on disk before the other app's
        // screen starts.
        preferences(activity).edit().putLong("host_target", install.info.metadata.versionCode).commit();
        setStatus("업데이트 화면을 여는 중", -1);
        // The receiving app gets this package name, the target versionCode and a receiver for its
        // answer, which runs on mainHandler.
        Intent request = new Intent(UPDATE_REQUEST)
                .putExtra("live_tv_package", activity.getPackageName())
                .putExtra("live_tv_version", install.info.metadata.versionCode)
                .putExtra("live_tv_receiver", new ObserverResultReceiver(mainHandler, token, host, install));
        try {
            activity.startActivity(request);
        } catch (RuntimeException exception) {
            UpdateState.pendingToken = null;
            host.accept("업데이트 화면을 열지 못했습니다.");
            return;
        }
        // If no answer has come within 15 seconds, UpdateInstallTask of kind 1 runs for this
        // token.
        mainHandler.postDelayed(new UpdateInstallTask(token, host, 1), 15000L);
    }

    public static long currentVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .getLongVersionCode();
        } catch (PackageManager.NameNotFoundException exception) {
            // 0 stands for an unknown version; handleResult and wasUpdated never treat 0 as an
            // installed update.
            return 0L;
        }
    }

    public static SharedPreferences preferences(Context context) {
        // One private file holds every key this class uses: session, target, started, submitted,
        // pending, confirmation_session, updated_session, updated_version and host_target.
        return context.getSharedPreferences("auto_update", Context.MODE_PRIVATE);
    }

    /** The update server's address; the system property points it elsewhere for a run or a test. */
    public static String serverAddress() {
        // When the property is unset, the address is UPDATE_SERVER.
        return System.getProperty("livetv.update.server", UPDATE_SERVER);
    }

    public static UpdateMetadata fetchLatest() throws IOException, JSONException {
        HttpURLConnection connection = open(serverAddress() + "/downloads/autoclick/live-tv/latest.json");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The body is capped at 64 KiB; a longer response makes copyLimited throw before the
            // JSON is parsed.
            copyLimited(in, body, 65536, null, null);
            JSONObject json = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            // All five keys are required; a missing key makes getLong or getString throw
            // JSONException.
            return new UpdateMetadata(json.getLong("versionCode"), json.getString("versionName"),
                    json.getLong("size"), json.getString("sha256"), json.getString("url"));
        } finally {
            connection.disconnect();
        }
    }

    public static StagedUpdate downloadUpdate(Context context, UpdateMetadata metadata)
            throws Exception {
        // The name follows versionName, so downloading the same version again overwrites its
        // earlier file in the cache directory.
        File file = new File(context.getCacheDir(), "live-tv-update-" + metadata.versionName + ".apk");
        // The first UPDATE_SERVER.length() characters of the URL are swapped for serverAddress().
        // Example: a URL of UPDATE_SERVER + "/downloads/x.apk" is fetched from serverAddress() +
        // "/downloads/x.apk".
        HttpURLConnection connection =
                open(serverAddress() + metadata.url.substring(UPDATE_SERVER.length()));
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                // The announced size is the limit, so a larger body fails during the copy. Each
                // percent change is posted to the main thread, because this runs on the executor.
                copied = copyLimited(in, out, metadata.size, digest, new ProgressConsumer() {
                    @Override
                    public void accept(int progress) {
                        mainHandler.post(new DownloadProgressNotifier(progress));
                    }
                });
            }
            // A body shorter than the announced size fails here, because copyLimited only catches
            // bodies that are too long.
            if (copied != metadata.size) throw new IOException("Incomplete download");
            mainHandler.post(new StatusMessagePoster(2));
            // The digest was fed during the copy, so the file is not read again to hash it.
            verifyChecksum(digest, metadata.sha256);
            verifyPackage(context, file, metadata);
            return new StagedUpdate(metadata, file);
        } catch (Exception exception) {
            // Any failure, including a checksum or package mismatch, deletes the partial or
            // rejected file before rethrowing.
            file.delete();
            throw exception;
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // getResponseCode sends the request, so any status other than 200 fails before the body is
        // read.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + address);
        }
        return connection;
    }

    /**
     * Copies at most limit bytes, hashing them into digest and reporting whole percents of limit to
     * progress (either may be null); a longer stream fails.
     */
    public static long copyLimited(InputStream in, OutputStream out, long limit,
            MessageDigest digest, ProgressConsumer progress) throws IOException {
        byte[] buffer = new byte[16384];
        long copied = 0;
        int reported = -1;
        int read;
        while ((read = in.read(buffer)) != -1) {
            copied += read;
            // The check comes before the write, so not one byte past limit reaches out.
            if (copied > limit) throw new IOException("More data than expected");
            out.write(buffer, 0, read);
            if (digest != null) digest.update(buffer, 0, read);
            // Example: with limit 1000, after 250 bytes percent is 25. The first read reports
            // once, and later reads report only when the whole percent changes.
            int percent = (int) (copied * 100 / limit);
            if (progress != null && percent != reported) {
                reported = percent;
                progress.accept(percent);
            }
        }
        return copied;
    }

    public static void verifyChecksum(MessageDigest digest, String sha256) throws IOException {
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte give 64 characters for SHA-256, and the compare
        // ignores case, so an uppercase hash in the metadata also matches.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        if (!hex.toString().equalsIgnoreCase(sha256)) throw new IOException("Checksum mismatch");
    }

    /** The archive must be this app's package at the metadata's versionCode. */
    public static void verifyPackage(Context context, File file, UpdateMetadata metadata)
            throws IOException {
        // getPackageArchiveInfo returns null for a file it cannot parse, and that also fails the
        // check.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
        if (info == null || !context.getPackageName().equals(info.packageName)
                || info.getLongVersionCode() != metadata.versionCode) {
            throw new IOException("Update file is not the expected package");
        }
    }

    public static PendingIntent createResultIntent(Context context, int session) {
        // setPackage keeps the result intent inside this app, and the session id in the extras
        // tells handleResult which session it is for.
        Intent intent = new Intent(UPDATE_RESULT).setPackage(context.getPackageName())
                .putExtra("live_tv_session", session);
        Bundle options = null;
        // On API 34 and later, the options allow the result activity to start from the background,
        // through ActivityOptionsHelper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions activityOptions = ActivityOptions.makeBasic();
            ActivityOptionsHelper.allowBackgroundStart(activityOptions);
            options = activityOptions.toBundle();
        }
        // From API 31 the PendingIntent must be mutable, so the installer can add its status
        // extras. FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same
        // request code.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // Using the session id as request code gives each session its own PendingIntent.
        return PendingIntent.getActivity(context, session, intent, flags, options);
    }

    /**
     * Handles an install result or the MY_PACKAGE_REPLACED broadcast and says whether the intent
     * was one of this app's updates.
     */
    public static boolean handleResult(Context context, Intent intent) {
        SharedPreferences prefs = preferences(context);
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            long current = currentVersion(context);
            // Only a replacement that reached the recorded target counts as an update. Example:
            // target 42 and an installed version of 42 record updated_version 42 and clear the
            // session keys.
            if (prefs.getLong("target", 0L) == current) {
                prefs.edit().putInt("updated_session", prefs.getInt("session", -1))
                        .putLong("updated_version", current).commit();
                clearSession(context);
            }
            // This is the same test as wasUpdated, so a replacement after an earlier recorded
            // update to this version still returns true.
            return current > 0L && prefs.getLong("updated_version", 0L) == current;
        }
        if (!UPDATE_RESULT.equals(intent.getAction())) return false;
        int session = intent.getIntExtra("live_tv_session", -1);
        // A result without a status counts as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        ResultReceiver observer = UpdateState.observer;
        // When another app's screen started the install, the status, session and message are
        // forwarded to its receiver before they are handled here.
        if (observer != null) {
            Bundle result = new Bundle();
            result.putInt("session", session);
            result.putString("message", message);
            observer.send(status, result);
        }
        // The installer needs the user to confirm. Its confirmation screen is started, and the
        // session is recorded so resumeChecks can prompt again if that screen is left without a
        // result.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // From API 33 the extra is read through IntentExtras; earlier versions use the untyped
            // getParcelableExtra.
            Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? IntentExtras.getExtraIntent(intent)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                prefs.edit().putInt("confirmation_session", session).commit();
                // NEW_TASK is added because the context may not be an activity.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else {
            // Every status other than pending user action ends the attempt.
            boolean success = status == PackageInstaller.STATUS_SUCCESS;
            long target = prefs.getLong("target", 0L);
            // A positive target means this class recorded the install, and only then does a
            // success get recorded as this app's update.
            if (success && target > 0L) {
                prefs.edit().putInt("updated_session", session).putLong("updated_version", target)
                        .commit();
            }
            clearSession(context);
            UpdateState.observer = null;
            // For a success, fail(null) just resets the attempt without showing a message; for a
            // failure it shows the installer's message in parentheses when one was given.
            fail(success ? null
                    : "업데이트를 설치하지 못했습니다." + (message != null ? " (" + message + ")" : ""));
        }
        return true;
    }

    /** Whether the given version is the one this app's update installed. */
    public static boolean wasUpdated(SharedPreferences preferences, long version) {
        return version > 0L && preferences.getLong("updated_version", 0L) == version;
    }

    public static void showNotification(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not create a second one, so this runs on
        // every call.
        manager.createNotificationChannel(new NotificationChannel("live_tv_update", "업데이트",
                NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(context, LiveTvActivity.class);
        Notification notification = new Notification.Builder(context, "live_tv_update")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("실시간 TV 업데이트 완료")
                .setContentText("새 버전으로 업데이트되었습니다.")
                .setContentIntent(PendingIntent.getActivity(context, 0, open,
                        PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        // A fixed id replaces any earlier completion notification instead of adding another.
        manager.notify(102, notification);
        notificationPosted = true;
    }

    public static void clearSession(Context context) {
        // updated_session, updated_version and host_target are kept, so wasUpdated still works
        // after the session keys are cleared.
        preferences(context).edit().remove("session").remove("target").remove("started")
                .remove("submitted").remove("pending").remove("confirmation_session").commit();
    }

    /** Shows a step of the running attempt; progress -1 is indeterminate and null text clears it. */
    public static void setStatus(String text, int progress) {
        statusText = text;
        statusProgress = progress;
        // refresh(true) updates a dialog that is open but never reopens a closed one.
        if (instance != null) instance.refresh(true);
    }

    /** Ends the attempt, with the message to show or null when there is nothing to report. */
    public static void fail(String message) {
        // Ends the attempt: the staged update and status are dropped, and refresh(false) may
        // reopen the dialog to show the message.
        updating = false;
        pendingUpdate = null;
        errorMessage = message;
        statusText = null;
        statusProgress = 0;
        if (instance != null) instance.refresh(false);
    }
}
