/*
 * Immutable description of an available update; the constructor rejects any malformed value with
 * IOException, so every instance holds checked data.
 */
package app.livetv;

import java.io.IOException;

public final class UpdateMetadata {
    public final long versionCode;
    public final String versionName;
    public final long size;
    public final String sha256;
    public final String url;

    public UpdateMetadata(long versionCode, String versionName, long size, String sha256,
            String url) throws IOException {
        // The name has three dot-separated parts with no leading zeros (major 1-99, the others
        // 0-99); the URL must equal the fixed download path built from that name; the hash is 64
        // hex digits; the size is 1 to 33554432 bytes.
        if (!versionName.matches("[1-9][0-9]?\\.(0|[1-9][0-9]?)\\.(0|[1-9][0-9]?)")
                || !url.equals("https://updates.example/downloads/autoclick/live-tv/"
                + "tvapp-" + versionName + ".apk")
                || !sha256.matches("[0-9a-fA-F]{64}")
                || size < 1 || size > 33554432L) {
            throw new IOException("Invalid update metadata");
        }
        // 버전 코드는 major * 10000 + minor * 100 + patch와 같아야 한다.
        String[] components = versionName.split("\\.");
        // Example: 2.5.13 gives 2*10000 + 5*100 + 13 = 20513, and since each part is at most 99
        // the parts cannot overlap.
        long encoded = Long.parseLong(components[0]) * 10000L
                + Long.parseLong(components[1]) * 100L + Long.parseLong(components[2]);
        if (versionCode != encoded) throw new IOException("Inconsistent update version");
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.size = size;
        this.sha256 = sha256;
        this.url = url;
    }
}
