/*
 * Stand-in for the RenvoZo REST API, which can't be had here: for tests and examples only.
 * An HTTPS server on a loopback port that requires a trusted client certificate and answers
 * the GET requests of the RenvoZo library from a users file; it is not the real service.
 */
package com.renvozo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class RenvoZoApiStub {

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private final Properties users;
    private final HttpsServer server;
    private final Map<String, Push> pushes = new ConcurrentHashMap<>();

    /** A push sent to a user, answered once its delay has passed and one poll has waited. */
    private static final class Push {
        final String login;
        final long answerAt;
        boolean polled;

        Push(final String login, final long answerAt) {
            this.login = login;
            this.answerAt = answerAt;
        }
    }

    private RenvoZoApiStub(final int port, final Properties users) throws Exception {
        this.users = users;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()) {
            @Override
            public void configure(final HttpsParameters params) {
                params.setNeedClientAuth(true);
            }
        });
        server.createContext("/FS", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the stand-in on the given port (0 for a free one) with the given users. */
    public static RenvoZoApiStub start(final int port, final Properties users) throws Exception {
        return new RenvoZoApiStub(port, users);
    }

    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort() + "/FS";
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port, users file. */
    public static void main(final String[] args) throws Exception {
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(args[1])) {
            users.load(in);
        }
        System.out.println("RenvoZo API stand-in at " + start(Integer.parseInt(args[0]), users).baseUrl());
    }

    private static SSLContext sslContext() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load("server.p12"), STORE_PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(load("server-trust.p12"));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), new SecureRandom());
        return context;
    }

    private static KeyStore load(final String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = RenvoZoApiStub.class.getResourceAsStream("/keys/" + name)) {
            store.load(in, STORE_PASSWORD);
        }
        return store;
    }

    private void handle(final HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        String body;
        try {
            body = answer(query(exchange.getRequestURI().getRawQuery()));
        } catch (IllegalArgumentException e) {
            status = 400;
            body = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(final Map<String, String> query) {
        String action = param(query, "action");
        String serviceId = param(query, "serviceId");
        String login = param(query, "userId");
        param(query, "format");
        if (!"authenticateExtended".equals(action) && !"pushAuthenticate".equals(action)
                && !"checkPushResult".equals(action)) {
            throw new IllegalArgumentException("unknown action");
        }
        if (!serviceId.equals(users.getProperty("serviceId"))) {
            return err("NOK:SERVICE");
        }
        String token = users.getProperty("user." + login + ".token");
        if (token == null) {
            return err("NOK:UNKNOWN_USER");
        }
        if ("authenticateExtended".equals(action)) {
            return err(token.equals(param(query, "token")) ? "OK" : "NOK:BAD_TOKEN");
        }
        if ("pushAuthenticate".equals(action)) {
            String sessionId = UUID.randomUUID().toString();
            long delay = Long.parseLong(users.getProperty("user." + login + ".pushDelay", "0"));
            pushes.put(sessionId, new Push(login, System.currentTimeMillis() + delay));
            return "{\"err\":\"OK\",\"sessionId\":\"" + sessionId + "\"}";
        }
        Push push = pushes.get(param(query, "sessionId"));
        if (push == null || !push.login.equals(login)) {
            return err("NOK:UNKNOWN_SESSION");
        }
        synchronized (push) {
            if (!push.polled || System.currentTimeMillis() < push.answerAt) {
                push.polled = true;
                return err("NOK:WAITING");
            }
        }
        pushes.values().remove(push);
        return err("approve".equals(users.getProperty("user." + login + ".push")) ? "OK" : "NOK:REFUSED");
    }

    private static String err(final String code) {
        return "{\"err\":\"" + code + "\"}";
    }

    private static String param(final Map<String, String> query, final String name) {
        String value = query.get(name);
        if (value == null) {
            throw new IllegalArgumentException("missing parameter " + name);
        }
        return value;
    }

    private static Map<String, String> query(final String rawQuery) throws java.io.UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
