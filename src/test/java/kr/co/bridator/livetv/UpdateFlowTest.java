/*
 * Drives the app's update flow end to end under Robolectric. Each test serves a built APK from a
 * local UpdateServer, launches LiveTvActivity, and then checks what the check, download, install
 * and package-replaced steps leave behind: toasts, dialogs, preferences and UpdateManager statics.
 * UpdateManager keeps its state in static fields, so resetState clears them before every test and
 * stopServer shuts the server down after it. The helpers need a fixed order: serve comes before
 * launch so the address is set when the activity starts, settle drains both the update executor
 * and the main looper, and install and hostRequest build on a launched activity.
 */
package kr.co.bridator.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.livetv.UpdateManager;
import app.livetv.UpdateState;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    /**
     * Null until serve runs; a test that stops the server early also clears it.
     */
    private UpdateServer server;
    private LiveTvActivity activity;
    private ActivityController<LiveTvActivity> controller;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetState() {
        // These statics outlive a single test, so an instance, pending update, suppressed dialog
        // or observer left by one test would change what the next one sees.
        UpdateManager.instance = null;
        UpdateManager.staleFilesCleared = false;
        UpdateManager.updating = false;
        UpdateManager.pendingUpdate = null;
        UpdateManager.errorMessage = null;
        UpdateManager.dialogSuppressed = false;
        UpdateManager.statusText = null;
        UpdateState.pendingToken = null;
        UpdateState.observer = null;
    }

    @After
    public void stopServer() {
        // Skips tests that never served, or that already stopped the server and cleared the field.
        if (server != null) server.stop();
    }

    /** Serves a copy of the given built APK and points the app at the server. */
    private File serve(String apk) throws Exception {
        // A temporary copy lets a test corrupt the served bytes without touching the built APK
        // under target.
        File copy = File.createTempFile("served", ".apk");
        copy.deleteOnExit();
        Files.copy(new File("target", apk).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the system pick a free port, and address() reports the port it chose.
        server = new UpdateServer(copy, 0);
        // Set before launch so that any check the activity starts asks this server.
        System.setProperty("livetv.update.server", server.address());
        return copy;
    }

    private void launch() throws Exception {
        // setup() drives the activity through create, start and resume, and settle then lets any
        // check that was started finish.
        controller = Robolectric.buildActivity(LiveTvActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Lets the update thread finish and runs what it posted to the main thread. */
    private static void settle() throws Exception {
        // Three rounds cover work that hops between threads: blocking on an empty task waits for
        // the executor to reach it, idling the main looper runs what the background work posted,
        // and that may queue more background work for the next round.
        for (int i = 0; i < 3; i++) {
            UpdateManager.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void manualCheck() throws Exception {
        ((ViewGroup) activity.topBar).getChildAt(2).performClick();
        settle();
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog may still be the latest one, so it counts only while showing, and
        // null means nothing is on screen.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static View find(View view, String text) {
        // A depth-first search that returns the first TextView whose text contains the fragment;
        // Buttons match too, since they are TextViews. It returns null when nothing matches.
        if (view instanceof TextView label && label.getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View inDialog(String text) {
        // With no dialog showing, shownDialog() is null and this throws, which fails the calling
        // test.
        return find(shownDialog().getWindow().getDecorView(), text);
    }

    private SharedPreferences prefs() {
        // Reads the same preferences UpdateManager writes, so tests can see its session, target
        // and version keys.
        return UpdateManager.preferences(app);
    }

    private PackageInstaller installer() {
        return app.getPackageManager().getPackageInstaller();
    }

    /** Lets the install start and hands Android's result for the session to TvInstallResultActivity. */
    private void install(int status) throws Exception {
        // Granting the unknown-sources permission first makes the dialog offer the install-now
        // button instead of the settings route.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        manualCheck();
        inDialog("지금 설치").performClick();
        settle();
        // -1 means no session was stored, and the submitted flag shows the session was committed
        // before its result is faked.
        int session = prefs().getInt("session", -1);
        assertTrue(prefs().getBoolean("submitted", false));
        deliverResult(session, status);
    }

    /** Sends the session's result PendingIntent with the status that Android fills in. */
    private void deliverResult(int session, int status) {
        // Finishing the session in the shadow installer fires the PendingIntent the app gave at
        // commit, and that intent shows up as the next started activity.
        shadowOf(installer()).setSessionSucceeds(session);
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateManager.UPDATE_RESULT, result.getAction());
        // The shadow adds no status, so the extras Android would fill in are set by hand before
        // the result activity reads them.
        result.putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_SESSION_ID, session);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // For pending user action Android supplies a confirmation intent to start; this one
            // only needs the action that a later test looks for.
            result.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        }
        // Hands the completed intent to the result activity, the way the system would deliver it.
        Robolectric.buildActivity(TvInstallResultActivity.class, result).create();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void manualCheckOnTheSameVersionSaysLatest() throws Exception {
        serve("live-tv.apk");
        launch();
        manualCheck();
        assertEquals("최신 버전을 사용하고 있습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shownDialog());
    }

    @Test
    public void manualCheckDownloadsAndVerifiesANewerVersion() throws Exception {
        serve("live-tv-1.0.1.apk");
        launch();
        manualCheck();
        // 10001 follows the rule that UpdateRulesTest checks, where version 1.0.1 maps to 1*10000
        // + 0*100 + 1.
        assertEquals(10001L, UpdateManager.pendingUpdate.metadata.versionCode);
        assertTrue(UpdateManager.pendingUpdate.file.isFile());
        assertNotNull(inDialog("1.0.1"));
        assertNotNull(inDialog("이 버전 건너뛰기"));
    }

    @Test
    public void manualCheckReportsAnUnreachableServer() throws Exception {
        serve("live-tv-1.0.1.apk");
        launch();
        // The server is up while launch runs and gone for the manual check. Nulling the field
        // keeps stopServer from stopping it a second time.
        server.stop();
        server = null;
        manualCheck();
        assertNotNull(inDialog("새 버전을 확인할 수 없습니다."));
    }

    @Test
    public void checksumMismatchFailsTheDownloadAndLeavesNoFile() throws Exception {
        File served = serve("live-tv-1.0.1.apk");
        // Flipping every bit of the byte at offset 10 keeps the size the metadata states but
        // changes the content. The server hashed the bytes when it started but rereads the file on
        // each download, so only the sha256 check can fail.
        try (RandomAccessFile file = new RandomAccessFile(served, "rw")) {
            file.seek(10);
            file.write(file.read() ^ 0xff);
        }
        launch();
        manualCheck();
        assertNotNull(inDialog("업데이트 파일을 받지 못했습니다."));
        assertNull(UpdateManager.pendingUpdate);
        // A rejected download must also delete its cache file, which carries the live-tv-update-
        // prefix.
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("live-tv-update-")).length);
    }

    @Test
    public void automaticCheckIsQuietOnTheSameVersion() throws Exception {
        serve("live-tv.apk");
        launch();
        // Neither a toast nor a dialog appears, because an automatic check stays silent when
        // nothing newer exists.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shownDialog());
    }

    @Test
    public void automaticCheckOffersANewerVersionUntilSkipped() throws Exception {
        serve("live-tv-1.0.1.apk");
        launch();
        assertNotNull(inDialog("1.0.1"));
        // Skipping stores the offered versionCode. Cycling the activity and settling then gives
        // any new check a chance to run, yet the skipped version must not be offered again.
        inDialog("이 버전 건너뛰기").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10001L, activity.updater.skippedVersion);
        assertNull(shownDialog());
        controller.pause().stop().start().resume();
        settle();
        assertNull(shownDialog());
    }

    @Test
    public void installWithoutPermissionOpensTheUnknownSourcesPage() throws Exception {
        serve("live-tv-1.0.1.apk");
        launch();
        // Without the install permission the dialog shows the allow-install button, which must
        // open this package's unknown-sources settings page and set dialogSuppressed.
        inDialog("설치 허용").performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:kr.co.bridator.livetv", settings.getDataString());
        assertTrue(UpdateManager.dialogSuppressed);
    }

    @Test
    public void committedSessionRecordsSuccess() throws Exception {
        serve("live-tv-1.0.1.apk");
        launch();
        install(PackageInstaller.STATUS_SUCCESS);
        // On success the installed versionCode is stored and the session key goes back to -1.
        assertEquals(10001L, prefs().getLong("updated_version", 0L));
        assertEquals(-1, prefs().getInt("session", -1));
        assertNull(UpdateManager.errorMessage);
    }

    @Test
    public void failedSessionIsReported() throws Exception {
        serve("live-tv-1.0.1.apk");
        launch();
        install(PackageInstaller.STATUS_FAILURE);
        // On failure no version is recorded, and errorMessage carries the install-failed text.
        assertEquals(0L, prefs().getLong("updated_version", 0L));
        assertTrue(UpdateManager.errorMessage.startsWith("업데이트를 설치하지 못했습니다."));
    }

    @Test
    public void leftConfirmationScreenOffersARetryThatAbandonsTheSession() throws Exception {
        serve("live-tv-1.0.1.apk");
        launch();
        install(PackageInstaller.STATUS_PENDING_USER_ACTION);
        int session = prefs().getInt("session", -1);
        List<String> started = new ArrayList<>();
        // Drains every started activity, since the confirmation intent need not be the first one
        // queued.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) started.add(next.getAction());
        assertTrue(started.contains("android.content.pm.action.CONFIRM_INSTALL"));
        // Pausing and resuming stands for the user coming back without confirming. That must raise
        // a retry dialog whose positive button abandons the session, clears the stored id and,
        // after settling, leaves exactly one showing dialog with a fresh offer.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(installer().getSessionInfo(session));
        assertEquals(-1, prefs().getInt("session", -1));
        settle();
        assertNotNull(inDialog("1.0.1"));
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    private Intent hostRequest() throws Exception {
        ResolveInfo host = new ResolveInfo();
        host.activityInfo = new ActivityInfo();
        host.activityInfo.packageName = "kr.co.bridator.host";
        host.activityInfo.name = "UpdateScreen";
        // A resolvable activity for UPDATE_REQUEST makes the install button hand the update to
        // that host instead of committing a session itself. host_target records the versionCode
        // the host was asked to install.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(UpdateManager.UPDATE_REQUEST), host);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        serve("live-tv-1.0.1.apk");
        launch();
        inDialog("지금 설치").performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateManager.UPDATE_REQUEST, request.getAction());
        assertEquals(10001L, prefs().getLong("host_target", 0L));
        return request;
    }

    @Test
    public void answeringUpdateScreenReceivesTheInstallResult() throws Exception {
        Intent request = hostRequest();
        // -99 is not an installer status, so a changed value proves a result actually reached the
        // observer.
        int[] status = {-99};
        ResultReceiver observer = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                status[0] = code;
            }
        };
        // The host answers by sending code 1 to the receiver carried in the request, with its own
        // observer in the bundle. The final install status must then reach that observer, and
        // UpdateState.observer must be cleared afterwards.
        Bundle answer = new Bundle();
        answer.putParcelable("observer_callback", observer);
        ResultReceiver receiver = request.getParcelableExtra("live_tv_receiver", ResultReceiver.class);
        receiver.send(1, answer);
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        int session = prefs().getInt("session", -1);
        deliverResult(session, PackageInstaller.STATUS_SUCCESS);
        assertEquals(PackageInstaller.STATUS_SUCCESS, status[0]);
        assertNull(UpdateState.observer);
    }

    @Test
    public void silentUpdateScreenTimesOut() throws Exception {
        hostRequest();
        // Advancing 15 seconds of main-looper time lets the reply timeout fire. It must set the
        // error, drop the token and host_target, and leave no install session behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("업데이트 화면의 응답을 받지 못했습니다. 다시 시도해 주세요.", UpdateManager.errorMessage);
        assertNull(UpdateState.pendingToken);
        assertEquals(0L, prefs().getLong("host_target", 0L));
        assertTrue(installer().getAllSessions().isEmpty());
    }

    private void packageReplaced() {
        // Restricting the broadcast to this package makes it reach only the app's own receiver, as
        // its own replacement would.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver's restart step runs after 900 ms and the notification step 900 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void packageReplacedReopensOnceAndNotifies() {
        // A stored session and target make the replacement look like the app's own install, so
        // session 7 must move to updated_session.
        prefs().edit().putInt("session", 7).putLong("target", 10000L).commit();
        packageReplaced();
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(LiveTvActivity.class.getName(), reopen.getComponent().getClassName());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(102));
        assertEquals(7, prefs().getInt("updated_session", -1));
        // Empties the queue so the repeated broadcast is judged only by what it starts, and it
        // must start nothing.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        packageReplaced();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void packageReplacedForTheHostTargetJustFinishes() {
        // When host_target equals target, the app must neither reopen nor post a notification.
        prefs().edit().putLong("target", 10000L).putLong("host_target", 10000L).commit();
        packageReplaced();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(UpdateManager.notificationPosted);
    }
}
