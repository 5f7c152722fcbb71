/*
 * Reads two parcelable extras with the typed getters, which return null when the extra is absent
 * or not of the given class.
 */
package app.livetv;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

public abstract class IntentExtras {

  public static Intent getExtraIntent(Intent intent) {
    return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
  }

  public static ResultReceiver getObserverCallback(Bundle extras) {
    return extras.getParcelable("observer_callback", ResultReceiver.class);
  }
}
