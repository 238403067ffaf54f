package com.wiyun.offer.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the offer-wall server (an ad service, not rebuilt): a small HTTP server on this
 * machine, at the address the app's wy_offer_base_url names. It answers the requests of the offer
 * SDK (com.wiyun.offer.GameScreen) and the page OfferList loads: settings and offers from the
 * data files beside this one, the coin balance (nothing completes an offer here, so it stays 0),
 * actions (accepted), and a plain page that lists the offers. The start command starts it.
 */
public final class OfferServer {

    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
        + "<ul id=\"offers\"></ul><script>"
        + "function wioffer_response(name, code, data) { if (name == 'offers') { var list = '';"
        + " for (var i = 0; i < data.length; i++) { list += '<li>' + data[i].name + '</li>'; }"
        + " document.getElementById('offers').innerHTML = list; } }"
        + "wioffer.offers();</script></body></html>";

    private OfferServer() {
    }

    /** Starts the server at the host and port of the base URL; stop it with stop(0). */
    public static HttpServer start(String baseUrl) throws IOException {
        URI base = URI.create(baseUrl);
        HttpServer server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext("/offer/", OfferServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/offer/".length());
        String type = "application/json";
        String body;
        if (path.equals("settings") || path.equals("offers")) {
            body = read(path + ".json");
        } else if (path.equals("coins")) {
            body = "{\"coins\":0}"; // no offer is ever completed here
        } else if (path.equals("action")) {
            body = "{\"accepted\":true}";
        } else if (path.equals("page")) {
            type = "text/html";
            body = PAGE;
        } else {
            body = null;
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(String name) throws IOException {
        try (InputStream in = OfferServer.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
