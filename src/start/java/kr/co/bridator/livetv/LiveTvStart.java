/*
 * Starts LiveTvActivity in Robolectric, the app's host here: creates it, takes it through create,
 * start and resume, prints what the screen shows and saves a PNG of it to target/live-tv-screen.png.
 */
package kr.co.bridator.livetv;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes the drawing real, so the saved PNG shows the laid-out views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTvStart {
    @Test
    public void start() throws Exception {
        // visible() attaches the window, so the decor view has a size and can be drawn.
        ActivityController<LiveTvActivity> controller =
                Robolectric.buildActivity(LiveTvActivity.class).create().start().resume().visible();
        // The update check on resume runs in the background; its result is shown before printing.
        app.livetv.UpdateManager.executor.submit(() -> { }).get();
        // Idling the main looper runs the results that the finished background task posted, and
        // the dialog is updated with them.
        shadowOf(Looper.getMainLooper()).idle();
        LiveTvActivity activity = controller.get();
        System.out.println("Title: " + activity.titleView.getText());
        // buildChannelList puts every channel button into one grid.
        android.view.ViewGroup grid = (android.view.ViewGroup) activity.channelGrid.getChildAt(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView button = (TextView) grid.getChildAt(i);
            System.out.println("Channel: " + button.getText() + (button.isSelected() ? " (current)" : ""));
        }
        System.out.println("Overlay: " + (activity.overlay.getVisibility() == View.VISIBLE
                ? activity.overlayText.getText() : "(hidden)"));
        System.out.println("WebView URL: " + shadowOf(activity.webView).getLastLoadedUrl());
        // The update line is printed only when the dialog is showing. Without an error it reads
        // pendingUpdate, which refresh must have set for the dialog to show.
        android.app.AlertDialog update = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (update != null && update.isShowing()) {
            System.out.println("Update dialog: " + (app.livetv.UpdateManager.errorMessage != null
                    ? app.livetv.UpdateManager.errorMessage
                    : "version " + app.livetv.UpdateManager.pendingUpdate.metadata.versionName));
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size and is drawn through a software Canvas.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/live-tv-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/live-tv-screen.png");
    }

    public static void main(String[] args) {
        // Running the test through JUnitCore lets the class start from a plain main method; the
        // exit code is 0 only when the test passed.
        Result result = JUnitCore.runClasses(LiveTvStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
