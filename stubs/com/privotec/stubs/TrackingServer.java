package com.privotec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the AppsFlyer tracking host (app.appsflyer.com), an ad-attribution service, on
 * this machine: HTTPS on port 443 of the loopback address, reached through the hosts file the
 * test JVM is given, like the validation server. It records each request's path and query and
 * its User-Agent, and answers 200.
 */
public class TrackingServer implements AutoCloseable {
    private final HttpsServer mServer;
    private final List<String[]> mRequests = new CopyOnWriteArrayList<>();

    public TrackingServer() throws Exception {
        mServer = ValidationServer.createHttpsServer();
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Each request so far, as {path and query, User-Agent}. */
    public List<String[]> requests() {
        return mRequests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        mRequests.add(new String[]{exchange.getRequestURI().toString(), exchange.getRequestHeaders().getFirst("User-Agent")});
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
