// Stand-in scores server: a plain HTTP server on the JDK's com.sun.net.httpserver, in place of the
// remote high-score service that Options.updateRemoteHighScores and Options.getRemoteHighScores post
// to. It keeps every score submitted for a game and lists them back for that game.
// Start it with: java stubs/gamescores/ScoresServer.java [port]
package gamescores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoresServer {
    private final HttpServer server;
    /** For each game, the lines of its scores: name, score, seconds and date, four lines a score. */
    private final Map<String, List<String>> scores = new HashMap<>();

    public ScoresServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tf/android/submitScores", exchange -> answer(exchange, true));
        server.createContext("/tf/android/getHighScores.jsp", exchange -> answer(exchange, false));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The first line names the game; a submission's further lines are its scores. Answers all kept for the game. */
    private synchronized String scoresOf(String request, boolean submit) {
        List<String> lines = Arrays.asList(request.split("\r?\n"));
        List<String> kept = scores.computeIfAbsent(lines.get(0).trim(), game -> new ArrayList<>());
        for (int i = 1; submit && i + 4 <= lines.size(); i += 4) {
            kept.addAll(lines.subList(i, i + 4));
        }
        StringBuilder reply = new StringBuilder();
        for (String line : kept) {
            reply.append(line).append('\n');
        }
        return reply.toString();
    }

    private void answer(HttpExchange exchange, boolean submit) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] reply = scoresOf(request, submit).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    public static void main(String[] args) throws IOException {
        ScoresServer server = new ScoresServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Scores stand-in listening on 127.0.0.1:" + server.port());
    }
}
