// A stand-in for Last.fm's API, for running and testing on this machine: answers artist.search
// from the artists it is given and serves a plain placeholder PNG (one colour per artist) per image.
package br.com.elsatra.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Runs an HTTP server on the loopback address with an artist search under /2.0/ and solid-colour
 * PNGs under /images/. The search returns exact case-insensitive name matches before substring
 * matches, and each artist gets five image URLs. The image server decodes the number in each URL
 * back to an artist and a size. Call start before handing out getUrl.
 */
public final class LastFmServer {
    private static final String HOST = "127.0.0.1";
    private static final String[] SIZES = {"small", "medium", "large", "extralarge", "mega"};
    private final HttpServer server;
    private final List<String> artists;

    public LastFmServer(int port, List<String> artists) throws IOException {
        this.artists = new ArrayList<>(artists);
        this.server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        server.createContext("/2.0/", this::search);
        server.createContext("/images/", this::image);
    }

    public LastFmServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The API base address, the value for the system property lastfm.url. */
    public String getUrl() {
        return "http://" + HOST + ":" + getPort() + "/2.0/";
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        // The method, limit and format parameters are never read, so every request under /2.0/
        // gets all matches as JSON, unlike Last.fm, which dispatches on method, pages results and
        // answers in XML unless format=json.
        String wanted = query.getOrDefault("artist", "").trim();
        // Any non-empty api_key is accepted here, whereas Last.fm rejects keys it has not issued.
        if (query.getOrDefault("api_key", "").isEmpty()) {
            send(exchange, 403, "application/json", json(object("error", 10, "message", "Invalid API key")));
        } else if (wanted.isEmpty()) {
            send(exchange, 400, "application/json", json(object("error", 6, "message", "Invalid parameters - Your request is missing a required parameter")));
        } else {
            List<Object> matches = new ArrayList<>();
            for (int exact = 1; exact >= 0; exact--) { // exact names first, like Last.fm's ranking
                for (int i = 0; i < artists.size(); i++) {
                    String name = artists.get(i);
                    boolean same = name.equalsIgnoreCase(wanted);
                    if (same == (exact == 1) && (same || name.toLowerCase().contains(wanted.toLowerCase()))) {
                        matches.add(artist(i));
                    }
                }
            }
            send(exchange, 200, "application/json", json(object("results", object("artistmatches", object("artist", matches)))));
        }
    }

    private Map<Object, Object> artist(int index) {
        List<Object> images = new ArrayList<>();
        for (int size = 0; size < SIZES.length; size++) {
            String url = "http://" + HOST + ":" + getPort() + "/images/" + (index * SIZES.length + size) + ".png";
            images.add(object("#text", url, "size", SIZES[size]));
        }
        return object("name", artists.get(index), "image", images);
    }

    /** /images/<n>.png: artist n / 5 in size n % 5, one solid colour per artist name. */
    private void image(HttpExchange exchange) throws IOException {
        String file = exchange.getRequestURI().getPath().substring("/images/".length());
        int n = file.matches("\\d{1,6}\\.png") ? Integer.parseInt(file.substring(0, file.length() - 4)) : -1;
        if (n < 0 || n >= artists.size() * SIZES.length) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int pixels = 32 << (n % SIZES.length);
        BufferedImage picture = new BufferedImage(pixels, pixels, BufferedImage.TYPE_INT_RGB);
        Graphics2D paint = picture.createGraphics();
        paint.setColor(new Color(artists.get(n / SIZES.length).hashCode() & 0xFFFFFF));
        paint.fillRect(0, 0, pixels, pixels);
        paint.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /** A JSON object, keys in the given order. */
    private static Map<Object, Object> object(Object... keysAndValues) {
        Map<Object, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static byte[] json(Object answer) {
        return new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: port (0 = any), then the artist names. Serves until killed. */
    public static void main(String[] args) throws IOException {
        LastFmServer server = new LastFmServer(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length)).start();
        System.out.println(server.getUrl());
    }
}
