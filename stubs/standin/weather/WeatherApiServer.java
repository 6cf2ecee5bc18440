// Stand-in for the weather.com API (a server that can't be had here): see README. It answers the
// requests the app's clients make, computing each answer from the request and the clock.
package standin.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class WeatherApiServer {
    /** The port of the app's weather_api_url setting. */
    public static final int PORT = 8719;
    /** Every request's path and query, in the order they came. */
    public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    private static final List<String> FORECAST_PRODUCTS = Arrays.asList("clouds", "feelsLike", "temperature", "windSpeed", "uv", "dewPoint");
    private static final String[] PHRASES = {"Sunny", "Partly Cloudy", "Mostly Cloudy", "Light Rain", "Thunderstorms", "Fog"};
    private static HttpServer server;

    private WeatherApiServer() {
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Weather API stand-in on http://localhost:" + PORT + "/");
    }

    /** Starts the server on localhost, once. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                // Unlike the real API, this stub checks no API key: any path and query are logged
                // and then answered or refused by path alone.
                REQUESTS.add(exchange.getRequestURI().toString());
                answer(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        final String path = exchange.getRequestURI().getPath();
        switch (path) {
            case "/v2/TileServer/series":
                json(exchange, "{\"series\": " + series(query.get("product"), System.currentTimeMillis() / 1000) + "}");
                break;
            case "/v2/TileServer/tile":
                send(exchange, 200, "image/png", tile(query.get("product"), Long.parseLong(query.get("ts")), query.get("xyz").split(":")));
                break;
            case "/v3/location/point": {
                final double[] point = geocode(query.get("geocode"));
                // The display name here is only the formatted coordinates, for example 33.75°N,
                // 84.39°W, where the real point lookup answers with a place name.
                json(exchange, String.format(Locale.US, "{\"location\": {\"displayName\": \"%.2f°%s, %.2f°%s\"}}",
                        Math.abs(point[0]), point[0] < 0 ? "S" : "N", Math.abs(point[1]), point[1] < 0 ? "W" : "E"));
                break;
            }
            case "/v3/wx/observations/current": {
                final double[] point = geocode(query.get("geocode"));
                // Temperature and phrase are computed from the coordinates alone rather than
                // observed. At 33.749, −84.388 they give 65 and Light Rain.
                final long temperature = Math.round(100 - Math.abs(point[0]) * 0.9 - Math.abs(point[1]) % 10);
                final String phrase = PHRASES[Math.floorMod((int) Math.floor(point[0] * 10 + point[1] * 10), PHRASES.length)];
                json(exchange, "{\"temperature\": " + temperature + ", \"wxPhraseLong\": \"" + phrase + "\"}");
                break;
            }
            default:
                send(exchange, 404, "text/plain", ("No such resource: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Observed products: every 5 minutes over the last two hours, newest first. Forecast products:
     * hourly from this hour on, for twelve hours.
     */
    private static List<Long> series(String product, long nowSecs) {
        final List<Long> slices = new ArrayList<>();
        if (FORECAST_PRODUCTS.contains(product)) {
            for (int hour = 0; hour < 12; hour++) {
                slices.add(nowSecs - nowSecs % 3600 + hour * 3600L);
            }
        } else {
            for (int step = 0; step <= 24; step++) {
                slices.add(nowSecs - nowSecs % 300 - step * 300L);
            }
        }
        return slices;
    }

    /**
     * A translucent 256x256 tile: the product's colour, a band placed by the time slice and a block
     * placed by x, y and zoom, so that layers, frames and tiles differ.
     */
    private static byte[] tile(String product, long slice, String[] xyz) throws IOException {
        // Tiles are drawn pictures that vary by product, time slice and tile key, not real weather
        // imagery.
        final BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = image.createGraphics();
        final Color color = Color.getHSBColor((product.hashCode() & 0xff) / 255f, 0.85f, 0.9f);
        graphics.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 150));
        graphics.fillRect(0, 0, 256, 256);
        graphics.setColor(new Color(color.getRed() / 2, color.getGreen() / 2, color.getBlue() / 2, 220));
        graphics.fillRect(0, (int) (slice / 300 % 16) * 16, 256, 32);
        final int place = Integer.parseInt(xyz[0]) * 37 + Integer.parseInt(xyz[1]) * 17 + Integer.parseInt(xyz[2]) * 11;
        graphics.fillRect(Math.floorMod(place, 200), Math.floorMod(place * 7, 200), 56, 56);
        graphics.dispose();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static double[] geocode(String geocode) {
        final String[] parts = geocode.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    private static Map<String, String> query(String rawQuery) {
        final Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final int equals = pair.indexOf('=');
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
