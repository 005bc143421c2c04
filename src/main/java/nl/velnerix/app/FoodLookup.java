/*
 * Queries the public Open Food Facts services. Validated text searches return up to ten products
 * per page with brands flattened to a string, and barcode lookups return the raw product JSON.
 * Both go through download, which handles the status, caps bytes and time, and reports failures as
 * IOExceptions with short codes such as TIMEOUT, LIMIT or UNAVAILABLE.
 */
package nl.velnerix.app;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class FoodLookup {
  static boolean validCode(String code) {
    // Accepts only 8, 12, 13 or 14 digits and rejects all-zero strings before checking the final
    // digit.
    if (code == null || !code.matches("(?:[0-9]{8}|[0-9]{12}|[0-9]{13}|[0-9]{14})") || code.matches("0+")) return false;
    // GTIN check digit: weights alternate 3 and 1 starting from the right.
    int sum = 0;
    int weight = 3;
    // Walks leftwards from the digit before the check digit, and 4 - weight flips between 3 and 1.
    // For 12345670 the sum is 7*3+6+5*3+4+3*3+2+1*3 = 60, so the check digit must be (10-0)%10 =
    // 0.
    for (int i = code.length() - 2; i >= 0; i--) {
      sum += (code.charAt(i) - '0') * weight;
      weight = 4 - weight;
    }
    return ((10 - sum % 10) % 10) == code.charAt(code.length() - 1) - '0';
  }

  static JSObject search(String query, int page, String language) throws Exception {
    String trimmed = query.trim();
    // Length is measured after trimming; control characters and pages outside 1..20 are refused
    // before any request is made.
    if (trimmed.length() < 2 || trimmed.length() > 100 || trimmed.matches("(?s).*[\\x00-\\x1f].*") || page < 1 || page > 20) {
      throw new IllegalArgumentException("Invalid search");
    }
    return normalizeSearch(download(searchUrl(trimmed, page, language), 1024 * 1024), page);
  }

  static String searchUrl(String query, int page, String language) throws Exception {
    // English requests only English labels; any other language asks for Dutch, then English.
    return "https://search.openfoodfacts.org/search?q=" + URLEncoder.encode(query, "UTF-8")
      + "&page_size=10&page=" + page + "&langs=" + ("en".equals(language) ? "en" : "nl,en")
      + "&fields=code,product_name,product_name_nl,product_name_en,brands,quantity,product_quantity,product_quantity_unit,serving_size,serving_quantity,serving_quantity_unit,nutriments";
  }

  static JSObject normalizeSearch(JSONObject response, int page) throws Exception {
    if (response.optBoolean("timed_out")) throw new IOException("TIMEOUT");
    JSONArray hits = response.optJSONArray("hits");
    if (hits == null) throw new IOException("UNAVAILABLE");
    JSONArray products = new JSONArray();
    for (int i = 0; i < Math.min(10, hits.length()); i++) {
      JSONObject source = hits.optJSONObject(i);
      if (source == null) continue;
      // Copies the hit through its string form, so edits to brands do not touch the response
      // object.
      JSONObject product = new JSONObject(source.toString());
      JSONArray brands = product.optJSONArray("brands");
      if (brands != null) {
        List<String> values = new ArrayList<>();
        // Non-string brand entries are dropped before joining.
        for (int j = 0; j < brands.length(); j++) if (brands.opt(j) instanceof String) values.add(brands.getString(j));
        product.put("brands", String.join(", ", values));
      }
      products.put(product);
    }
    return new JSObject()
      .put("products", products)
      .put("hasMore", page < 20 && page < response.optInt("page_count", 1))
      .put("page", page);
  }

  static JSObject fetch(String code) throws Exception {
    if (!validCode(code)) throw new IllegalArgumentException("Ongeldige productcode.");
    return download("https://world.openfoodfacts.org/api/v3/product/" + code + "?fields=code,product_name,product_name_nl,product_name_en,brands,quantity,product_quantity,product_quantity_unit,serving_size,serving_quantity,serving_quantity_unit,nutriments,image_front_small_url", 512 * 1024);
  }

  private static JSObject download(String url, int limit) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(7000);
    connection.setReadTimeout(9000);
    // Redirects are not followed, so a 3xx status falls into the UNAVAILABLE branch.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("User-Agent", "velnerix/" + BuildConfig.VERSION_NAME + " (https://velnerix.nl)");
    connection.setRequestProperty("Accept", "application/json");
    try {
      int status = connection.getResponseCode();
      // A missing product comes back as an object with status 0 rather than as an error.
      if (status == 404) return new JSObject("{\"status\":0}");
      if (status != 200) throw new IOException(status == 429 ? "LIMIT" : "UNAVAILABLE");
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        int total = 0;
        long startedAt = System.nanoTime();
        for (int read; (read = input.read(buffer)) != -1;) {
          total += read;
          // The 12-second total is checked only between reads; each single read is still bounded
          // by the 9-second read timeout.
          if (total > limit || System.nanoTime() - startedAt > 12_000_000_000L) {
            throw new IOException("Productantwoord te groot of te traag.");
          }
          output.write(buffer, 0, read);
        }
        return new JSObject(output.toString(StandardCharsets.UTF_8.name()));
      }
    } catch (SocketTimeoutException e) {
      throw new IOException("TIMEOUT");
    } finally {
      connection.disconnect();
    }
  }
}
