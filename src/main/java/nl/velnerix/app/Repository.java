/*
 * Keeps one Supabase session per process in private preferences and sends every auth and REST call
 * through send. send adds the apikey header and an optional bearer token, and turns any non-2xx
 * status into ApiFailure. Sign-in stores the token endpoint's answer with keep, and token() renews
 * that session before api and logout use it. The web app's payload reaches the cache in two ways:
 * localSnapshot pushes it and refresh fetches it. Both derive the day and week summaries through
 * cache, and summary and week parse them back for the widgets. A pending flag set by localSnapshot
 * makes refresh keep the local payload instead of fetching.
 */
package nl.velnerix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Supabase sign-in and REST access, and the day and week data cached for the widgets. */
final class Repository {
  /** One worker thread, so sign-in, requests and refreshes run one at a time. */
  static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
  /** Holds one row per account with the web app's payload. */
  private static final String TABLE = "app_state";
  /**
   * Replaced by get whenever it is bound to a different application context.
   */
  private static Repository instance;

  /**
   * Also the source of the preferences file, so the session and cache live with this context.
   */
  private final Context context;
  /**
   * Base prefixed to every path, queries included.
   */
  private final String url;
  /**
   * Sent as the apikey header on every request, signed in or not.
   */
  private final String key;

  private Repository(Context context) {
    this.context = context;
    url = context.getString(R.string.supabase_url);
    key = context.getString(R.string.supabase_key);
  }

  /** One instance per process, bound to the application context. */
  static synchronized Repository get(Context context) {
    // Comparing identity means a fresh Application, as each Robolectric test gets, yields a fresh
    // Repository instead of one holding a stale context.
    Context app = context.getApplicationContext();
    if (instance == null || instance.context != app) instance = new Repository(app);
    return instance;
  }

  /**
   * Session, payload, summaries and status share this one file, so the clear in logout drops them
   * together.
   */
  private SharedPreferences prefs() {
    return context.getSharedPreferences("repository", Context.MODE_PRIVATE);
  }

  /* ------------------------------- sign-in ------------------------------ */

  JSONObject signup(String email, String password, String language) throws Exception {
    // The language travels under "data", the sign-up's user metadata.
    JSONObject body = new JSONObject().put("email", email).put("password", password)
      .put("data", new JSONObject().put("language", language));
    try {
      // Sent without a token, and the answer is not stored with keep; AuthFeedback turns it into
      // the result the bridge returns.
      return AuthFeedback.pendingResult(new JSONObject(send("POST", "/auth/v1/signup", body, null)));
    } catch (ApiFailure failure) {
      // Signing up an address that already has an account answers the "existing" result instead of
      // failing.
      if (AuthFeedback.existing(failure.apiCode)) return AuthFeedback.existingResult();
      // The message comes from AuthFeedback using the API code and HTTP status, with this text as
      // its fallback.
      throw feedback(failure, "Account aanmaken is niet gelukt. Probeer het later opnieuw.");
    }
  }

  void resendConfirmation(String email) throws Exception {
    try {
      // Returns nothing on success; only a failure reaches the caller.
      send("POST", "/auth/v1/resend", new JSONObject().put("type", "signup").put("email", email), null);
    } catch (ApiFailure failure) {
      throw feedback(failure, "Bevestigingsmail versturen is niet gelukt. Probeer het later opnieuw.");
    }
  }

  void login(String email, String password, String site) throws Exception {
    try {
      // The site goes URL-encoded into redirect_to, and the password grant's session is stored as
      // soon as it answers.
      keep(new JSONObject(send("POST", "/auth/v1/token?grant_type=password&redirect_to="
        + URLEncoder.encode(site, "UTF-8"), new JSONObject().put("email", email).put("password", password), null)));
    } catch (ApiFailure failure) {
      throw feedback(failure, "Inloggen is niet gelukt. Probeer het later opnieuw.");
    }
  }

