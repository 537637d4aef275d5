/*
 * Stand-in for the HTTP service that a channel dispatches to, which is outside this project.
 * It listens on 127.0.0.1 at the given port, prints one line per request (method, path with its
 * query, the headers received and the body) and answers 200.
 *
 * Run: java stubs/HttpReceiver.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

public class HttpReceiver {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " " + new TreeMap<>(exchange.getRequestHeaders()) + " " + body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Listening on 127.0.0.1:" + args[0]);
    }
}
