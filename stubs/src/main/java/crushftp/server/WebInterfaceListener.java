/*
 * Stand-in for the host server's web listener: serves the host's WebInterface/ folder
 * (System.getProperty("crushftp.prefs") + "WebInterface/") so that
 * GET /.well-known/acme-challenge/<token> answers the file <token> there.
 */
package crushftp.server;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class WebInterfaceListener {

    public static final String CHALLENGE_PATH = "/.well-known/acme-challenge/";

    public static HttpServer start(int port) throws Exception {
        final File folder = new File(System.getProperty("crushftp.prefs") + "WebInterface/");
        // Bound to loopback only, whereas an ACME http-01 check fetches the token over the network
        // from the domain's port 80.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(CHALLENGE_PATH, exchange -> {
            String token = exchange.getRequestURI().getPath().substring(CHALLENGE_PATH.length());
            File f = new File(folder, token);
            byte[] body = "Not found".getBytes();
            int code = 404;
            if (!token.contains("/") && !token.startsWith(".") && f.isFile()) {
                body = Files.readAllBytes(f.toPath());
                code = 200;
            }
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
