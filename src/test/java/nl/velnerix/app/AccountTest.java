package nl.velnerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 5 to 8: sign-up, sign-in, relayed requests and the day's snapshot, against the Supabase stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends WithSupabase {
  private static String message(JSONObject answer) throws Exception {
    // Asserting failure first means a call that unexpectedly succeeds fails the test here, not on
    // a missing error field.
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  @Test
  public void signUpAndResendConfirmation() throws Exception {
    try (WebApp app = WebApp.launch()) {
      // Reused below for the duplicate sign-up and the resend.
      String ann = "{\"email\":\"ann@example.nl\",\"password\":\"geheim123\",\"language\":\"nl\"}";
      assertEquals("confirmation", app.viva("signup", ann).getJSONObject("data").getString("status"));
      // A sign-up without a language still needs confirmation.
      assertEquals("confirmation", app.viva("signup", "{\"email\":\"bob@example.nl\",\"password\":\"geheim123\"}")
          .getJSONObject("data").getString("status"));
      // The same address again answers "existing" with success instead of an error.
      assertEquals("existing", app.viva("signup", ann).getJSONObject("data").getString("status"));
      assertEquals("Kies een sterker wachtwoord. Gebruik minimaal 8 tekens.",
          message(app.viva("signup", "{\"email\":\"cor@example.nl\",\"password\":\"kort\"}")));
      String link = supabase.lastLink();
      assertTrue(app.viva("resendConfirmation", ann).getBoolean("success"));
      assertNotEquals(link, supabase.lastLink());
    }
  }

  @Test
  public void signInSessionAndSignOut() throws Exception {
    try (WebApp app = WebApp.launch()) {
      // signIn answers the new user's id, compared against the session's user.
      String id = signIn(app, "dirk@example.nl");
      assertEquals(id, app.viva("session", "{}").getJSONObject("data").getJSONObject("user").getString("id"));
      assertTrue(app.viva("logout", "{}").getBoolean("success"));
      // After logout the session's user is a JSON null, not an absent field.
      assertTrue(app.viva("session", "{}").getJSONObject("data").isNull("user"));
      assertEquals("Inloggen lukt niet. Controleer e-mailadres en wachtwoord.",
          message(app.viva("login", "{\"email\":\"dirk@example.nl\",\"password\":\"verkeerd1\"}")));
    }
  }

  @Test
  public void relaysRequestsAndTheirFailures() throws Exception {
    try (WebApp app = WebApp.launch()) {
      // Signed out, no bearer token is sent; the 401 surfaces with its status and an
      // authentication flag in the error data.
      JSONObject anonymous = app.viva("request", "{\"path\":\"/rest/v1/notes\"}");
      assertEquals("API_REQUEST_FAILED", message(anonymous));
      assertEquals("{\"status\":401,\"authentication\":true}", anonymous.getJSONObject("error").getJSONObject("data").toString());
      signIn(app, "eva@example.nl");
      // The POST returns no body, so its data is null.
      assertTrue(app.viva("request", "{\"path\":\"/rest/v1/notes\",\"method\":\"POST\",\"body\":{\"text\":\"hallo\"}}")
          .getJSONObject("data").isNull("data"));
      assertEquals("[{\"text\":\"hallo\"}]", app.viva("request", "{\"path\":\"/rest/v1/notes?select=text\"}")
          .getJSONObject("data").getJSONArray("data").toString());
      supabase.stop();
      assertEquals("NETWORK_UNAVAILABLE", message(app.viva("request", "{\"path\":\"/rest/v1/notes\"}")));
    }
  }

  @Test
  public void snapshotIsCachedForTheSignedInAccountOnly() throws Exception {
    try (WebApp app = WebApp.launch()) {
      String id = signIn(app, "fien@example.nl");
      Repository repo = Repository.get(RuntimeEnvironment.getApplication());
      // A snapshot for another account leaves the cache empty.
      app.viva("snapshot", "{\"account\":\"someone-else\",\"payload\":" + payload(500) + "}");
      assertNull(repo.summary());
      app.viva("snapshot", "{\"account\":\"" + id + "\",\"payload\":" + payload(500) + "}");
      assertEquals(500, repo.summary().kcal, 0);
      assertEquals(500, repo.summary().water, 0);
      assertEquals("Bovenlichaam", repo.week().tasks.get(0).name);
    }
  }

  @Test
  public void refreshKeepsAPendingPayloadAndRenewsTheToken() throws Exception {
    // With 1 s expiry and the 60 s margin in token(), every api call renews first. The request
    // makes renewals 1, and the pending refresh fetches nothing. The later refresh makes it 2.
    supabase.expiresIn = 1; // every request renews the session first
    try (WebApp app = WebApp.launch()) {
      String id = signIn(app, "gijs@example.nl");
      app.viva("request", "{\"path\":\"/rest/v1/app_state\",\"method\":\"POST\",\"body\":{\"payload\":" + payload(800) + "}}");
      assertEquals(1, supabase.renewals);
      Repository repo = Repository.get(RuntimeEnvironment.getApplication());
      // Pending keeps the local 500 although the stored row holds 800.
      app.viva("snapshot", "{\"account\":\"" + id + "\",\"pending\":true,\"payload\":" + payload(500) + "}");
      assertTrue(repo.refresh());
      assertEquals(500, repo.summary().kcal, 0);
      // Not pending, so refresh fetches the stored 800.
      app.viva("snapshot", "{\"account\":\"" + id + "\",\"pending\":false,\"payload\":" + payload(500) + "}");
      assertTrue(repo.refresh());
      assertEquals(800, repo.summary().kcal, 0);
      assertEquals(2, supabase.renewals);
      supabase.stop();
      // A failed refresh reports false and sets the status but keeps the 800 summary.
      assertFalse(repo.refresh());
      assertEquals("Niet ververst", repo.status());
      assertEquals(800, repo.summary().kcal, 0);
    }
  }
}
