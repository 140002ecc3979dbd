// Stand-in for the app's news server, which can't be had here. Run from the project's root:
//     java stubs/newsserver/NewsServer.java 8765
// It serves, computed from the articles in stubs/newsserver/articles.txt, the feeds that
// src/main/res/xml/config.xml names: the section feeds (paged by page or mopage,
// tab1_articles_per_page items a page), the article feed by id, the search feed, the widget's JSON,
// placeholder images, and the notification register and reset-unread-count posts.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class NewsServer {
    /** The tags a section or search feed gives for each article. */
    static final List<String> LISTING_TAGS = Arrays.asList("a_id", "a_headline", "a_abstract", "a_publish_date", "a_updated",
            "a_author", "a_thumbnail", "a_comment_count", "a_media_count", "a_document_count", "a_speechkit", "a_featured_title");

    /** Each article: its tags in file order, each with its values in order. */
    final List<Map<String, List<String>>> articles = new ArrayList<>();
    final Set<String> tokens = ConcurrentHashMap.newKeySet();
    final int perPage;
    final String tokenParam;
    final String oldTokenParam;
    final String base;

    NewsServer(int port, String articlesFile, String configFile) throws IOException {
        base = "http://127.0.0.1:" + port;
        String config = Files.readString(Path.of(configFile));
        perPage = Integer.parseInt(setting(config, "tab1_articles_per_page"));
        tokenParam = setting(config, "notification_device_token_param");
        oldTokenParam = setting(config, "notification_old_device_token_param");
        Map<String, List<String>> article = null;
        for (String line : Files.readAllLines(Path.of(articlesFile))) {
            if (line.isBlank()) {
                article = null;
                continue;
            }
            if (article == null) {
                article = new LinkedHashMap<>();
                articles.add(article);
            }
            int colon = line.indexOf(':');
            article.computeIfAbsent(line.substring(0, colon).trim(), k -> new ArrayList<>())
                    .add(line.substring(colon + 1).trim().replace("{base}", base));
        }
        // Counts follow the attachments, newest articles come first.
        for (Map<String, List<String>> a : articles) {
            a.put("a_media_count", List.of(String.valueOf(a.getOrDefault("aa_filename", List.of()).size())));
            a.put("a_document_count", List.of(String.valueOf(a.getOrDefault("aa_link", List.of()).size())));
        }
        articles.sort(Comparator.comparingLong((Map<String, List<String>> a) -> Long.parseLong(first(a, "a_publish_date"))).reversed());
    }

    static String setting(String config, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(config);
        return m.find() ? m.group(1) : "";
    }

    static String first(Map<String, List<String>> article, String tag) {
        List<String> values = article.get(tag);
        return values == null ? "" : values.get(0);
    }

    static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** One item: every value of the given tags, one element a line. */
    static String item(Map<String, List<String>> article, List<String> tags) {
        StringBuilder xml = new StringBuilder("<item>\n");
        for (String tag : tags) {
            for (String value : article.getOrDefault(tag, List.of())) {
                xml.append('<').append(tag).append('>').append(tag.equals("a_content") ? "<![CDATA[" + value + "]]>" : escape(value))
                        .append("</").append(tag).append(">\n");
            }
        }
        return xml.append("</item>\n").toString();
    }

    /** The page of the given articles that page (or mopage) names, as a listing feed. */
    String page(List<Map<String, List<String>>> found, Map<String, String> params) {
        int page = Integer.parseInt(params.getOrDefault("page", params.getOrDefault("mopage", "0")));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss><channel>\n");
        for (int i = page * perPage; i >= 0 && i < Math.min(found.size(), (page + 1) * perPage); i++) {
            xml.append(item(found.get(i), LISTING_TAGS));
        }
        return xml.append("</channel></rss>\n").toString();
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String type = "text/xml; charset=UTF-8";
        byte[] body = null;
        if (path.equals("/section")) {
            List<Map<String, List<String>>> found = new ArrayList<>();
            for (Map<String, List<String>> a : articles) {
                if (first(a, "section").equals(params.get("name"))) {
                    found.add(a);
                }
            }
            body = page(found, params).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/article")) {
            for (Map<String, List<String>> a : articles) {
                if (first(a, "a_id").equals(params.get("id"))) {
                    List<String> tags = new ArrayList<>(a.keySet());
                    tags.remove("section");
                    body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss><channel>\n" + item(a, tags) + "</channel></rss>\n").getBytes(StandardCharsets.UTF_8);
                }
            }
        } else if (path.equals("/search")) {
            String query = params.getOrDefault("q", "").toLowerCase();
            List<Map<String, List<String>>> found = new ArrayList<>();
            for (Map<String, List<String>> a : articles) {
                String text = (first(a, "a_headline") + " " + first(a, "a_abstract") + " " + first(a, "a_content")).toLowerCase();
                if (!query.isEmpty() && text.contains(query)) {
                    found.add(a);
                }
            }
            body = page(found, params).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/widget")) {
            StringBuilder json = new StringBuilder("[");
            for (int i = 0; i < Math.min(articles.size(), 10); i++) {
                json.append(i == 0 ? "" : ",").append("{\"a_id\":\"").append(first(articles.get(i), "a_id"))
                        .append("\",\"a_headline\":\"").append(first(articles.get(i), "a_headline").replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
            }
            body = json.append("]").toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (path.startsWith("/images/")) {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            Color colour = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 48; y++) {
                    image.setRGB(x, y, colour.getRGB());
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            body = png.toByteArray();
            type = "image/png";
        } else if (path.equals("/register") || path.equals("/reset")) {
            String token = params.get(tokenParam);
            if (path.equals("/register") && token != null && !token.isEmpty()) {
                tokens.add(token);
                tokens.remove(params.getOrDefault(oldTokenParam, ""));
            }
            body = (token != null ? "success" : "failure").getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        NewsServer server = new NewsServer(port, "stubs/newsserver/articles.txt", "src/main/res/xml/config.xml");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } catch (RuntimeException e) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        http.start();
        System.out.println("News server stand-in on " + server.base + " with " + server.articles.size() + " articles");
    }
}
