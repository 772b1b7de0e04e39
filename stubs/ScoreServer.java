/*
 * Stand-in for the game's online score server, which cannot be had here. It is not that server:
 * it answers the three form posts HighScoreCanvas makes, from what it was sent, and keeps the
 * users and scores in memory until it stops. Run it with `java stubs/ScoreServer.java PORT`.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
    private static final Map<String, String> users = new HashMap<>();
    private static final Map<String, List<Object[]>> scores = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/scoreuppost/signup.aspx", exchange -> {
            Map<String, String> form = form(exchange);
            synchronized (users) {
                users.put(form.get("userName"), form.get("userPass"));
            }
            answer(exchange, "ok");
        });
        server.createContext("/scoreuppost/recvGS.aspx", exchange -> {
            Map<String, String> form = form(exchange);
            int score = Integer.parseInt(form.get("userScore"));
            int rank = 1;
            synchronized (scores) {
                List<Object[]> game = scores.computeIfAbsent(form.get("gameId"), id -> new ArrayList<>());
                for (Object[] entry : game) {
                    if ((Integer) entry[1] > score) {
                        rank++;
                    }
                }
                game.add(new Object[] {form.get("userName"), score});
            }
            answer(exchange, String.valueOf(rank));
        });
        server.createContext("/scoreuppost/chart.aspx", exchange -> {
            Map<String, String> form = form(exchange);
            StringBuilder chart = new StringBuilder();
            synchronized (scores) {
                List<Object[]> game = new ArrayList<>(scores.getOrDefault(form.get("gameId"), new ArrayList<>()));
                game.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
                for (int i = 0; i < game.size() && i < Integer.parseInt(form.get("top")); i++) {
                    chart.append(i + 1).append(' ').append(game.get(i)[0]).append(' ').append(game.get(i)[1]).append(' ');
                }
            }
            answer(exchange, chart.toString());
        });
        server.start();
        System.out.println("score server on port " + args[0]);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
