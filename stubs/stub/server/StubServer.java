/*
 * Stand-in for the app's backend server (the hosts under .example that cannot be reached here).
 * A plain server on 127.0.0.1 that answers the app's requests from the data files beside it
 * (stubs/stub/server/data) and serves the files they name: APKs with Range support, placeholder
 * images and the pages the WebView opens. No accounts, no payments, no logic beyond that.
 * "{base}" in the data is answered as this server's own address, http://127.0.0.1:PORT.
 * Settings: port from system property stub.port or env STUB_PORT (default 18080); data folder
 * from system property stub.data or env STUB_DATA (default stubs/stub/server/data).
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {

    // Path suffix -> answer file in the data folder.
    private static final String[][] ROUTES = {
            {"/index/openapp/pop", "openapp_pop.json"},
            {"/index/android/version2", "version2.json"},
            {"/index/mobilegame/vsersion", "vsersion.json"},
            {"/index/index/list", "list.json"},
            {"/index/android/users/deduction/two", "deduction.json"},
            {"/index/saveuser/randomCode", "randomCode.json"},
            {"/index/app/alipay", "alipay.json"},
            {"/index/save/openappnum", "ack.json"},
            {"/index/behaviorclick/count", "ack.json"},
            {"/index/game/count", "ack.json"},
            {"/third/api/open", "ack.json"},
    };

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final String base;
    private final byte[] png;
    private final byte[] gif;

    public StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        png = image("png");
        gif = image("gif");
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static StubServer start(int port) throws IOException {
        return start(port, dataDirSetting());
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        StubServer s = new StubServer(port, dataDir);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** This server's own address, http://127.0.0.1:PORT. */
    public String base() {
        return base;
    }

    public static int portSetting() {
        return Integer.parseInt(setting("stub.port", "STUB_PORT", "18080"));
    }

    public static File dataDirSetting() {
        return new File(setting("stub.data", "STUB_DATA", "stubs/stub/server/data"));
    }

    private static String setting(String property, String env, String def) {
        String v = System.getProperty(property);
        if (v == null || v.isEmpty()) v = System.getenv(env);
        return v == null || v.isEmpty() ? def : v;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(portSetting());
        System.out.println("StubServer on " + s.base() + ", data " + s.dataDir.getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            drain(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            for (String[] route : ROUTES) {
                if (path.endsWith(route[0])) {
                    sendText(ex, new File(dataDir, route[1]), "application/json; charset=utf-8");
                    return;
                }
            }
            if (path.contains("wxpay")) {
                sendText(ex, new File(dataDir, "wxpay.json"), "application/json; charset=utf-8");
            } else if (path.startsWith("/apk/")) {
                sendApk(ex, path.substring("/apk/".length()));
            } else {
                sendFile(ex, path);
            }
        } finally {
            ex.close();
        }
    }

    private void sendFile(HttpExchange ex, String path) throws IOException {
        File f = new File(new File(dataDir, "www"), path);
        if (path.contains("..") || !f.isFile()) {
            if (path.endsWith(".png") || path.endsWith(".gif")) {
                boolean isPng = path.endsWith(".png");
                send(ex, 200, isPng ? "image/png" : "image/gif", isPng ? png : gif);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.endsWith(".html")) {
            sendText(ex, f, "text/html; charset=utf-8");
        } else {
            send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
        }
    }

    private void sendText(HttpExchange ex, File f, String type) throws IOException {
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        send(ex, 200, type, text.replace("{base}", base).getBytes(StandardCharsets.UTF_8));
    }

    /** An APK named in apk.properties (name=size in bytes), its bytes a fixed pattern. */
    private void sendApk(HttpExchange ex, String name) throws IOException {
        Properties apks = new Properties();
        try (InputStream in = new FileInputStream(new File(dataDir, "apk.properties"))) {
            apks.load(in);
        }
        String size = apks.getProperty(name);
        if (size == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long total = Long.parseLong(size.trim());
        long from = 0;
        long to = total - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring("bytes=".length()).split("-", 2);
            from = Long.parseLong(parts[0].trim());
            if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                to = Math.min(to, Long.parseLong(parts[1].trim()));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(code, to - from + 1);
        OutputStream out = ex.getResponseBody();
        byte[] buf = new byte[8192];
        for (long pos = from; pos <= to; ) {
            int n = (int) Math.min(buf.length, to - pos + 1);
            for (int i = 0; i < n; i++) {
                // Each byte is its offset modulo 251 rather than the bytes of a real package, so a
                // download resumed with a Range header still lines up byte for byte: offset 300
                // always holds 49, whichever request it arrives in.
                buf[i] = (byte) ((pos + i) % 251);
            }
            out.write(buf, 0, n);
            pos += n;
        }
    }

    /** A small image of one colour, written by ImageIO as png or gif. */
    private static byte[] image(String format) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, 0x3A7BD5);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buf = new byte[4096];
        while (in.read(buf) != -1) {
            // the form fields are not read: answers come from the data only
        }
    }
}
