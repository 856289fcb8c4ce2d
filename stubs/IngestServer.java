// Stand-in for the ingest server behind the app's URL: takes a POST of {"days": [...]} on any
// path, keeps each day by its date and answers {"inserted": N}, N the days it did not hold before.
// Runs with the JDK alone: java stubs/IngestServer.java <port>
package stubs;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

public final class IngestServer {

    private static final Pattern BODY = Pattern.compile("\\s*\\{\\s*\"days\"\\s*:\\s*\\[(.*)]\\s*}\\s*", Pattern.DOTALL);
    /** A day with its date, or anything else that is not a separator. */
    private static final Pattern DAY = Pattern.compile("\\{[^{}]*?\"date\"\\s*:\\s*\"([^\"]+)\"[^{}]*}|[^\\s,]");

    /** Each day held, by its date, as it was last sent. */
    public final Map<String, String> days = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Listens on 127.0.0.1; port 0 takes a free one. */
    public IngestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher body = BODY.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean readable = exchange.getRequestMethod().equals("POST") && body.matches();
        Map<String, String> sent = new HashMap<>();
        for (Matcher day = DAY.matcher(readable ? body.group(1) : ""); day.find(); ) {
            readable &= day.group(1) != null;
            sent.put(day.group(1), day.group());
        }
        int inserted = 0;
        if (readable) {
            for (Map.Entry<String, String> day : sent.entrySet()) {
                if (days.put(day.getKey(), day.getValue()) == null) inserted++;
            }
            System.out.println("POST " + exchange.getRequestURI() + ": " + sent.size() + " day(s), " + inserted + " new");
        }
        byte[] answer = (readable ? "{\"inserted\":" + inserted + "}" : "{\"error\":\"expected {\\\"days\\\": [...]}\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(readable ? 200 : 400, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Ingest stand-in on http://127.0.0.1:" + new IngestServer(Integer.parseInt(args[0])).port() + "/");
    }
}
