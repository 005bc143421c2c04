package nl.velnerix.app;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import nl.velnerix.stubs.FoodFactsStub;
import nl.velnerix.stubs.SupabaseStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app under Robolectric (the host here) with the stand-ins running, then
 * relays bridge calls, one JSON line each, from the file given or standard input, and prints each
 * answer on a line of its own, calls in order.
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {
  public static void main(String[] args) {
    if (args.length > 0) System.setProperty("velnerix.calls", args[0]);
    Result result = new JUnitCore().run(Request.method(Start.class, "session"));
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void session() throws Exception {
    String calls = System.getProperty("velnerix.calls");
    SupabaseStub supabase = SupabaseStub.start(54321);
    FoodFactsStub food = FoodFactsStub.start();
    try (WebApp app = WebApp.launch();
        BufferedReader input = new BufferedReader(calls == null
          ? new InputStreamReader(System.in, StandardCharsets.UTF_8)
          : new FileReader(calls, StandardCharsets.UTF_8))) {
      for (String line; (line = input.readLine()) != null;) {
        if (line.isBlank()) continue;
        JSONObject call = new JSONObject(line);
        try {
          System.out.println(app.call(call.optString("pluginId", "VivaNative"), call.getString("methodName"),
            call.optJSONObject("options")));
        } catch (IllegalStateException unanswered) { // Capacitor answers nothing to an unknown method
          System.out.println(new JSONObject().put("error", unanswered.getMessage()));
        }
      }
    } finally {
      food.stop();
      supabase.stop();
    }
  }
}
