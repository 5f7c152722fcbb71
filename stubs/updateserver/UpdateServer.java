/*
 * Stand-in for the app's update server, which cannot be reached here: a small HTTP server on this
 * machine's loopback address. Given a real APK file, it reads the APK's versionCode and versionName
 * with aapt, and serves the latest-version metadata (versionCode, versionName, size, sha256 and the
 * canonical download url that UpdateMetadata checks) at /downloads/autoclick/live-tv/latest.json
 * and the APK's bytes under the canonical file name. Point the app at it with the system property
 * livetv.update.server=http://127.0.0.1:PORT.
 *
 * Run: UpdateServer APK [PORT]
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateServer {
    private static final String PATH = "/downloads/autoclick/live-tv/";
    private final HttpServer server;
    private final File apk;
    private final String versionName;
    private final String metadata;

    public UpdateServer(File apk, int port) throws IOException {
        this.apk = apk;
        byte[] bytes = Files.readAllBytes(apk.toPath());
        Matcher badging = Pattern.compile("versionCode='(\\d+)' versionName='([^']+)'").matcher(badging(apk));
        if (!badging.find()) throw new IOException("aapt found no version in " + apk);
        versionName = badging.group(2);
        metadata = "{\"versionCode\":" + badging.group(1) + ",\"versionName\":\"" + versionName
                + "\",\"size\":" + bytes.length + ",\"sha256\":\"" + sha256(bytes)
                + "\",\"url\":\"https://updates.example" + PATH + "tvapp-" + versionName + ".apk\"}";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The address to give the app as livetv.update.server. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type;
        if (path.equals(PATH + "latest.json")) {
            body = metadata.getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (path.equals(PATH + "tvapp-" + versionName + ".apk")) {
            // Read on each request, so the served bytes are the file as it is now.
            body = Files.readAllBytes(apk.toPath());
            type = "application/vnd.android.package-archive";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String badging(File apk) throws IOException {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath())
                .redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(aapt.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) out.append(line).append('\n');
        }
        return out.toString();
    }

    private static String sha256(byte[] bytes) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Update server for " + args[0] + " at " + server.address());
    }
}
