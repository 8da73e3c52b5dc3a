package com.privotec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the receipt validation server, a billing service, on this machine: an HTTPS
 * server on port 443 of the loopback address, with the key store that the system property
 * "stand-ins.keyStore" names. The hosts that the SDK names reach it through the hosts file the
 * test JVM is given. It reads the posted Google receipt and answers "verified", "error" and
 * "nonce_alt", the SHA-256 of "tt-" and the request's nonce. No purchase is paid unless a test
 * calls verify() with its purchase token.
 */
public class ValidationServer implements AutoCloseable {
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final HttpsServer mServer;
    private final Set<String> mPaidTokens = ConcurrentHashMap.newKeySet();
    private final List<String> mHosts = new CopyOnWriteArrayList<>();
    private volatile int mFailureStatus;
    private volatile boolean mReplaying;

    public ValidationServer() throws Exception {
        mServer = createHttpsServer();
        mServer.createContext("/check", this::handle);
        mServer.start();
    }

    /**
     * An HTTPS server on port 443 of the loopback address, with the stand-ins' certificate; the
     * tracking stand-in uses it too.
     */
    static HttpsServer createHttpsServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stand-ins.keyStore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    /** The purchase with this token has been paid. */
    public void verify(String purchaseToken) {
        mPaidTokens.add(purchaseToken);
    }

    /** Answers every request with this HTTP status, as a failing server does. */
    public void failWith(int status) {
        mFailureStatus = status;
    }

    /** Answers as a replayed response would: with the nonce_alt of another request. */
    public void replayResponses() {
        mReplaying = true;
    }

    /** The Host header of each request so far. */
    public List<String> hosts() {
        return mHosts;
    }

    private void handle(HttpExchange exchange) throws IOException {
        mHosts.add(exchange.getRequestHeaders().getFirst("Host"));
        int status = mFailureStatus == 0 ? 200 : mFailureStatus;
        String answer;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject receipt = new JSONObject(new String(Base64.getDecoder().decode(request.getString("receipt")), StandardCharsets.UTF_8));
            JSONObject purchase = new JSONObject(receipt.getString("json"));
            boolean paid = mPaidTokens.contains(purchase.getString("purchaseToken"))
                    && purchase.getString("productId").equals(request.getString("iapBundleId"));
            answer = new JSONObject()
                    .put("verified", paid)
                    .put("error", paid ? "" : "purchase not found")
                    .put("nonce_alt", sha256("tt-" + (mReplaying ? "an earlier request" : request.getString("nonce"))))
                    .toString();
        } catch (Exception e) {
            status = 400;
            answer = "{\"error\": \"bad request\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
