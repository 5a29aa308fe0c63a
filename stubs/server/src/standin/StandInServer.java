// Stand-in for the servers the app and the engine talk to: an HTTP server on a free port of this machine.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves the files under {@link #FILES} by their path: GET /a/b.json answers stubs/server/files/a/b.json
 * (a folder answers its index.html), a missing file answers 404, and it answers the engine's licence
 * server (/xsrm/validate). {@link #withAppApi()} adds the app's API ({@link AppApi}, under /hbjpt/dp/
 * and /hbjpt/tch/). More endpoints are added with {@code http().createContext(path, handler)} before
 * or after start().
 */
public class StandInServer {
    /** The data the server ships with; tests and the start command run from the project folder. */
    public static final File FILES = new File("stubs/server/files").getAbsoluteFile();

    private final HttpServer http;
    private final File root;
    /** The paths of the files served, in order. */
    public final List<String> served = Collections.synchronizedList(new ArrayList<>());
    private AppApi api;

    public StandInServer(File root) throws IOException {
        this.root = root;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serveFile);
        http.createContext("/xsrm/validate", StandInServer::refuseLicence);
    }

    public StandInServer() throws IOException {
        this(FILES);
    }

    public StandInServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public HttpServer http() {
        return http;
    }

    /** Adds the app's API over the data file {@link AppApi#DATA}. */
    public StandInServer withAppApi() throws IOException {
        api = new AppApi(AppApi.DATA);
        api.register(http);
        return this;
    }

    /** The app's API, whose data the calls change (coins given, crash reports, sessions). */
    public AppApi api() {
        return api;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base address that settings such as the engine's Config.baseUrl are pointed at. */
    public String baseUrl() {
        return "http://localhost:" + port();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path);
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", ("not found: " + path).getBytes("UTF-8"));
            return;
        }
        served.add(path);
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    /** The engine's licence server: it knows no app, so it refuses each one that asks. */
    private static void refuseLicence(HttpExchange exchange) throws IOException {
        String app;
        try {
            app = com.google.gson.JsonParser.parseString(new String(AppApi.read(exchange.getRequestBody()),
                    StandardCharsets.UTF_8)).getAsJsonObject().get("app").getAsString();
        } catch (RuntimeException e) {
            app = "?";
        }
        String answer = "{\"code\":1,\"message\":\"应用未授权：" + app.replace("\"", "") + "\",\"resultData\":0}";
        send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".json") || n.endsWith(".cfg")) return "application/json; charset=utf-8";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg")) return "image/jpeg";
        if (n.endsWith(".svg")) return "image/svg+xml";
        if (n.endsWith(".mp3") || n.endsWith(".syn")) return "audio/mpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".txt") || n.endsWith(".ver")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    /** Starts the server and keeps it running; prints the base address. */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer().withAppApi().start();
        System.out.println("stand-in server at " + server.baseUrl() + ", files from " + server.root
                + ", app data from " + AppApi.DATA);
    }
}
