/*
 * Sets the options so the creator of a PendingIntent allows it to start an activity from the
 * background.
 */
package app.livetv;

import android.app.ActivityOptions;

public abstract class ActivityOptionsHelper {

  public static void allowBackgroundStart(ActivityOptions options) {
    options.setPendingIntentCreatorBackgroundActivityStartMode(
        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
  }
}
