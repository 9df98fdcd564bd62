// Stand-in for the ad exchange (outside server): an HTTP server on 127.0.0.1 that reads the SDK's
// auction request and answers from it and from the demand it holds. The SDK reaches it through
// the system property fairbid.exchange.endpoint = url().
package com.fyber.exchange;

import com.fyber.inneractive.sdk.events.AdResponseHeader;
import com.fyber.inneractive.sdk.response.ReturnedAdType;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers, in this order: 400 for a request without unit_params or mediation_auction_data; the
 * set error status; then the best bid over the exchange_data "bid_floor" (a marketplace bid, or
 * a PMN bid for a network the request lists in pmn_bids) if it beats the waterfall's fill (its
 * instance_data "ecpm"); else TMN (returned ad type 14) when the waterfall has a fill; else 204
 * when no demand is held at all, or 200 {} when the held demand is under the floor.
 */
public final class ExchangeServer {
    private static final int RETURNED_AD_TYPE_TMN = 14;

    /**
     * The request bodies received, in order.
     */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());

    private final ServerSocket server;
    private final List<Bid> bids = Collections.synchronizedList(new ArrayList<Bid>());
    private volatile int errorStatus;
    private volatile long delayMs;

    private static final class Bid {
        final double price;
        final int type;
        final String markup;
        final String pmnId;
        final Map<String, String> headers = new LinkedHashMap<>();

        Bid(double price, int type, String markup, String pmnId) {
            this.price = price;
            this.type = type;
            this.markup = markup;
            this.pmnId = pmnId;
        }
    }

    private ExchangeServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        final Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    answer(new Exchange(socket));
                                } catch (IOException e) {
                                    // the client went away
                                } finally {
                                    try {
                                        socket.close();
                                    } catch (IOException e) {
                                        // closed already
                                    }
                                }
                            }
                        }, "exchange-worker");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "exchange-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * One HTTP/1.1 request read off the socket, answered once, connection closed after.
     */
    private static final class Exchange {
        final Socket socket;
        final byte[] body;

        Exchange(Socket socket) throws IOException {
            this.socket = socket;
            final InputStream in = socket.getInputStream();
            // Only Content-Length sets the body size. A request sent with chunked transfer coding,
            // which HTTP/1.1 allows, is read here as an empty body. Empty text fails JSON parsing
            // in answer, so such a request is refused with 400.
            int contentLength = 0;
            String line;
            readLine(in); // request line
            while (!(line = readLine(in)).isEmpty()) {
                final int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    contentLength = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            body = new byte[contentLength];
            int read = 0;
            while (read < contentLength) {
                final int n = in.read(body, read, contentLength - read);
                if (n < 0) {
                    throw new IOException("body cut short");
                }
                read += n;
            }
        }

        private static String readLine(InputStream in) throws IOException {
            final ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                if (c != '\r') {
                    line.write(c);
                }
            }
            return line.toString("ISO-8859-1");
        }

        void send(int status, Map<String, String> headers, byte[] content) throws IOException {
            final StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ')
                    .append(status == 200 ? "OK" : status == 204 ? "No Content" : "Status").append("\r\n");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
            }
            if (status != 204) {
                head.append("Content-Length: ").append(content.length).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            System.out.println("[exchange] answered " + status + " " + headers + " "
                    + new String(content, StandardCharsets.UTF_8));
            final OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (status != 204) {
                out.write(content);
            }
            out.flush();
        }
    }

    public static ExchangeServer start() throws IOException {
        return new ExchangeServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/auction";
    }

    public void stop() throws IOException {
        server.close();
    }

    /**
     * Exchange demand: a marketplace ad of a returned ad type (a ReturnedAdType value, or a number
     * the SDK may not know) with its markup (null for a broken bid without markup).
     */
    public ExchangeServer addMarketplaceBid(double price, int type, String markup, String demandSource,
                                           String advertiserDomain, String creativeId, String campaignId) {
        final Bid bid = new Bid(price, type, markup, null);
        bid.headers.put(AdResponseHeader.AD_NETWORK.key, demandSource);
        bid.headers.put(AdResponseHeader.AD_DOMAIN.key, advertiserDomain);
        bid.headers.put(AdResponseHeader.CREATIVE_ID.key, creativeId);
        bid.headers.put(AdResponseHeader.CAMPAIGN_ID.key, campaignId);
        bid.headers.put(AdResponseHeader.CONTENT_ID.key, creativeId);
        bids.add(bid);
        return this;
    }

    /**
     * A programmatic network's bid, made only when the request lists the network in pmn_bids.
     */
    public ExchangeServer addPmnBid(String pmnId, double price, String markup) {
        final Bid bid = new Bid(price, ReturnedAdType.RETURNED_ADTYPE_PMN.value, markup, pmnId);
        bid.headers.put(AdResponseHeader.AD_NETWORK.key, pmnId);
        bids.add(bid);
        return this;
    }

    /**
     * Answers every request with this status and a JSON error body (0 for normal answers).
     */
    public void failWith(int status) {
        errorStatus = status;
    }

    /**
     * Waits this long before answering.
     */
    public void delay(long ms) {
        delayMs = ms;
    }

    private void answer(Exchange exchange) throws IOException {
        final JSONObject request;
        try {
            request = new JSONObject(new String(exchange.body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            sendJson(exchange, 400, new LinkedHashMap<String, String>(), error("request is not JSON"));
            return;
        }
        requests.add(request);
        final JSONObject auctionData = request.optJSONObject("mediation_auction_data");
        if (request.optJSONObject("unit_params") == null || auctionData == null) {
            sendJson(exchange, 400, new LinkedHashMap<String, String>(), error("missing unit_params or mediation_auction_data"));
            return;
        }
        if (errorStatus != 0) {
            sendJson(exchange, errorStatus, new LinkedHashMap<String, String>(), error("exchange unavailable"));
            return;
        }
        if (delayMs > 0) {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        final JSONObject exchangeData = auctionData.optJSONObject("exchange_data");
        final double floor = exchangeData != null ? exchangeData.optDouble("bid_floor", 0.0) : 0.0;
        JSONObject waterfallFill = null;
        final JSONArray mediationBids = auctionData.optJSONArray("mediation_bids");
        for (int i = 0; mediationBids != null && i < mediationBids.length(); i++) {
            final JSONObject mediationBid = mediationBids.optJSONObject(i);
            if ("fill".equals(mediationBid.optString("request_outcome"))) {
                waterfallFill = mediationBid;
            }
        }
        final List<String> pmnNetworks = new ArrayList<>();
        final JSONArray pmnBids = auctionData.optJSONArray("pmn_bids");
        for (int i = 0; pmnBids != null && i < pmnBids.length(); i++) {
            pmnNetworks.add(pmnBids.optJSONObject(i).optString("pmn_id"));
        }
        final double waterfallPrice = waterfallFill != null
                ? waterfallFill.optJSONObject("instance_data").optDouble("ecpm", 0.0) : 0.0;

        Bid best = null;
        synchronized (bids) {
            for (Bid bid : bids) {
                if (bid.price >= floor && (bid.pmnId == null || pmnNetworks.contains(bid.pmnId))
                        && (best == null || bid.price > best.price)) {
                    best = bid;
                }
            }
        }

        final String sessionId = UUID.randomUUID().toString();
        final String base = url().replace("/auction", "");
        final Map<String, String> headers = new LinkedHashMap<>();
        headers.put(AdResponseHeader.SESSION_ID.key, sessionId);
        final JSONObject body = new JSONObject();
        try {
            if (best != null && (waterfallFill == null || best.price > waterfallPrice)) {
                headers.put(AdResponseHeader.RETURNED_AD_TYPE.key, String.valueOf(best.type));
                headers.putAll(best.headers);
                body.put("auction", new JSONObject().put("pricing_value", best.price).put("currency", "USD"));
                final JSONObject ad = new JSONObject();
                if (best.markup != null) {
                    ad.put("markup", best.markup);
                }
                body.put("ad", ad);
                if (best.pmnId != null) {
                    body.put("pmn", new JSONObject().put("pmn_id", best.pmnId));
                }
                body.put("notification_url", base + "/win?session=" + sessionId + "&price=" + best.price);
            } else if (waterfallFill != null) {
                headers.put(AdResponseHeader.RETURNED_AD_TYPE.key, String.valueOf(RETURNED_AD_TYPE_TMN));
                body.put("auction", new JSONObject().put("pricing_value", waterfallPrice));
                body.put("impression_url", base + "/impression?session=" + sessionId);
                body.put("click_url", base + "/click?session=" + sessionId);
            } else if (bids.isEmpty()) {
                exchange.send(204, headers, new byte[0]);
                return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        sendJson(exchange, 200, headers, body);
    }

    private static JSONObject error(String message) {
        final JSONObject error = new JSONObject();
        try {
            error.put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return error;
    }

    private static void sendJson(Exchange exchange, int status, Map<String, String> headers, JSONObject body)
            throws IOException {
        headers.put("Content-Type", "application/json; charset=utf-8");
        exchange.send(status, headers, body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
