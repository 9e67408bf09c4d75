package feed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the P2000 alert feed, which can't be had here: a small HTTP server on 127.0.0.1
 * that serves, at a path, the alerts JSON file it is given, read afresh on each request.
 * Start: java stubs/feed/FeedServer.java alerts.json [port, default 8099] [path, default /alerts]
 */
public class FeedServer {

    public static HttpServer start(Path alertsFile, int port, String path) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, exchange -> {
            byte[] body = Files.readAllBytes(alertsFile);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        String path = args.length > 2 ? args[2] : "/alerts";
        HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8099, path);
        System.out.println("P2000 feed stand-in: http://127.0.0.1:" + server.getAddress().getPort() + path);
    }
}
