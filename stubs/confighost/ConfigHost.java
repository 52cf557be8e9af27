// Stand-in for the app's config hosts and its country lookup, which can't be had here; not part of the app's build.
// Serves the files of a folder on the primary (8081) and the secondary (8082) port of 127.0.0.1, and answers
// a POST to /country with {"countryCode": ...} looked up from the caller's address in the table given at its start.
// Run: java stubs/confighost/ConfigHost.java FOLDER [ADDRESS=COUNTRY ...]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ConfigHost {
    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[0]);
        Map<String, String> countries = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] entry = args[i].split("=", 2);
            countries.put(entry[0], entry[1]);
        }
        for (int port : new int[] {8081, 8082}) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", exchange -> serve(exchange, folder, countries));
            server.start();
            System.out.println("Serving " + folder + " on http://127.0.0.1:" + port);
        }
    }

    private static void serve(HttpExchange exchange, Path folder, Map<String, String> countries) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = folder.resolve(path.substring(1));
        byte[] body;
        String type;
        if (exchange.getRequestMethod().equals("POST") && path.equals("/country")) {
            String country = countries.get(exchange.getRemoteAddress().getAddress().getHostAddress());
            body = (country == null ? "{}" : "{\"countryCode\": \"" + country + "\"}").getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            type = path.endsWith(".js") ? "application/javascript" : URLConnection.guessContentTypeFromName(path);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " from " + exchange.getRemoteAddress());
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
