/*
 * Stand-in for the app-update and firmware (OTA) servers: one small HTTP server on the JDK's own
 * com.sun.net.httpserver that serves what a folder holds. Runs alone:
 *     java stubs/server/UpdateServer.java <port> <folder>
 * and from the tests. The app's URLs stay as written; a run reaches this server through the JVM's
 * proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=<port>).
 *
 * The folder holds, for each app id:
 *     <appId>/apk/<package>-<versionCode>-<versionName>.apk   the APKs of that app
 *     <appId>/ota/<name>.bin                                  firmware images
 * GET /api/v2/app/<appId>/apk/version?android-package-name=<package>
 *     the newest APK of that package: {"code":0,"versionCode":..,"versionName":..,"download":..}
 * GET /api/ota/<appId>
 *     the newest image, its version read from its own header (bytes 4-5, little-endian):
 *     {"code":0,"otaVersion":..,"otaDownloadLink":..,"description":..}
 * GET /files/<appId>/apk/<file>, /files/<appId>/ota/<file>   the files that those links name
 * When it holds nothing that fits, code is 1 with a description.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdateServer {
    private final HttpServer server;
    private final File folder;
    /** The path of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public UpdateServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        requests.add(path);
        String[] parts = path.substring(1).split("/");
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
        if (path.startsWith("/api/v2/app/") && parts.length == 6 && path.endsWith("/apk/version")) {
            String pkg = query(uri, "android-package-name");
            File newest = null;
            String[] newestName = null;
            for (File apk : list(parts[3], "apk")) {
                String[] name = apk.getName().replaceFirst("\\.apk$", "").split("-", 3);
                if (name.length == 3 && name[0].equals(pkg)
                        && (newestName == null || Integer.parseInt(name[1]) > Integer.parseInt(newestName[1]))) {
                    newest = apk;
                    newestName = name;
                }
            }
            if (newest == null) {
                send(exchange, 200, "{\"code\":1,\"description\":\"no apk of " + pkg + "\"}");
            } else {
                send(exchange, 200, "{\"code\":0,\"versionCode\":" + newestName[1] + ",\"versionName\":\"" + newestName[2]
                        + "\",\"download\":\"" + base + parts[3] + "/apk/" + newest.getName() + "\"}");
            }
        } else if (path.startsWith("/api/ota/") && parts.length == 3) {
            File newest = null;
            int newestVersion = -1;
            for (File image : list(parts[2], "ota")) {
                byte[] header = Files.readAllBytes(image.toPath());
                int version = header.length >= 6 ? (header[4] & 0xff) | (header[5] & 0xff) << 8 : -1;
                if (version > newestVersion) {
                    newest = image;
                    newestVersion = version;
                }
            }
            if (newest == null) {
                send(exchange, 200, "{\"code\":1,\"description\":\"no firmware for " + parts[2] + "\"}");
            } else {
                send(exchange, 200, "{\"code\":0,\"otaVersion\":\"" + newestVersion + "\",\"otaDownloadLink\":\"" + base
                        + parts[2] + "/ota/" + newest.getName() + "\",\"description\":\"" + newest.getName() + "\"}");
            }
        } else if (path.startsWith("/files/") && parts.length == 4 && new File(folder, path.substring(7)).isFile()) {
            byte[] body = Files.readAllBytes(new File(folder, path.substring(7)).toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else {
            send(exchange, 404, "{\"code\":404,\"description\":\"not found\"}");
        }
    }

    private File[] list(String appId, String kind) {
        File[] files = new File(new File(folder, appId), kind).listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    private static String query(URI uri, String key) {
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                if (pair.startsWith(key + "=")) {
                    return pair.substring(key.length() + 1);
                }
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " on 127.0.0.1:" + server.port());
    }
}