  private static Exception feedback(ApiFailure failure, String fallback) {
    // A plain Exception carrying a user-facing message, so callers never see the raw ApiFailure.
    return new Exception(AuthFeedback.message(failure.apiCode, failure.code, fallback));
  }

  /** Stores a session from the token endpoint; expires_at is in seconds. */
  private void keep(JSONObject session) throws Exception {
    // expires_at is seconds since the epoch and becomes milliseconds. Without it the expiry is now
    // plus expires_in, defaulting to 3600 s, so T gives T + 3,600,000 ms.
    long expires = session.has("expires_at") ? session.getLong("expires_at") * 1000
      : System.currentTimeMillis() + session.optLong("expires_in", 3600) * 1000;
    // Each getString or getJSONObject runs before apply and throws if its field is absent, so an
    // incomplete session stores nothing.
    prefs().edit().putString("access", session.getString("access_token"))
      .putString("refresh", session.getString("refresh_token"))
      .putLong("expires", expires)
      .putString("user", session.getJSONObject("user").toString()).apply();
  }

  boolean signedIn() {
    // Tells nothing about expiry; token() renews an expired access token as long as the refresh
    // token is kept.
    return prefs().getString("refresh", null) != null;
  }

  Object user() {
    try {
      String user = prefs().getString("user", null);
      // JSONObject.NULL instead of null, so the bridge can report a signed-out session as a JSON
      // null user.
      return user == null ? JSONObject.NULL : new JSONObject(user);
    } catch (Exception e) {
      return JSONObject.NULL;
    }
  }

  /** The signed-in user's id, or "" when signed out. */
  String account() {
    Object user = user();
    return user instanceof JSONObject ? ((JSONObject) user).optString("id", "") : "";
  }

  /** The access token, renewed with the refresh token when it expires within a minute. */
  private synchronized String token() throws Exception {
    String refresh = prefs().getString("refresh", null);
    if (refresh == null) return null;
    // Renews once the expiry is under 60 s away. For example, expires 1,000,000 and now 950,000
    // gives 940,000 < 950,000, so it renews. Synchronized so concurrent callers never spend the
    // same refresh token twice.
    if (prefs().getLong("expires", 0) - 60_000L < System.currentTimeMillis()) {
      // The renewal itself carries no bearer token; a failure throws out of token() and so out of
      // api.
      keep(new JSONObject(send("POST", "/auth/v1/token?grant_type=refresh_token",
        new JSONObject().put("refresh_token", refresh), null)));
    }
    return prefs().getString("access", null);
  }

  /** Ends the session at Supabase where possible, then forgets it and the cached widget data. */
  void logout() {
    try {
      // May renew first; any failure, network or refused, still ends in the local sign-out below.
      String token = token();
      if (token != null) send("POST", "/auth/v1/logout", null, token);
    } catch (Exception ignored) {
      // Signed out on this device all the same.
    }
    prefs().edit().clear().apply();
  }

  /* --------------------------------- API -------------------------------- */

  /** Relays a request of the web app; a non-2xx answer throws ApiFailure. */
  Object api(String path, String method, JSONObject body) throws Exception {
    // The token is null when signed out, and send then omits the Authorization header. A blank
    // answer, such as a POST without a returned row, becomes JSONObject.NULL; otherwise
    // JSONTokener yields an object, an array or a bare value.
    String text = send(method, path, body, token());
    return text.trim().isEmpty() ? JSONObject.NULL : new JSONTokener(text).nextValue();
  }

