// Stand-in for the licence server: refuses every licence request; it never grants a licence.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licence server: a small HTTP server on 127.0.0.1 that refuses every licence
 * request (HTTP 403, "refused"). It grants nothing, whatever it is asked.
 *
 *   java stubs/licence/LicenceServerStandIn.java [PORT]
 *
 * It prints "listening on http://127.0.0.1:PORT/licence", the address to put in the player's
 * licence server setting (licenceServerAddress), and then one line per request it refuses.
 */
public class LicenceServerStandIn {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            System.out.println("refused " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            System.out.flush();
            byte[] body = "refused\n".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/licence");
        System.out.flush();
    }
}
