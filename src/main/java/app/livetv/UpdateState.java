/*
 * Main-thread handler, plus shared static slots for the token of the request awaiting a reply and
 * the receiver that reply supplies.
 */
package app.livetv;

import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

public abstract class UpdateState {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Object pendingToken;

    public static ResultReceiver observer;
}
