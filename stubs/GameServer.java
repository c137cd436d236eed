// Stand-in for the game server at http://server.example/GameServer/GameServlet: a plain in-memory
// replacement that lets the game's online features run on this machine (the real server is not
// rebuilt). The game reaches it through the JVM's http.proxyHost/http.proxyPort settings.
//
// Run: java stubs/GameServer.java PORT   (Java SE 17, standard library only)
// Wire format (request and response bodies): records until end of stream, each written with
// DataOutputStream as writeUTF(command), writeInt(n), n x writeUTF(recipient), writeInt(len), len bytes.
// The data bytes are UTF-8 fields joined by '\n'. Each reply record repeats the request's command.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;

public class GameServer {
    static final String PATH = "/GameServer/GameServlet";
    static final int TABLE_ROWS = 10;
    static final SecureRandom RANDOM = new SecureRandom();

    // In-memory state; every access goes through methods synchronized on the GameServer instance.
    final Map<String, Integer> idByName = new HashMap<>();   // normalized name -> user id
    final Map<Integer, String> nameById = new HashMap<>();   // user id -> name as registered
    final Map<Integer, Integer> bestScore = new HashMap<>(); // user id -> best Top Score
    final Map<Integer, Long> totalScore = new HashMap<>();   // user id -> accumulated points
    int nextId = 1;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        GameServer game = new GameServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", game::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("GameServer listening on 127.0.0.1:" + port);
        System.out.flush();
    }

    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionId(ex) + "; Path=/");
            if (!PATH.equals(ex.getRequestURI().getPath())) { ex.sendResponseHeaders(404, -1); return; }
            byte[] body = ex.getRequestBody().readAllBytes();
            Integer userId = parseInt(ex.getRequestHeaders().getFirst("User-id"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            DataOutputStream reply = new DataOutputStream(out);
            while (in.available() > 0) {
                String command = in.readUTF();
                int n = in.readInt();
                for (int i = 0; i < n; i++) in.readUTF(); // recipients are not used by the server
                byte[] data = in.readNBytes(in.readInt());
                List<String> fields = answer(command, new String(data, StandardCharsets.UTF_8), userId, ex);
                byte[] replyData = String.join("\n", fields).getBytes(StandardCharsets.UTF_8);
                reply.writeUTF(command);
                reply.writeInt(0);
                reply.writeInt(replyData.length);
                reply.write(replyData);
            }
            byte[] bytes = out.toByteArray();
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    /** Computes the reply fields for one request record. */
    synchronized List<String> answer(String command, String data, Integer userId, HttpExchange ex) {
        switch (command) {
            case "Request Login": {
                String name = data.trim();
                String key = name.toLowerCase(Locale.ROOT);
                if (idByName.containsKey(key)) return List.of("-2");
                int id = nextId++;
                idByName.put(key, id);
                nameById.put(id, name);
                return List.of(String.valueOf(id));
            }
            case "Request Top Score": {
                Integer score = parseInt(data);
                if (userId != null && score != null) bestScore.merge(userId, score, Math::max);
                return List.of();
            }
            case "Request Accumulate Score": {
                Integer points = parseInt(data);
                if (userId != null && points != null) totalScore.merge(userId, (long) points, Long::sum);
                return List.of();
            }
            case "Request Highscore":
                return highscore(userId);
            case "Request Wap Link":
                return List.of("http://" + host(ex) + "/GameServer/more");
            default:
                return List.of();
        }
    }

    /** TABLE_ROWS (name, score) pairs, then own name, own best, own rank, number of registered players. */
    List<String> highscore(Integer userId) {
        List<Integer> ranking = new ArrayList<>(bestScore.keySet());
        ranking.sort(Comparator.comparing((Integer id) -> bestScore.get(id)).reversed()
                .thenComparing(Comparator.naturalOrder()));
        List<String> fields = new ArrayList<>();
        for (int row = 0; row < TABLE_ROWS; row++) {
            if (row < ranking.size()) {
                int id = ranking.get(row);
                fields.add(nameById.getOrDefault(id, "-"));
                fields.add(String.valueOf(bestScore.get(id)));
            } else {
                fields.add("-");
                fields.add("0");
            }
        }
        String ownName = userId == null ? null : nameById.get(userId);
        fields.add(ownName == null ? "unregistered" : ownName);
        fields.add(String.valueOf(userId == null ? 0 : bestScore.getOrDefault(userId, 0)));
        fields.add(String.valueOf(userId == null ? 0 : ranking.indexOf(userId) + 1)); // 0 if no score
        fields.add(String.valueOf(nameById.size()));
        return fields;
    }

    /** Host the client addressed: from the absolute-form request target, else the Host header. */
    static String host(HttpExchange ex) {
        URI uri = ex.getRequestURI();
        if (uri.getRawAuthority() != null) return uri.getRawAuthority();
        String header = ex.getRequestHeaders().getFirst("Host");
        return header != null && !header.isBlank() ? header.trim() : "server.example";
    }

    /** Keeps the client's JSESSIONID if it sent one, otherwise makes a new random one. */
    static String sessionId(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("JSESSIONID")) return kv[1];
            }
        }
        return String.format("%032X", new java.math.BigInteger(128, RANDOM));
    }

    static Integer parseInt(String text) {
        try {
            return text == null ? null : Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
