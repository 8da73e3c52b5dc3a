package com.privotec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK's remote configuration server, on this machine. It answers a POST to
 * /remote-config/v4/STORE/BUNDLE_ID with the file STORE/BUNDLE_ID.json of the folder it is given,
 * and a GET with the file at that path of the folder: 404 where there is none, 500 where it can't
 * be read. It keeps the path and query of each request, and after a space its body where there
 * is one.
 */
public class ConfigServer implements AutoCloseable {
    private static final String CONFIG_PATH = "/remote-config/v4/";

    private final File mRoot;
    private final HttpServer mServer;
    private final List<String> mRequests = new CopyOnWriteArrayList<>();

    public ConfigServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * The server's address, as the SDK's "serverDomain" setting takes it.
     */
    public String getDomain() {
        return mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
    }

    /**
     * The path and query of each request so far, each followed by its body where there is one.
     */
    public List<String> requests() {
        return mRequests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        mRequests.add(exchange.getRequestURI() + (request.isEmpty() ? "" : " " + request));
        String path = exchange.getRequestURI().getPath();
        File file;
        if (exchange.getRequestMethod().equals("POST") && path.startsWith(CONFIG_PATH)) {
            file = new File(mRoot, path.substring(CONFIG_PATH.length()) + ".json");
        } else if (exchange.getRequestMethod().equals("GET")) {
            file = new File(mRoot, path);
        } else {
            send(exchange, 405, new byte[0]);
            return;
        }
        if (!file.exists()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] body;
        try {
            body = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            send(exchange, 500, new byte[0]);
            return;
        }
        send(exchange, 200, body);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
