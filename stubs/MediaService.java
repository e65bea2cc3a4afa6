// Stand-in for the media-downloader web service, for runs on this machine: java stubs/MediaService.java PORT
// GET /api?igurl=<post link> fetches the post page and answers {"sucess":1,"igurl":"<media link>"} with
// its og:video link, or {"sucess":0} when the page can't be fetched or names no video.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaService {
    private static final Pattern VIDEO = Pattern.compile(
            "<meta\\s+property=[\"']og:video[\"']\\s+content=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(10)).build();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api", MediaService::answer);
        server.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String video = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("igurl=")) {
                video = videoOf(URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8));
            }
        }
        String json = video == null ? "{\"sucess\":0}"
                : "{\"sucess\":1,\"igurl\":\"" + video.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        System.out.println(query + " -> " + json);
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String videoOf(String link) {
        try {
            HttpResponse<String> page = CLIENT.send(HttpRequest.newBuilder(URI.create(link))
                    .timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
            Matcher m = VIDEO.matcher(page.body());
            return page.statusCode() == 200 && m.find() ? m.group(1).replace("&amp;", "&") : null;
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            return null;
        }
    }
}
