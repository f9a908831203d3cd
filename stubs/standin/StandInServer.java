package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's version, download and licence servers, which cannot be had: serves the
 * files of a folder by the request's path, whatever the host, so the app reaches it as an HTTP
 * proxy (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=N). HTTPS requests reach the same files as
 * its HTTPS proxy (-Dhttps.proxyHost=localhost -Dhttps.proxyPort=M): a CONNECT opens a tunnel to a
 * TLS server with the key of the given PKCS12 key store. The licence pool is always refused.
 * Run: java -cp target/classes standin.StandInServer FOLDER PORT TLS_PORT KEYSTORE PASSWORD
 */
public class StandInServer {

    public static final String POOL = "/downloads/pool_sn.txt";

    private final HttpServer mServer;
    private final HttpsServer mTlsServer;
    private final ServerSocket mTunnel;

    public StandInServer(final File root, int port, int tlsPort, File keyStore, char[] password)
            throws IOException, GeneralSecurityException {
        HttpHandler files = (HttpExchange exchange) -> {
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
        };
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", files);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        mTlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mTlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mTlsServer.createContext("/", files);
        mTunnel = new ServerSocket(tlsPort, 50, InetAddress.getByName("127.0.0.1"));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Takes each CONNECT request, answers it and relays the tunnel's bytes to the TLS server. */
    private void tunnel() {
        while (!mTunnel.isClosed()) {
            try {
                Socket client = mTunnel.accept();
                InputStream in = client.getInputStream();
                for (int last = 0; last != 0x0d0a0d0a; ) { // up to the blank line after the headers
                    int b = in.read();
                    if (b < 0) {
                        throw new EOFException();
                    }
                    last = (last << 8) | b;
                }
                Socket server = new Socket("127.0.0.1", mTlsServer.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                relay(in, server);
                relay(server.getInputStream(), client);
            } catch (IOException e) {
                // a broken request ends its own tunnel only
            }
        }
    }

    private static void relay(InputStream in, Socket to) {
        Thread t = new Thread(() -> {
            try {
                in.transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException e) {
                // the other side has gone
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public StandInServer start() {
        mServer.start();
        mTlsServer.start();
        Thread t = new Thread(this::tunnel);
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public int getTlsPort() {
        return mTunnel.getLocalPort();
    }

    public void stop() {
        mServer.stop(0);
        mTlsServer.stop(0);
        try {
            mTunnel.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                new File(args[3]), args[4].toCharArray()).start();
        System.out.println("serving " + args[0] + " on port " + server.getPort() + ", over TLS on port " + server.getTlsPort());
    }
}
