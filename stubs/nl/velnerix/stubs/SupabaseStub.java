package nl.velnerix.stubs;

import static nl.velnerix.stubs.StubHttp.query;
import static nl.velnerix.stubs.StubHttp.reply;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Supabase (GoTrue sign-in and a PostgREST-like store), not the real service: a small
 * in-memory HTTP server on this machine that the app reaches through R.string.supabase_url. It signs
 * up unconfirmed users, prints the confirmation link (its stand-in for the mail) on stderr, grants
 * password and refresh-token sessions, logs out, and keeps each user's rows under /rest/v1/TABLE.
 */
public final class SupabaseStub {
  private final HttpServer server;
  private final Map<String, JSONObject> users = new HashMap<>(); // by e-mail
  private final Map<String, String> passwords = new HashMap<>(); // by e-mail
  private final Map<String, String> links = new HashMap<>(); // confirmation token -> e-mail
  private final Map<String, String> access = new HashMap<>(); // access token -> e-mail
  private final Map<String, String> refresh = new HashMap<>(); // refresh token -> e-mail
  private final Map<String, List<JSONObject>> tables = new HashMap<>();
  private final String base;
  /** Lifetime of new access tokens in seconds. */
  public volatile long expiresIn = 3600;
  /** How many refresh-token grants were answered. */
  public volatile int renewals;
  private String lastLink;

  private SupabaseStub(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    base = "http://localhost:" + port;
    server.createContext("/", this::handle);
    server.start();
  }

  public static SupabaseStub start(int port) throws IOException {
    return new SupabaseStub(port);
  }

  public void stop() {
    server.stop(0);
  }

