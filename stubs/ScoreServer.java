/*
 * Stand-in for the game's own score server, which cannot be had here. It keeps the submitted
 * scores in memory and answers the game's two requests on 127.0.0.1:
 *   java stubs/ScoreServer.java PORT
 * The game reaches it through the JVM settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer
{
    private static final List<Map<String, String>> entries = new ArrayList<>();

    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/backend/submitscore.asp", exchange -> {
            Map<String, String> entry = query(exchange);
            synchronized (entries)
            {
                entries.add(entry);
            }
            reply(exchange, "Score " + entry.get("score") + " received. Thank you!");
        });
        server.createContext("/backend/globalhighscore1.asp", exchange -> {
            String game = query(exchange).get("game");
            List<Map<String, String>> best = new ArrayList<>();
            synchronized (entries)
            {
                for (Map<String, String> entry : entries)
                {
                    if (entry.get("game").equals(game))
                    {
                        best.add(entry);
                    }
                }
            }
            best.sort((a, b) -> Integer.parseInt(b.get("score")) - Integer.parseInt(a.get("score")));
            StringBuilder rows = new StringBuilder();
            for (int rank = 1; rank <= 10; ++rank)
            {
                rows.append(rank).append(' ');
                if (rank <= best.size())
                {
                    Map<String, String> entry = best.get(rank - 1);
                    rows.append(entry.get("name")).append(' ').append(entry.get("score")).append(' ').append(entry.get("country"));
                }
                else
                {
                    rows.append('-');
                }
                rows.append("~~");
            }
            StringBuilder ascii = new StringBuilder();
            for (char c : rows.toString().toCharArray())
            {
                ascii.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
            }
            reply(exchange, ascii.toString());
        });
        server.start();
    }

    private static Map<String, String> query(HttpExchange exchange)
    {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
        {
            int equals = pair.indexOf('=');
            if (equals > 0)
            {
                values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, String text) throws IOException
    {
        byte[] body = text.getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
