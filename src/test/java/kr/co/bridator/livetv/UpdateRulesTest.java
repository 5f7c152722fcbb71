/*
 * Checks the validation rules behind the update flow without a server: channel entries, update
 * metadata, the size-capped copy, APK identity, and the filtering of install results by session.
 * Each test builds its input directly and expects either a value or a JSONException or
 * IOException, so a rule that loosens shows up as a missing throw.
 */
package kr.co.bridator.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.livetv.ChannelInfo;
import app.livetv.ProgressConsumer;
import app.livetv.UpdateManager;
import app.livetv.UpdateMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    /**
     * 64 hex characters, the length of a sha256 digest. No test here compares it with real bytes.
     */
    private static final String SHA = "ab".repeat(32);
    /**
     * Metadata URLs must be this prefix plus the version name and .apk.
     */
    private static final String URL = "https://updates.example/downloads/autoclick/live-tv/tvapp-";

    @Test
    public void channelNeedsASelectorAndAnHttpsPlayer() throws Exception {
        JSONObject channel = new JSONObject().put("id", "a").put("name", "A")
                .put("player_url", "https://tv.example/a").put("player_selector", "video");
        // A valid baseline; each copy below breaks exactly one field.
        new ChannelInfo(channel);
        // A selector of only spaces counts as missing.
        assertThrows(JSONException.class, () -> new ChannelInfo(new JSONObject(channel.toString())
                .put("player_selector", "  ")));
        // A player on plain http is refused.
        assertThrows(JSONException.class, () -> new ChannelInfo(new JSONObject(channel.toString())
                .put("player_url", "http://tv.example/a")));
        // A URL carrying user info is refused even over https.
        assertThrows(JSONException.class, () -> new ChannelInfo(new JSONObject(channel.toString())
                .put("player_url", "https://user@tv.example/a")));
    }

    @Test
    public void metadataMustMatchItsVersionUrlHashAndSize() throws Exception {
        // 20513 is 2*10000 + 5*100 + 13 for 2.5.13. Each line below breaks one part: the code, the
        // file name, a zero-padded part in 1.0.00, the hash format, a zero size, and a size one
        // byte over 32 MiB (33554432 + 1).
        assertEquals(20513L, new UpdateMetadata(20513, "2.5.13", 1, SHA, URL + "2.5.13.apk").versionCode);
        assertThrows(IOException.class, () -> new UpdateMetadata(20514, "2.5.13", 1, SHA, URL + "2.5.13.apk"));
        assertThrows(IOException.class, () -> new UpdateMetadata(20513, "2.5.13", 1, SHA, URL + "2.5.14.apk"));
        assertThrows(IOException.class, () -> new UpdateMetadata(10000, "1.0.00", 1, SHA, URL + "1.0.00.apk"));
        assertThrows(IOException.class, () -> new UpdateMetadata(20513, "2.5.13", 1, "xyz", URL + "2.5.13.apk"));
        assertThrows(IOException.class, () -> new UpdateMetadata(20513, "2.5.13", 0, SHA, URL + "2.5.13.apk"));
        assertThrows(IOException.class, () -> new UpdateMetadata(20513, "2.5.13", 33554433L, SHA, URL + "2.5.13.apk"));
    }

    @Test
    public void copyRefusesMoreThanTheDeclaredSizeAndReportsPercents() throws Exception {
        List<Integer> reported = new ArrayList<>();
        ProgressConsumer progress = new ProgressConsumer() {
            @Override
            public void accept(int percent) {
                reported.add(percent);
            }
        };
        // With 40000 zero bytes, a limit equal to the length passes, returns the byte count and
        // ends at 100 percent. A limit one byte lower throws instead.
        byte[] data = new byte[40000];
        assertEquals(40000L, UpdateManager.copyLimited(new ByteArrayInputStream(data),
                new ByteArrayOutputStream(), 40000, null, progress));
        assertEquals(Integer.valueOf(100), reported.get(reported.size() - 1));
        assertThrows(IOException.class, () -> UpdateManager.copyLimited(new ByteArrayInputStream(data),
                new ByteArrayOutputStream(), 39999, null, null));
    }

    @Test
    public void packageMustBeThisAppAtTheOfferedVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The APK built for 1.0.1 passes with matching metadata. A different offered version, or a
        // file that is not an APK, throws.
        File apk = new File("target/live-tv-1.0.1.apk");
        UpdateManager.verifyPackage(app, apk, new UpdateMetadata(10001, "1.0.1", 1, SHA, URL + "1.0.1.apk"));
        assertThrows(IOException.class, () -> UpdateManager.verifyPackage(app, apk,
                new UpdateMetadata(10002, "1.0.2", 1, SHA, URL + "1.0.2.apk")));
        assertThrows(IOException.class, () -> UpdateManager.verifyPackage(app, new File("pom.xml"),
                new UpdateMetadata(10001, "1.0.1", 1, SHA, URL + "1.0.1.apk")));
    }

    @Test
    public void resultForAnotherSessionIsIgnored() {
        Application app = RuntimeEnvironment.getApplication();
        // The stored session is 3 and the result names 4, so the activity must finish without
        // recording a version or starting anything.
        UpdateManager.preferences(app).edit().putInt("session", 3).putLong("target", 10001L).commit();
        Intent result = new Intent(UpdateManager.UPDATE_RESULT).putExtra("live_tv_session", 4)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        TvInstallResultActivity activity =
                Robolectric.buildActivity(TvInstallResultActivity.class, result).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(0L, UpdateManager.preferences(app).getLong("updated_version", 0L));
        assertNull(shadowOf(app).getNextStartedActivity());
        // An intent with another action is not an install result, so handleResult returns false.
        assertFalse(UpdateManager.handleResult(app, new Intent(Intent.ACTION_MAIN)));
    }
}
