// Stand-in for the ad exchange: answers ad and prefetch requests from files in a folder, records impressions.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Properties;

/**
 * Stand-in for the ad exchange (an ad service is not rebuilt here): a small HTTP server on
 * 127.0.0.1 that answers the player's ad and prefetch requests from files in a folder and records
 * the impressions it is sent.
 *
 *   java stubs/adexchange/AdExchangeStandIn.java FOLDER [PORT]
 *
 * It prints "listening on http://127.0.0.1:PORT/vast/device", the address to put in the player's
 * ad exchange setting. The folder holds:
 *   request.xml        the VAST answer to every ad request (.../request/DEVICE)
 *   prefetch.json      the JSON array of media URLs answering prefetch requests (.../prefetch/DEVICE)
 *   headers.properties optional: sov and avgDuration, sent as x-adspace-sov and x-adspace-avg-duration
 *   media/NAME         files served at /media/NAME
 * "{base}" in request.xml and prefetch.json becomes http://127.0.0.1:PORT. Each request to
 * /impression (with its query) is appended as a line to impressions.log in the folder.
 */
public class AdExchangeStandIn {
    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder, base);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("listening on " + base + "/vast/device");
        System.out.flush();
    }

    private static void handle(HttpExchange exchange, Path folder, String base) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();

        if (path.startsWith("/impression")) {
            String line = Instant.now() + " " + path + (query == null ? "" : "?" + query) + "\n";
            synchronized (AdExchangeStandIn.class) {
                Files.write(folder.resolve("impressions.log"), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            send(exchange, 200, "text/plain", new byte[0]);
        } else if (path.startsWith("/media/")) {
            Path file = folder.resolve("media").resolve(Paths.get(path).getFileName().toString());
            if (Files.isRegularFile(file)) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } else if (path.contains("/request/")) {
            Path headers = folder.resolve("headers.properties");
            if (Files.isRegularFile(headers)) {
                Properties properties = new Properties();
                try (FileInputStream in = new FileInputStream(headers.toFile())) {
                    properties.load(in);
                }
                if (properties.containsKey("sov")) {
                    exchange.getResponseHeaders().add("x-adspace-sov", properties.getProperty("sov"));
                }
                if (properties.containsKey("avgDuration")) {
                    exchange.getResponseHeaders().add("x-adspace-avg-duration", properties.getProperty("avgDuration"));
                }
            }
            sendFile(exchange, folder.resolve("request.xml"), "application/xml", base);
        } else if (path.contains("/prefetch/")) {
            sendFile(exchange, folder.resolve("prefetch.json"), "application/json", base);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void sendFile(HttpExchange exchange, Path file, String type, String base) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String body = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{base}", base);
        send(exchange, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