  private String send(String method, String path, JSONObject body, String token) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
    // 10 s to connect, 15 s to read; timeouts surface as IOException.
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(15000);
    connection.setRequestMethod(method);
    connection.setRequestProperty("apikey", key);
    connection.setRequestProperty("Accept", "application/json");
    if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
    try {
      // GET and other calls without a body skip output entirely, so no Content-Type is sent.
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      // Performs the request; an unreachable host throws IOException here instead of giving a
      // status.
      int status = connection.getResponseCode();
      // Statuses of 400 and up carry their body on the error stream, which can be null, leaving
      // text empty.
      InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      String text = "";
      if (stream != null) try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        // Bytes are gathered first and decoded once, so UTF-8 characters split across 4 KB chunks
        // decode intact.
        for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
        text = output.toString(StandardCharsets.UTF_8.name());
      }
      // Any status outside 2xx fails, including those below 400 read from the input stream.
      if (status < 200 || status >= 300) throw ApiFailure.from(status, text, path);
      return text;
    } finally {
      // Runs on success and on every throw above.
      connection.disconnect();
    }
  }

  /* ------------------------------ widget data --------------------------- */

  /** Stores the web app's snapshot for the signed-in account and applies its notification gates. */
  void localSnapshot(String account, JSONObject payload, boolean pending) throws Exception {
    // An empty account, or one that isn't the signed-in user (account() is "" when signed out), is
    // ignored without error.
    if (account.isEmpty() || !account.equals(account())) return;
    // pending is stored next to the payload so refresh knows whether the local copy is still
    // unsaved.
    cache(payload).putBoolean("pending", pending).apply();
    ModuleNotifications.cancelDisabled(context, payload);
  }

  /** Fetches the account's stored payload, unless a local one is still unsaved; false on failure. */
  boolean refresh() {
    // Signed out answers false without touching the network or the cache.
    if (!signedIn()) return false;
    try {
      JSONObject payload = null;
      String local = prefs().getString("payload", null);
      // A pending local payload wins and no request is made; the pending flag stays as it was.
      if (prefs().getBoolean("pending", false) && local != null) payload = new JSONObject(local);
      else {
        // Asks PostgREST for only the payload column of the signed-in user's row.
        Object rows = api("/rest/v1/" + TABLE + "?select=payload&user_id=eq."
          + URLEncoder.encode(account(), "UTF-8"), "GET", null);
        // An empty array or a row without payload leaves payload null, and cache then drops the
        // stored payload and summarises nothing.
        JSONObject row = rows instanceof JSONArray ? ((JSONArray) rows).optJSONObject(0) : null;
        if (row != null) payload = row.optJSONObject("payload");
      }
      cache(payload).apply();
      ModuleNotifications.cancelDisabled(context, payload);
      return true;
    } catch (Exception error) {
      // Only the status changes, so the last cached summaries stay readable after a failed
      // refresh.
      prefs().edit().putString("status", "Niet ververst").apply();
      return false;
    }
  }

  /** Today's summaries of the payload, with the fetch time set and the status cleared. */
  private SharedPreferences.Editor cache(JSONObject payload) throws Exception {
    // ISO date in the device's zone at cache time; the summaries stay tied to that day until the
    // next cache.
    String today = LocalDate.now().toString();
    // Returned unapplied so localSnapshot can add pending and commit everything in one apply.
    return prefs().edit()
      .putString("payload", payload == null ? null : payload.toString())
      .putString("summary", DaySummary.fromPayload(payload, today).json().toString())
      .putString("week", WeekSummary.fromPayload(payload, today).json().toString())
      .putLong("fetched", System.currentTimeMillis())
      .putString("status", "");
  }

  DaySummary summary() {
    try {
      String summary = prefs().getString("summary", null);
      // null when nothing is cached yet or the stored text no longer parses.
      return summary == null ? null : DaySummary.cached(new JSONObject(summary));
    } catch (Exception e) {
      return null;
    }
  }

  WeekSummary week() {
    try {
      String week = prefs().getString("week", null);
      // Same null rules as summary.
      return week == null ? null : WeekSummary.cached(new JSONObject(week));
    } catch (Exception e) {
      return null;
    }
  }

  long fetched() {
    // 0 when no payload was ever cached.
    return prefs().getLong("fetched", 0);
  }

  String status() {
    // Empty after every successful cache, "Niet ververst" after a failed refresh.
    return prefs().getString("status", "");
  }
}