  /** The last confirmation link sent, as the user would find it in the mail. */
  public synchronized String lastLink() {
    return lastLink;
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      if (path.equals("/auth/v1/verify")) {
        String email = links.remove(query.getOrDefault("token", ""));
        if (email == null) { reply(exchange, 403, error(403, "otp_expired", "Email link is invalid or has expired")); return; }
        users.get(email).put("email_confirmed_at", now());
        reply(exchange, 200, new JSONObject().put("confirmed", email));
        return;
      }
      if (exchange.getRequestHeaders().getFirst("apikey") == null) {
        reply(exchange, 401, new JSONObject().put("message", "No API key found in request"));
        return;
      }
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String method = exchange.getRequestMethod();
      String bearer = exchange.getRequestHeaders().getFirst("Authorization");
      // Access tokens here are random UUIDs that stay valid until logout, whatever expiresIn says,
      // unlike Supabase, which issues signed JWTs that stop working once they expire.
      String user = bearer == null ? null : access.get(bearer.replaceFirst("^Bearer ", ""));
      if (path.startsWith("/auth/v1/")) auth(exchange, path.substring(9), query, body, bearer, user);
      else if (path.startsWith("/rest/v1/") && user == null)
        reply(exchange, 401, new JSONObject().put("code", "PGRST301").put("message", "JWT invalid"));
      else if (path.startsWith("/rest/v1/")) rest(exchange, method, path.substring(9), query, body, users.get(user).getString("id"));
      else reply(exchange, 404, new JSONObject().put("message", "Not found"));
    } catch (Exception error) {
      reply(exchange, 400, error(400, "bad_json", String.valueOf(error.getMessage())));
    }
  }

  private void auth(HttpExchange exchange, String action, Map<String, String> query, String body,
      String bearer, String user) throws Exception {
    JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
    String email = in.optString("email").trim().toLowerCase();
    if (action.equals("signup")) {
      if (!email.matches("[^@\\s]+@[^@\\s]+\\.[a-z]{2,}")) {
        reply(exchange, 400, error(400, "email_address_invalid", "Email address is invalid"));
      } else if (in.optString("password").length() < 8) {
        reply(exchange, 422, error(422, "weak_password", "Password should be at least 8 characters."));
      } else if (users.containsKey(email)) {
        reply(exchange, 422, error(422, "user_already_exists", "User already registered"));
      } else {
        String id = UUID.randomUUID().toString();
        JSONObject created = new JSONObject().put("id", id).put("email", email).put("created_at", now())
          .put("user_metadata", in.optJSONObject("data") == null ? new JSONObject() : in.getJSONObject("data"))
          .put("identities", new JSONArray().put(new JSONObject().put("user_id", id).put("provider", "email")));
        users.put(email, created);
        passwords.put(email, in.getString("password"));
        mail(email);
        reply(exchange, 200, created);
      }
    } else if (action.equals("resend")) {
      if (users.containsKey(email) && !users.get(email).has("email_confirmed_at")) mail(email);
      reply(exchange, 200, new JSONObject());
    } else if (action.equals("token") && "password".equals(query.get("grant_type"))) {
      if (!users.containsKey(email) || !passwords.get(email).equals(in.optString("password"))) {
        reply(exchange, 400, error(400, "invalid_credentials", "Invalid login credentials"));
      } else if (!users.get(email).has("email_confirmed_at")) {
        reply(exchange, 400, error(400, "email_not_confirmed", "Email not confirmed"));
      } else reply(exchange, 200, session(email));
    } else if (action.equals("token") && "refresh_token".equals(query.get("grant_type"))) {
      String owner = refresh.remove(in.optString("refresh_token"));
      if (owner == null) reply(exchange, 400, error(400, "refresh_token_not_found", "Invalid Refresh Token"));
      else { renewals++; reply(exchange, 200, session(owner)); }
    } else if (action.equals("logout") && user != null) {
      access.remove(bearer.replaceFirst("^Bearer ", ""));
      refresh.values().removeIf(user::equals);
      reply(exchange, 204, null);
    } else if (action.equals("logout")) {
      reply(exchange, 401, error(401, "no_authorization", "This endpoint requires a valid Bearer token"));
    } else reply(exchange, 404, error(404, "not_found", "Not found"));
  }

  private void mail(String email) {
    String token = UUID.randomUUID().toString();
    links.put(token, email);
    lastLink = base + "/auth/v1/verify?type=signup&token=" + token;
    System.err.println("[supabase stand-in] confirmation mail for " + email + ": " + lastLink);
  }

  private JSONObject session(String email) throws Exception {
    String token = UUID.randomUUID().toString();
    String renew = UUID.randomUUID().toString();
    access.put(token, email);
    refresh.put(renew, email);
    return new JSONObject().put("access_token", token).put("token_type", "bearer")
      .put("expires_in", expiresIn).put("expires_at", System.currentTimeMillis() / 1000 + expiresIn)
      .put("refresh_token", renew).put("user", users.get(email));
  }

  /** The signed-in user's rows of one table: GET, POST, PATCH and DELETE, with col=eq.value filters. */
  private void rest(HttpExchange exchange, String method, String table, Map<String, String> query,
      String body, String userId) throws Exception {
    // A table name that was never used is created empty here, unlike PostgREST, which answers with
    // an error for a relation that does not exist.
    List<JSONObject> rows = tables.computeIfAbsent(table, name -> new ArrayList<>());
    if (method.equals("POST")) {
      Object value = new JSONArray("[" + body + "]").get(0);
      JSONArray added = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
      for (int i = 0; i < added.length(); i++) {
        JSONObject row = added.getJSONObject(i);
        if (!row.has("user_id")) row.put("user_id", userId);
        if (!userId.equals(row.optString("user_id"))) {
          reply(exchange, 403, new JSONObject().put("code", "42501").put("message", "row-level security"));
          return;
        }
        rows.add(row);
      }
      reply(exchange, 201, null);
      return;
    }
    List<JSONObject> matched = new ArrayList<>();
    // Every table is filtered to rows whose user_id equals the caller's id, as if each had that
    // one row-level security policy; real PostgREST applies only the policies defined in the
    // database.
    for (JSONObject row : rows) if (userId.equals(row.optString("user_id")) && matches(row, query)) matched.add(row);
    if (method.equals("GET")) {
      JSONArray result = new JSONArray();
      String select = query.getOrDefault("select", "*");
      for (JSONObject row : matched) {
        JSONObject picked = select.equals("*") ? row : new JSONObject();
        // The select list is only split on commas here, so PostgREST features such as renamed
        // columns or embedded related tables are not supported.
        if (picked != row) for (String column : select.split(",")) picked.put(column, row.opt(column));
        result.put(picked);
      }
      reply(exchange, 200, result);
    } else if (method.equals("PATCH")) {
      JSONObject changes = new JSONObject(body);
      for (JSONObject row : matched) for (java.util.Iterator<String> it = changes.keys(); it.hasNext();) {
        String column = it.next();
        row.put(column, changes.get(column));
      }
      reply(exchange, 204, null);
    } else if (method.equals("DELETE")) {
      rows.removeAll(matched);
      reply(exchange, 204, null);
    } else reply(exchange, 405, new JSONObject().put("message", "Method not allowed"));
  }

  private static boolean matches(JSONObject row, Map<String, String> query) {
    for (Map.Entry<String, String> filter : query.entrySet()) {
      // Filters with any operator other than eq are skipped here, so they match every row, unlike
      // PostgREST, which applies operators such as neq, gt or in.
      if (!filter.getValue().startsWith("eq.")) continue;
      if (!String.valueOf(row.opt(filter.getKey())).equals(filter.getValue().substring(3))) return false;
    }
    return true;
  }

  private static JSONObject error(int status, String code, String message) {
    return new JSONObject(Map.of("code", status, "error_code", code, "msg", message));
  }

  private static String now() {
    return java.time.Instant.now().toString();
  }
}
