/*
 * Holds helpers shared by the tests. json turns every single quote into a double quote before
 * parsing, so test JSON cannot carry an apostrophe inside a value. Sink starts its server on
 * construction and records each request's method, URI, headers and body, then answers 200 with no
 * body. take hands those records out in arrival order.
 */
package com.dorrezo.clacks;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.simple.parser.JSONParser;

/**
 * Test helpers: JSON written with single quotes, files of lines, and an HTTP server on 127.0.0.1
 * that queues every request it gets.
 */
public class TestSupport {
    @SuppressWarnings("unchecked")
    public static <T> T json(String text) {
        try {
            // The unchecked cast lets callers assign the result to JSONObject or JSONArray. A
            // wrong target type fails at the caller's assignment.
            return (T) new JSONParser().parse(text.replace('\'', '"'));
        } catch (Exception e) {
            // The message is the text as passed in, before the quotes were swapped.
            throw new IllegalArgumentException(text, e);
        }
    }

    public static Path write(Path file, String... lines) throws Exception {
        Files.createDirectories(file.getParent());
        // The parent folders are created first, and every line, including the last, ends with a
        // newline.
        return Files.write(file, (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The lines of every file under a folder, file by file in name order.
     */
    public static List<String> lines(Path folder) throws Exception {
        List<String> lines = new ArrayList<>();
        try (Stream<Path> files = Files.walk(folder)) {
            // Files.walk includes nested folders and throws if the folder does not exist. Only
            // regular files are read, and sorting whole paths keeps name order across subfolders.
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                lines.addAll(Files.readAllLines(file));
            }
        }
        return lines;
    }

    public record Request(String method, String uri, Headers headers, String body) {}

    public static class Sink implements AutoCloseable {
        private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
        public final HttpServer server;

        public Sink() throws Exception {
            // Port 0 lets the system pick a free port, which port() reports. Backlog 0 takes the
            // system default.
            this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        }

        public Sink(HttpServer server) {
            this.server = server;
            server.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                        exchange.getRequestHeaders(), body));
                // A length of -1 sends the 200 with no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
        }

        public int port() {
            return server.getAddress().getPort();
        }

        public Request take() throws InterruptedException {
            // Returns null if no request arrives within 15 seconds.
            return requests.poll(15, TimeUnit.SECONDS);
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
