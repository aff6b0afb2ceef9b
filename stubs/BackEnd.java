/*
 * Stand-in for the SDK's back end, which is not in this repository. Start it from the repository's
 * root with `java stubs/BackEnd.java`; it listens on localhost:8080, where the native keys library
 * points the SDK. A known app is a folder stubs/apps/<apiKey>/<appKey> holding its config as <hl>.json.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class BackEnd
{
    // Per app: openings, first openings, first openings of the day.
    static final Map<String, int[]> counts = new HashMap<>();

    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/analytics.php", BackEnd::analytics);
        server.createContext("/getDetails.php", BackEnd::details);
        server.start();
        System.out.println("Back end stand-in on http://localhost:8080/");
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException
    {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for(String pair : body.split("&"))
        {
            String[] field = pair.split("=", 2);
            if(field.length == 2) fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    static Path app(Map<String, String> fields)
    {
        Path folder = Path.of("stubs", "apps", String.valueOf(fields.get("apiKey")), String.valueOf(fields.get("appKey")));
        return Files.isDirectory(folder) ? folder : null;
    }

    static void answer(HttpExchange exchange, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static void analytics(HttpExchange exchange) throws IOException
    {
        Map<String, String> fields = form(exchange);
        Path folder = app(fields);
        if(folder == null)
        {
            System.out.println("analytics.php: unknown keys " + fields);
            answer(exchange, "{\"success\":false,\"message\":\"Wrong Api/App key\"}");
            return;
        }
        int[] count = counts.computeIfAbsent(folder.toString(), k -> new int[3]);
        count[0]++;
        if(Boolean.parseBoolean(fields.get("firstOpening"))) count[1]++;
        if(Boolean.parseBoolean(fields.get("firstOpeningOfDay"))) count[2]++;
        String message = "Opening " + count[0] + " recorded: " + count[1] + " first openings, " + count[2] + " first openings of the day";
        System.out.println("analytics.php: " + fields + "\n  " + message);
        answer(exchange, "{\"success\":true,\"message\":\"" + message + "\"}");
    }

    static void details(HttpExchange exchange) throws IOException
    {
        Map<String, String> fields = form(exchange);
        Path folder = app(fields);
        String config = "";
        if(folder != null)
        {
            Path file = folder.resolve(fields.get("hl") + ".json");
            config = Files.readString(Files.isRegularFile(file) ? file : folder.resolve("en.json")).trim();
        }
        System.out.println("getDetails.php: " + fields + " -> " + (config.isEmpty() ? "empty body" : config));
        answer(exchange, config);
    }
}
