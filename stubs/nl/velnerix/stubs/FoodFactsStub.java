package nl.velnerix.stubs;

import static nl.velnerix.stubs.StubHttp.query;
import static nl.velnerix.stubs.StubHttp.reply;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Open Food Facts (product by code, search), not the real service: a small HTTP server
 * on this machine serving the products in foodfacts.json beside it. Its start routes the app's https
 * requests for the two Open Food Facts hosts here, so FoodLookup keeps its URLs; every other host
 * stays with the JDK's own https handler.
 */
public final class FoodFactsStub {
  public static final int PORT = 54322;
  private static final Set<String> HOSTS = Set.of("world.openfoodfacts.org", "search.openfoodfacts.org");
  private final HttpServer server;
  private final JSONArray products;

  private FoodFactsStub() throws Exception {
    try (InputStream data = FoodFactsStub.class.getResourceAsStream("foodfacts.json")) {
      products = new JSONArray(new String(data.readAllBytes(), StandardCharsets.UTF_8));
    }
    server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
    server.createContext("/api/v3/product/", this::product);
    server.createContext("/search", this::search);
    server.start();
  }

  public static FoodFactsStub start() throws Exception {
    route();
    return new FoodFactsStub();
  }

  public void stop() {
    server.stop(0);
  }

  /** Installs the https routing once per JVM (the JDK allows one factory). */
  private static void route() throws IOException {
    URL jdk = new URL("https://localhost/"); // carries the JDK's https handler
    try {
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override protected URLConnection openConnection(URL url) throws IOException {
          return HOSTS.contains(url.getHost())
            ? new URL("http", "localhost", PORT, url.getFile()).openConnection()
            : new URL(jdk, url.toExternalForm()).openConnection();
        }
      });
    } catch (Error alreadyInstalled) {
      // Installed by an earlier start in this JVM; it routes to the same port.
    }
  }

  private void product(HttpExchange exchange) throws IOException {
    String code = exchange.getRequestURI().getPath().substring("/api/v3/product/".length());
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    try {
      for (int i = 0; i < products.length(); i++) {
        JSONObject product = products.getJSONObject(i);
        if (!product.getString("code").equals(code)) continue;
        JSONObject found = fields(product, query.get("fields"));
        if (found.has("brands")) found.put("brands", String.join(", ", strings(product.getJSONArray("brands"))));
        reply(exchange, 200, new JSONObject().put("code", code).put("status", "success").put("product", found));
        return;
      }
      reply(exchange, 404, new JSONObject().put("code", code).put("status", "failure")
        .put("errors", new JSONArray().put(new JSONObject().put("message", "Product not found"))));
    } catch (Exception error) {
      reply(exchange, 500, null);
    }
  }

  /** Products whose names or brands hold every word of q, one page of hits. */
  private void search(HttpExchange exchange) throws IOException {
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    try {
      String[] words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
      int size = Integer.parseInt(query.getOrDefault("page_size", "10"));
      int page = Integer.parseInt(query.getOrDefault("page", "1"));
      JSONArray matched = new JSONArray();
      for (int i = 0; i < products.length(); i++) {
        JSONObject product = products.getJSONObject(i);
        String text = (product.optString("product_name") + " " + product.optString("product_name_nl") + " "
          + product.optString("product_name_en") + " " + String.join(" ", strings(product.getJSONArray("brands"))))
          .toLowerCase(Locale.ROOT);
        boolean all = true;
        for (String word : words) all &= text.contains(word);
        if (all) matched.put(product);
      }
      JSONArray hits = new JSONArray();
      for (int i = (page - 1) * size; i < Math.min(matched.length(), page * size); i++) {
        hits.put(fields(matched.getJSONObject(i), query.get("fields")));
      }
      reply(exchange, 200, new JSONObject().put("hits", hits).put("count", matched.length()).put("page", page)
        .put("page_size", size).put("page_count", (matched.length() + size - 1) / size).put("timed_out", false));
    } catch (Exception error) {
      reply(exchange, 400, null);
    }
  }

  private static JSONObject fields(JSONObject product, String fields) throws Exception {
    if (fields == null) return new JSONObject(product.toString());
    JSONObject picked = new JSONObject();
    for (String field : fields.split(",")) if (product.has(field)) picked.put(field, product.get(field));
    return picked;
  }

  private static String[] strings(JSONArray array) {
    String[] values = new String[array.length()];
    for (int i = 0; i < values.length; i++) values[i] = array.optString(i);
    return values;
  }
}
