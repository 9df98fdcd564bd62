// Stand-in for the LandeTor game server: an HTTP server on 127.0.0.1 (free port) that answers the
// SDK's /sync and /ad requests from what it was sent and what it holds: its own clock, each user's
// properties, the game's special offers, experiments and ads, and a log of the events received.
// Its receipt check is a billing stand-in: a receipt is "not verified" unless markReceiptValid was
// called for it.
package com.landetor.gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {
    private final HttpServer http;
    private long clockShift = 0;
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> offers = new LinkedHashMap<>();
    private final Map<String, JSONObject> experiments = new LinkedHashMap<>();
    private final ArrayDeque<JSONObject> ads = new ArrayDeque<>();
    private final Set<String> validReceipts = new HashSet<>();
    private final List<String> events = new ArrayList<>();

    public GameServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String endpoint() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The server's clock in epoch milliseconds. */
    public synchronized long now() {
        return System.currentTimeMillis() + clockShift;
    }

    public synchronized void shiftClock(long millis) {
        clockShift += millis;
    }

    /** Holds an offer for the game: camp, factors, dates, payload, custom and products. */
    public synchronized void holdOffer(JSONObject offer) {
        offers.put(offer.optString("camp"), offer);
    }

    public synchronized void holdExperiment(String id, JSONObject params) throws Exception {
        experiments.put(id, new JSONObject().put("id", id).put("params", params));
    }

    public synchronized void endExperiment(String id) {
        experiments.remove(id);
    }

    /** Each held ad is served to one load request. */
    public synchronized void holdAd(String camp, String title, String text) throws Exception {
        ads.add(new JSONObject().put("camp", camp).put("title", title).put("text", text));
    }

    /** The billing answer: only a receipt marked here is verified. */
    public synchronized void markReceiptValid(String receipt) {
        validReceipts.add(receipt);
    }

    /** The events received, each as "user event-json". */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            JSONObject request = new JSONObject(body.toString(StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/sync")) {
                answer = sync(request).toString();
            } else if (path.equals("/ad")) {
                JSONObject ad = serveAd(request.getString("user"));
                code = ad == null ? 404 : 200;
                answer = ad == null ? "no fill" : ad.toString();
            } else {
                code = 404;
                answer = "unknown " + path;
            }
        } catch (Exception e) {
            code = 400;
            answer = e.toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject sync(JSONObject request) throws Exception {
        String user = request.getString("user");
        JSONObject properties = users.computeIfAbsent(user, k -> new JSONObject());
        JSONArray receipts = new JSONArray();
        JSONArray sent = request.getJSONArray("events");
        for (int i = 0; i < sent.length(); i++) {
            JSONObject event = sent.getJSONObject(i);
            events.add(user + " " + event);
            if (event.getString("event").equals("profile")) {
                JSONObject profile = event.getJSONObject("profile");
                for (Iterator<String> keys = profile.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    properties.put(key, profile.get(key));
                }
            } else if (event.getString("event").equals("receipt")) {
                String receipt = event.getString("receipt");
                receipts.put(new JSONObject().put("receipt", receipt)
                        .put("state", validReceipts.contains(receipt) ? "verified" : "not verified"));
            }
        }
        return new JSONObject()
                .put("serverTime", now())
                .put("properties", properties)
                .put("offers", new JSONArray(offers.values()))
                .put("experiments", new JSONArray(experiments.values()))
                .put("receipts", receipts);
    }

    private synchronized JSONObject serveAd(String user) {
        JSONObject ad = ads.poll();
        events.add(user + " ad request: " + (ad == null ? "no fill" : ad.optString("camp")));
        return ad;
    }
}
