/*
 * Sets one of three fixed update states on the main thread: kind 0 shows installing with progress
 * -1, kind 1 calls fail(null), and any other kind shows the file-check message.
 */
package app.livetv;

public final class StatusMessagePoster implements Runnable {
    public final int kind;

    public StatusMessagePoster(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                UpdateManager.setStatus("Android에서 업데이트 설치 중", -1);
                return;
            case 1:
                UpdateManager.fail(null);
                return;
            default:
                UpdateManager.setStatus("업데이트 파일 확인 중", -1);
                return;
        }
    }
}
