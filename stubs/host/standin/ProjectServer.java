// Stand-in for the web server a project is published on, and for the HTTP endpoints actions reach:
// a static file server on this machine over a folder (stubs/project by default). With a password
// it asks for Basic credentials, as a protected project folder does. It logs each request with the
// user of its credentials. A POST to /log takes an uploaded log file and answers with its name.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectServer {
    public static final int PORT = 47800;
    /** "METHOD path?query user=... body", one entry per request. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    public volatile String password;
    private final File folder;
    private final HttpServer server;

    public ProjectServer(File folder, int port, String password) throws IOException {
        this.folder = folder;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String user = "";
        if (auth != null && auth.startsWith("Basic ")) {
            user = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String entry = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " user=" + user + (body.isEmpty() ? "" : " " + body);
        log.add(entry);
        System.out.println("project server: " + entry);

        String path = exchange.getRequestURI().getPath();
        if (password != null && !password.isEmpty() && !user.endsWith(":" + password)) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"project\"");
            reply(exchange, 401, "unauthorised".getBytes());
        } else if (path.equals("/log")) {
            String name = "";
            for (String field : body.split("&")) {
                if (field.startsWith("filename=")) {
                    name = URLDecoder.decode(field.substring(9), StandardCharsets.UTF_8);
                }
            }
            reply(exchange, 200, name.getBytes(StandardCharsets.UTF_8));
        } else {
            File file = new File(folder, URLDecoder.decode(path, StandardCharsets.UTF_8));
            if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, "not found".getBytes());
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
