/*
 * Starts a JDK HttpServer on a free loopback port in the constructor and answers every path with
 * one handler. Tests fill bodies, read requests and close the server when done. Each request is
 * logged before the optional delay, so it counts even if the client stops waiting. Bodies are
 * matched by the raw request URI, path and query exactly as sent.
 */
package com.jalrarel.greatwhitelabel;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A local server for one test: answers each path and query with the body set for it, else 404. */
class FeedServer implements AutoCloseable {
    final Map<String, String> bodies = new ConcurrentHashMap<>();
    /** Each request as "path?query" followed by its posted body, if any. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** How long each answer waits, so that a screen can open before it arrives. */
    volatile long delayMillis;
    private final HttpServer http;

    FeedServer() throws IOException {
        // Port 0 lets the system pick a free port, which base() reads back. Backlog 0 takes the
        // system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String key = exchange.getRequestURI().toString();
            String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(posted.isEmpty() ? key : key + " " + posted);
            String body = bodies.get(key);
            try {
                // The sleep runs on the handler thread, so it holds back the answer and not the
                // logging above.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A 404 still carries a short body.
            byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
    }

    String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @Override
    public void close() {
        // A zero delay stops the server at once, without waiting for exchanges still in progress.
        http.stop(0);
    }
}
