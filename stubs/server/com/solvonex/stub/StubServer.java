/*
 * Stand-in for the app's servers, which can't be had: the merchant API (JSON), the chat API
 * (protobuf) and the MQTT broker, for the tests and for running the app here. Not part of the
 * app. It works on its own in-memory state, seeded from stubs/data.json; what the app saves is
 * what later reads return. Every host name of the app is pointed at it by stubs/hosts
 * (-Djdk.net.hosts.file); a path means the same on every host.
 *
 * Settings (system properties): stub.ip (address to bind, default 127.0.0.1), stub.data (seed
 * file, default stubs/data.json), stub.keystore (JKS with key "stub", password "changeit", for
 * https on 443; without it only http runs). Listens on stub.ip: http 80, https 443, MQTT 1883.
 *
 * Public API:
 *   start()          starts everything once per JVM and loads the seed (a second call does nothing)
 *   reset()          reloads the seed into the state, so a test starts from it
 *   smsCode(mobile)  the last code /city/sms/send sent to that mobile (also printed to stdout)
 *   delivered(mid)   whether the receiver acknowledged chat message mid through /afanty/received
 *   failNext(path)   the next request for path gets http 503, as a server that is down answers
 *   overHttps(path)  whether the last request for path came over https
 *   main(args)       starts it alone and keeps running
 */
package com.solvonex.stub;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    private static final Store STORE = new Store();
    private static boolean started;
    private static String dataPath;
    private static MerchantApi merchant;
    private static ChatApi chat;
    private static final Set<String> FAIL = new HashSet<String>();
    private static final Map<String, Boolean> SECURE = new HashMap<String, Boolean>();

    private StubServer() {
    }

    /** Starts the http, https and MQTT listeners once per JVM and loads the seed. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        String ip = System.getProperty("stub.ip", "127.0.0.1");
        dataPath = System.getProperty("stub.data", "stubs/data.json");
        STORE.load(dataPath);
        merchant = new MerchantApi(STORE);
        chat = new ChatApi(STORE, ip);
        try {
            chat.startBroker();
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-http");
                t.setDaemon(true);
                return t;
            });
            HttpHandler handler = StubServer::serve;
            HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 50);
            http.createContext("/", handler);
            http.setExecutor(pool);
            http.start();
            String keystore = System.getProperty("stub.keystore");
            if (keystore != null && new File(keystore).isFile()) {
                HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
                https.createContext("/", handler);
                https.setExecutor(pool);
                https.start();
                System.out.println("stand-in: http://" + ip + ":80, https://" + ip + ":443, mqtt://" + ip + ":1883");
            } else {
                System.out.println("stand-in: http://" + ip + ":80, mqtt://" + ip + ":1883 (no stub.keystore: https off)");
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in: cannot start", e);
        }
        started = true;
    }

    /** Reloads the seed data into the state (starting the stand-in first if it isn't up). */
    public static synchronized void reset() {
        start();
        STORE.load(dataPath);
        synchronized (STORE) {
            FAIL.clear();
        }
    }

    /** The last code /city/sms/send sent to that mobile, or null. */
    public static String smsCode(String mobile) {
        synchronized (STORE) {
            return STORE.smsCodes == null ? null : STORE.smsCodes.get(mobile);
        }
    }

    /** Whether chat message mid was acknowledged by its receiver (/afanty/received). */
    public static boolean delivered(String mid) {
        synchronized (STORE) {
            return chat != null && chat.delivered(mid);
        }
    }

    /** The next request for path is answered with http 503. */
    public static void failNext(String path) {
        synchronized (STORE) {
            FAIL.add(path);
        }
    }

    /** Whether the last request for path came over https (false when none came). */
    public static boolean overHttps(String path) {
        synchronized (STORE) {
            return Boolean.TRUE.equals(SECURE.get(path));
        }
    }

    /** Starts the stand-in alone and keeps running. */
    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            synchronized (STORE) {
                SECURE.put(r.path, ex instanceof HttpsExchange);
                if (FAIL.remove(r.path)) {
                    r.send(503, "text/plain; charset=utf-8", new byte[0]);
                    return;
                }
                if (r.path.startsWith("/images/")) {
                    byte[] img = STORE.images.get(r.path.substring("/images/".length()));
                    if (img == null) {
                        r.send(404, "text/plain; charset=utf-8", new byte[0]);
                    } else {
                        r.send(200, imageType(r.path), img);
                    }
                    return;
                }
                if (r.path.startsWith("/shop/")) {
                    shopPage(r);
                    return;
                }
                JSONObject json = merchant.handle(r);
                if (json != null) {
                    r.send(200, "application/json; charset=utf-8", json.toJSONString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if (r.path.startsWith("/afanty/")) {
                    byte[] pb = chat.handle(r);
                    if (pb == null) {
                        r.send(403, "text/plain; charset=utf-8", "未登录".getBytes(StandardCharsets.UTF_8));
                    } else {
                        r.send(200, "application/x-protobuf", pb);
                    }
                    return;
                }
                r.send(404, "text/plain; charset=utf-8", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException alreadySent) {
                // the answer had started; closing ends it
            }
        } finally {
            ex.close();
        }
    }

    /** The page a shop's shop_url names. */
    private static void shopPage(Req r) throws IOException {
        JSONObject shop = STORE.shop(r.path.substring("/shop/".length()));
        if (shop == null) {
            r.send(404, "text/plain; charset=utf-8", new byte[0]);
            return;
        }
        String html = "<html><head><meta charset=\"utf-8\"><title>" + shop.getString("name") + "</title></head><body>"
                + "<h1>" + shop.getString("name") + "</h1><p>" + shop.getString("address") + "</p>"
                + "<p>" + shop.getString("tel") + "</p><p>" + shop.getString("notice") + "</p></body></html>";
        r.send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String imageType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) {
            return "image/png";
        }
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (p.endsWith(".gif")) {
            return "image/gif";
        }
        return "application/octet-stream";
    }

    private static SSLContext sslContext(String keystore) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
