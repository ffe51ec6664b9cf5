/*
 * Part of the HTTP stand-ins (LicenseServer, PushServer, CallControlServer): a JSON server on
 * loopback; each request is answered by the subclass's handle().
 */
package com.bravoto.standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

abstract class JsonServer {
    /** An answer: HTTP status and JSON body. */
    static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private HttpServer server;
    /** "METHOD path" of each request, oldest first. */
    final java.util.List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();

    static Reply error(int status, String detail) {
        try {
            return new Reply(status, new JSONObject().put("detail", detail));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers one request; body is null when the request has none or it is not a JSON object. */
    abstract Reply handle(String method, String path, String query, String authorization, JSONObject body) throws JSONException;

    void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    void stop() {
        if (server != null) server.stop(0);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = null;
            try {
                body = text.isEmpty() ? null : new JSONObject(text);
            } catch (JSONException e) {
                // Not JSON: handled as no body.
            }
            calls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            reply = handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getQuery(), exchange.getRequestHeaders().getFirst("Authorization"), body);
        } catch (JSONException | RuntimeException e) {
            reply = error(500, e.toString());
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
