/*
 * Receives the reply to an update-screen request on the given handler. A reply counts only while
 * its token is still pending. Code 1 with an observer_callback receiver stores that receiver and
 * runs the success task; any other reply clears the pending state and passes the bundle's message,
 * or a default text, to the error callback.
 */
package app.livetv;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public final class ObserverResultReceiver extends ResultReceiver {
    public final Object expectedToken;
    public final HostConsumer errorCallback;
    public final UpdateDownloadTask successAction;

    public ObserverResultReceiver(Handler handler, Object token,
            HostConsumer errorCallback, UpdateDownloadTask successAction) {
        super(handler);
        this.expectedToken = token;
        this.errorCallback = errorCallback;
        this.successAction = successAction;
    }

    @Override
    public final void onReceiveResult(int code, Bundle data) {
        // Replies that arrive after a timeout or after a newer request are dropped.
        if (UpdateState.pendingToken != expectedToken) return;
        ResultReceiver callback = (code == 1 && data != null)
                ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? IntentExtras.getObserverCallback(data)
                : data.getParcelable("observer_callback"))
                : null;
        if (callback == null) {
            UpdateState.pendingToken = null;
            UpdateState.observer = null;
            String message = data == null ? "업데이트 화면을 열지 못했습니다."
                    : data.getString("message", "업데이트 화면을 열지 못했습니다.");
            errorCallback.accept(message);
            return;
        }
        UpdateState.pendingToken = null;
        UpdateState.observer = callback;
        successAction.run();
    }
}
