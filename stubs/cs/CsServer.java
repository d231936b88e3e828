/*
 * Stand-in for the customer-service (CS) server, which can't be had here. JDK only. It serves the FAQ
 * from stubs/cs/faq.txt (a header line, then "question|answer" lines) and queues users for its one
 * agent, whose replies are the lines typed at its console; what users send is printed.
 *
 * Start: java stubs/cs/CsServer.java [port]    (port 8686 by default)
 */
package cs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CsServer {
    private static final String AGENT = "小美";

    private final HttpServer server;
    private final List<String> faq;
    /** Each session's replies not yet polled; the first session is served by the agent. */
    private final Map<String, List<String>> queue = new LinkedHashMap<>();

    public CsServer(int port, Path faqFile) throws IOException {
        faq = Files.readAllLines(faqFile, UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** One line typed at the agent's console: a reply to the session being served. */
    public synchronized void reply(String line) {
        queue.values().stream().findFirst().ifPresent(replies -> replies.add(line));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
        String session = params.get("session");
        boolean known = queue.containsKey(session);
        String answer = null;
        switch (exchange.getRequestURI().getPath()) {
            case "/faq/list":
                List<String> items = new ArrayList<>();
                for (int i = 1; i < faq.size(); i++) {
                    items.add("{\"id\":" + i + ",\"text\":" + quote(faq.get(i).split("\\|")[0]) + "}");
                }
                answer = "{\"code\":0,\"msg\":\"\",\"header\":" + quote(faq.get(0)) + ",\"items\":[" + String.join(",", items) + "]}";
                break;
            case "/faq/answer":
                String id = params.getOrDefault("id", "");
                if (id.matches("[1-9][0-9]{0,5}") && Integer.parseInt(id) < faq.size()) {
                    answer = "{\"answer\":" + quote(faq.get(Integer.parseInt(id)).split("\\|", 2)[1]) + "}";
                }
                break;
            case "/chat/connect":
                session = UUID.randomUUID().toString();
                queue.put(session, new ArrayList<String>());
                answer = state(session);
                break;
            case "/chat/poll":
                answer = known ? state(session) : null;
                break;
            case "/chat/send":
                if (known) {
                    System.out.println("[" + session + "] " + params.get("content"));
                    answer = "{\"code\":0}";
                }
                break;
            case "/chat/close":
                queue.remove(session);
                answer = "{\"code\":0}";
                break;
        }
        byte[] body = (answer == null ? "{\"code\":404,\"msg\":\"not found\"}" : answer).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The session's place (6: served, 1: waiting) and the agent's replies since the last call. */
    private String state(String session) {
        int place = new ArrayList<>(queue.keySet()).indexOf(session);
        List<String> replies = new ArrayList<>();
        for (String reply : queue.get(session)) {
            replies.add(quote(reply));
        }
        queue.get(session).clear();
        String status = place == 0
                ? "\"code\":6,\"msg\":\"客服" + AGENT + "为您服务\",\"agent\":" + quote(AGENT)
                : "\"code\":1,\"msg\":\"正在排队，前面还有 " + place + " 人\"";
        return "{\"session\":" + quote(session) + "," + status + ",\"messages\":[" + String.join(",", replies) + "]}";
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], UTF_8), URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", UTF_8));
        }
        return params;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8686;
        CsServer server = new CsServer(port, Path.of("stubs/cs/faq.txt"));
        server.start();
        System.out.println("CS server stand-in on port " + port + ": each line typed here is the agent's reply");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            server.reply(line);
        }
    }
}
