/*
 * Lets tests act as the upload endpoint. Each request to any path has its body read as UTF-8 and
 * queued, and gets the fixed status with no response body. Port 0 lets the system pick a free
 * port, which url reads back after start, and close stops the server at once.
 */
package com.dorbefen.locationmanager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An HTTP receiver on the loopback address: keeps each body posted to it and answers with the given status.
 */
public class HttpReceiver implements AutoCloseable {
    /**
     * A blocking queue lets a test thread wait, with a timeout, for bodies that the server thread
     * adds.
     */
    public final BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
    public final String url;
    private final HttpServer server;

    public HttpReceiver(int status) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        url = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
