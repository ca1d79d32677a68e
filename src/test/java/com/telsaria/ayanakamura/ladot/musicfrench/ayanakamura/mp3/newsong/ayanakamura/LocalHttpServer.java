/*
 * Runs a JDK HttpServer on the loopback address that answers every path from class-path resources
 * under http/, so the tests can fetch a feed and tracks without leaving the machine. The
 * constructor starts it and close() stops it, so callers open it in try-with-resources around the
 * code that fetches.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Serves the test files under the class path's http/ folder on 127.0.0.1, as the stand-in stream
 * server does: /feed.xml, and /files/NAME for the remote track and the feed's episodes.
 */
final class LocalHttpServer implements AutoCloseable {
    /** The port that the resource arrays' remote tracks name. */
    static final int ARRAYS_PORT = 8089;
    final HttpServer server;

    LocalHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Maps the request path to a resource name by dropping the /files segment:
            // /files/episode2.mp3 becomes http/episode2.mp3, and /feed.xml becomes http/feed.xml.
            String resource = "http" + path.replace("/files/", "/");
            try (InputStream in = LocalHttpServer.class.getClassLoader().getResourceAsStream(resource)) {
                if (in == null) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = in.readAllBytes();
                    // Only paths ending in .xml are labelled as an RSS feed; every other path is
                    // labelled as MP3 audio, whatever its extension.
                    exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "application/rss+xml" : "audio/mpeg");
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        // Builds the URL from the port the server actually bound, so it still holds when the
        // constructor was given port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
