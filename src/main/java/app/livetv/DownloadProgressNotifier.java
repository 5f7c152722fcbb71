/*
 * Carries one progress value to the main thread and shows it with the downloading message.
 */
package app.livetv;

public final class DownloadProgressNotifier implements Runnable {
    public final int progress;

    public DownloadProgressNotifier(int progress) {
        this.progress = progress;
    }

    @Override
    public final void run() {
        UpdateManager.setStatus("업데이트 다운로드 중", progress);
    }
}
