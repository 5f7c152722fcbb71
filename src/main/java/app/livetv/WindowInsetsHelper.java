/*
 * Makes hidden system bars reappear temporarily when the user swipes from the screen edge.
 */
package app.livetv;

import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {
    public static void setTransientBarsBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
