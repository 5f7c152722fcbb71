/*
 * Wraps one of two completion steps as a Runnable so it can be posted or run later.
 */
package app.livetv;

import android.content.BroadcastReceiver;

/**
 * Kind 0 finishes a pending broadcast result; any other kind passes the payload to
 * {@link UpdateManager#fail}.
 */
public final class DeferredAction implements Runnable {
  public final int kind;
  public final Object payload;

  public DeferredAction(Object payload, int kind) {
    this.kind = kind;
    this.payload = payload;
  }

  @Override
  public void run() {
    switch (kind) {
      // The payload must be a PendingResult here and a String for any other kind, or the cast
      // throws.
      case 0 -> ((BroadcastReceiver.PendingResult) payload).finish();
      default -> UpdateManager.fail((String) payload);
    }
  }
}
