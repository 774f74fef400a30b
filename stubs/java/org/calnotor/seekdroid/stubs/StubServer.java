/*
 * Replacement for the SeekDroid server, which cannot be had here: a small HTTP server that keeps
 * accounts and devices in memory. Each request is a POST of form fields with "action" naming it;
 * the first line of the answer is the status (0 success, 1 refused, 2 anything else), and
 * adddevice answers the new device id on its second line.
 */
package org.calnotor.seekdroid.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class StubServer {

    /** Secret codes by username. */
    private final Map<String, String> accounts = new HashMap<>();

    /** Registration ids by device id ("" until one is sent). */
    private final Map<String, String> regIds = new HashMap<>();

    private final HttpServer server;

    private int nextDeviceId = 1;

    /**
     * Starts the server on the host and port of the given URL.
     */
    public StubServer(String url) throws IOException {
        URI uri = URI.create(url);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The registration id that the device sent last, or null for an unknown device. */
    public String regId(String deviceId) {
        return regIds.get(deviceId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer = answer(fields(body)).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private synchronized String answer(Map<String, String> fields) {
        String action = fields.getOrDefault("action", "");
        String username = fields.getOrDefault("username", "");
        switch (action) {
            case "adduser":
                return accounts.putIfAbsent(username, fields.getOrDefault("code", "")) == null ? "0" : "1";
            case "authuser":
                return fields.getOrDefault("code", "").equals(accounts.get(username)) ? "0" : "1";
            case "adddevice":
                if (!accounts.containsKey(username)) {
                    return "1";
                }
                String deviceId = String.valueOf(nextDeviceId++);
                regIds.put(deviceId, "");
                return "0\n" + deviceId;
            case "updateregid":
                return regIds.replace(fields.getOrDefault("deviceid", ""), fields.getOrDefault("regid", "")) != null ? "0" : "1";
            default:
                return "2";
        }
    }

    private static Map<String, String> fields(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String field : body.split("&")) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(field.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(field.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
