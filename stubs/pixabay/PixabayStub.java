/*
 * STAND-IN: a small working replacement of the Pixabay image search API, which can't be reached
 * here. It is not Pixabay: it serves the few pictures listed in catalogue.tsv beside this file.
 *
 *   GET /api/?key=&q=&image_type=&per_page=   JSON {total, totalHits, hits: [{id, type, tags,
 *                                             previewURL, webformatURL}]}; HTTP 400 without key
 *   GET /get/<id>_<width>.png                 the picture scaled to 150, 340 or 640 pixels wide
 *
 * Run on its own from the project's root: java stubs/pixabay/PixabayStub.java 8080
 * It listens on the loopback address only. The tests start it in-process with start().
 */
package pixabay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class PixabayStub {

    /** Pixabay's page size when per_page is not given. */
    private static final int DEFAULT_PER_PAGE = 20;
    private static final Pattern IMAGE = Pattern.compile("/get/(\\d+)_(150|340|640)\\.png");

    private final List<String[]> catalogue = new ArrayList<>();
    private final Path folder;

    private PixabayStub(Path folder) throws IOException {
        this.folder = folder;
        for (String line : Files.readAllLines(folder.resolve("catalogue.tsv"), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                catalogue.add(line.split("\t"));
            }
        }
    }

    /** Serves the catalogue in folder on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, Path folder) throws IOException {
        System.setProperty("java.awt.headless", "true");
        PixabayStub stub = new PixabayStub(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", stub::search);
        server.createContext("/get/", stub::image);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs", "pixabay");
        start(port, folder);
        System.out.println("Pixabay stand-in on http://127.0.0.1:" + port + "/api/");
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
        String key = query.get("key");
        // Any non-empty key is accepted here, while Pixabay rejects a key it does not know.
        if (key == null || key.isEmpty()) {
            send(exchange, 400, "text/plain", "[ERROR 400] \"key\" is missing.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        String type = query.getOrDefault("image_type", "all");
        // per_page is taken as given, while Pixabay only accepts 3 to 200 and answers other values
        // with an error; a page parameter is ignored, so every search returns the first page.
        int perPage = query.containsKey("per_page") ? Integer.parseInt(query.get("per_page")) : DEFAULT_PER_PAGE;
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");

        StringBuilder hits = new StringBuilder();
        int total = 0;
        for (String[] entry : catalogue) {
            List<String> tags = Arrays.asList(entry[2].toLowerCase(Locale.ROOT).split("\\s*,\\s*"));
            boolean typeMatches = type.equals("all") || type.equals(entry[1]);
            boolean wordsMatch = true;
            for (String word : words) {
                wordsMatch &= word.isEmpty() || tags.contains(word);
            }
            if (!typeMatches || !wordsMatch) {
                continue;
            }
            if (total++ < perPage) {
                hits.append(hits.length() == 0 ? "" : ",").append(String.format(
                        "{\"id\":%s,\"type\":\"%s\",\"tags\":\"%s\",\"previewURL\":\"%s/get/%s_150.png\",\"webformatURL\":\"%s/get/%s_640.png\"}",
                        entry[0], entry[1], entry[2], base, entry[0], base, entry[0]));
            }
        }
        // total and totalHits are always equal here, while Pixabay caps totalHits at the images
        // the API can reach, 500 by default, and gives each hit many more fields.
        String json = "{\"total\":" + total + ",\"totalHits\":" + total + ",\"hits\":[" + hits + "]}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        Matcher matcher = IMAGE.matcher(exchange.getRequestURI().getPath());
        String[] entry = null;
        for (int i = 0; matcher.matches() && i < catalogue.size(); i++) {
            if (catalogue.get(i)[0].equals(matcher.group(1))) {
                entry = catalogue.get(i);
            }
        }
        if (entry == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage source = ImageIO.read(folder.resolve("images").resolve(entry[3]).toFile());
        int width = Integer.parseInt(matcher.group(2));
        int height = Math.round(source.getHeight() * (float) width / source.getWidth());
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(source, 0, 0, width, height, null);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static Map<String, String> parameters(String raw) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            try {
                parameters.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return parameters;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
