package com.calvilio.union.ad.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the ad server, which is not part of this library: it serves the slots of
 * stubs/ad-slots.properties with a new flow id per request, the files of stubs/files/, and logs
 * each request, event and release it receives. JDK only: java stubs/com/calvilio/union/ad/stub/AdServer.java [port]
 */
public class AdServer {

    private static final Path DIR = Paths.get("stubs");

    /**
     * 收到的请求、事件及释放, 每条为 "路径 {参数=值, ...}"
     */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final Properties slots = new Properties();
    private final AtomicLong flowIds = new AtomicLong(System.currentTimeMillis());
    private final String base;

    public static void main(String[] args) throws IOException {
        new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 18765);
    }

    public AdServer(int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(DIR.resolve("ad-slots.properties"))) {
            slots.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        server.createContext("/ad/", this::handleAd);
        server.createContext("/files/", this::handleFile);
        server.start();
        System.out.println("AdServer on " + base);
    }

    private void handleAd(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String answer = "{\"code\":0}";
        if (path.equals("ad/request")) {
            String orders = slots.getProperty(params.get("adId"), "[]").replace("{server}", base);
            answer = orders.equals("[]") ? "{\"code\":1}"
                    : "{\"code\":0,\"data\":{\"flowId\":\"" + flowIds.incrementAndGet() + "\",\"adOrderInfos\":" + orders + "}}";
        }
        received.add(path + " " + params);
        System.out.println("AdServer " + path + " " + params);
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        Path file = DIR.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(DIR.resolve("files")) || !Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, Files.readAllBytes(file));
    }

    private void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
