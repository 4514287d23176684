/*
 * Serves canned replies from a loopback HttpServer and makes it the JVM's HTTP proxy, so the app's
 * plain HTTP requests reach it unchanged. Each request's URL is recorded, and the reply is looked
 * up by that full URL. close() removes the proxy settings and stops the server.
 */
package com.dorvezo.iza;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test-side web: serves the shipped example.com placeholder URLs from this machine. It listens on
 * the loopback address and the JVM uses it as its HTTP proxy, so the app's own URLs reach it.
 */
final class Web implements AutoCloseable {
    /** A canned reply for one URL. */
    record Reply(int status, String type, byte[] body) {
    }

    final Map<String, Reply> replies = new ConcurrentHashMap<>();
    /** Every URL asked for, in order. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    Web() throws IOException {
        // Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Proxied requests carry the absolute URL, so this is the full URL, such as
            // STREAM_PAGE, not just a path.
            String url = exchange.getRequestURI().toString();
            requests.add(url);
            Reply reply = replies.getOrDefault(url, new Reply(404, "text/plain", new byte[0]));
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            // A length of -1 tells the server there is no body; writing the empty array after it
            // sends nothing.
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body());
            }
        });
        server.start();
        // These properties hold for the whole JVM until close() clears them.
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    Web put(String url, int status, String type, byte[] body) {
        replies.put(url, new Reply(status, type, body));
        return this;
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Stops at once, without waiting for exchanges still running.
        server.stop(0);
    }
}
