/*
 * Serves generated byte bodies over HTTP so tests can download from a real local socket without
 * network access. The server listens on a free port, and url() builds addresses against that port.
 * The handler picks a response by path prefix and derives each body from the last path segment.
 * The slow path blocks on the shared release latch mid-response, so a test can watch a partial
 * download until it counts the latch down or close() runs.
 */
package com.quarevio.ali;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: an HTTP server on 127.0.0.1. /audio/NAME answers NAME's bytes as audio/mpeg,
 * /page answers text/html, /slow/NAME sends half of an audio file and the rest once released,
 * anything else 404.
 */
final class TestServer implements AutoCloseable {
    /**
     * Counted down once, by a test or by close(); slow handlers wait on it for at most 10 seconds
     * and then finish the body anyway.
     */
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the OS choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A cached pool gives each request its own thread, so a slow handler blocked on the latch
        // does not stall other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Repeats the name 2000 times, so "ab" gives 4000 bytes and different names give different
     * bodies.
     */
    static byte[] body(String name) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            text.append(name);
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.startsWith("/audio/") || path.startsWith("/slow/")) {
                byte[] body = body(name);
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full length is declared up front, so a client reading the slow path knows
                // its body is still incomplete after the first half.
                exchange.sendResponseHeaders(200, body.length);
                if (path.startsWith("/slow/")) {
                    // For 4000 bytes, bytes 0 to 1999 go out and are flushed, so the client
                    // receives them before the wait.
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            } else if (path.equals("/page")) {
                byte[] body = "<html></html>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // Releasing before stopping lets any blocked slow handler finish its write rather than
        // hang.
        release.countDown();
        server.stop(0);
    }
}
