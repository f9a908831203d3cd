package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's version, download and licence servers, which cannot be had: serves the
 * files of a folder by the request's path, whatever the host, so the app reaches it as an HTTP
 * proxy (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=N). The licence pool is always refused.
 * Run: java -cp target/classes standin.StandInServer FOLDER [PORT]
 */
public class StandInServer {

    public static final String POOL = "/downloads/pool_sn.txt";

    private final HttpServer mServer;

    public StandInServer(final File root, int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path);
            boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
            if (POOL.equals(path)) {
                send(exchange, 403, new byte[0]);
            } else if (inside && file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public StandInServer start() {
        mServer.start();
        return this;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080).start();
        System.out.println("serving " + args[0] + " on port " + server.getPort());
    }
}
