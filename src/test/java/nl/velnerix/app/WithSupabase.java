package nl.velnerix.app;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;

import nl.velnerix.stubs.SupabaseStub;

import org.junit.After;
import org.junit.Before;

/** Runs each test with the Supabase stand-in at the app's supabase_url, and signs in as the web app does. */
public abstract class WithSupabase {
  protected SupabaseStub supabase;

  @Before
  public void startSupabase() throws Exception {
    supabase = SupabaseStub.start(54321);
  }

  @After
  public void stopSupabase() {
    supabase.stop();
  }

  /** Signs up, opens the mailed link and signs in through the bridge; returns the user's id. */
  protected String signIn(WebApp app, String email) throws Exception {
    String account = "{\"email\":\"" + email + "\",\"password\":\"geheim123\"}";
    app.viva("signup", account);
    ((HttpURLConnection) new URL(supabase.lastLink()).openConnection()).getResponseCode();
    return app.viva("login", account).getJSONObject("data").getJSONObject("user").getString("id");
  }

  /** A payload of the web app for today: one food entry, one glass of water and one strength plan. */
  static String payload(int kcal) {
    String today = LocalDate.now().toString();
    return "{\"tracker\":{\"version\":1,\"goals\":{\"kcal\":2000,\"water\":2000},\"entries\":[{\"date\":\"" + today
        + "\",\"quantity\":2,\"perUnit\":{\"kcal\":" + kcal / 2 + ",\"protein\":10}}],\"water\":[{\"date\":\"" + today
        + "\",\"ml\":500}]},\"coaching\":{\"complete\":true,\"plans\":{\"A\":{\"title\":\"Bovenlichaam\"}}}}";
  }
}
