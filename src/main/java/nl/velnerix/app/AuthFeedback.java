/*
 * Builds the result objects and the Dutch user messages for sign-up and sign-in outcomes. It
 * recognises error codes that mean the account already exists, derives a pending-confirmation
 * result from the returned user, and maps error codes and HTTP status to the text shown to the
 * user.
 */
package nl.velnerix.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AuthFeedback {
  static boolean existing(String code) {
    return "user_already_exists".equals(code) || "email_exists".equals(code);
  }

  static JSONObject existingResult() throws JSONException {
    return new JSONObject()
        .put("user", JSONObject.NULL)
        .put("confirmation", false)
        .put("status", "existing");
  }

  /**
   * Rejects a user without a non-empty id; an identities array that is present but empty reports
   * existing_or_invited, while an absent or non-empty array reports confirmation.
   */
  static JSONObject pendingResult(JSONObject user) throws Exception {
    if (user.optString("id", "").isEmpty()) throw new Exception("Ongeldige aanmeldreactie. Probeer later opnieuw.");
    JSONArray identities = user.optJSONArray("identities");
    return new JSONObject()
        .put("user", JSONObject.NULL)
        .put("confirmation", true)
        .put("status", identities != null && identities.length() == 0 ? "existing_or_invited" : "confirmation");
  }

  /**
   * code must not be null, since switching on a null String throws NullPointerException; unmatched
   * codes fall back on status, with 429 and then any status of 500 or more getting fixed texts and
   * everything else returning fallback.
   */
  static String message(String code, int status, String fallback) {
    switch (code) {
      case "signup_disabled":
        return "Nieuwe accounts zijn nog niet ingeschakeld.";
      case "over_email_send_rate_limit":
        return "Er zijn te veel e-mails aangevraagd. Wacht even en probeer later opnieuw.";
      case "email_address_invalid":
        return "Controleer of je e-mailadres klopt.";
      case "weak_password":
        return "Kies een sterker wachtwoord. Gebruik minimaal 8 tekens.";
      case "invalid_credentials":
        return "Inloggen lukt niet. Controleer e-mailadres en wachtwoord.";
      case "email_not_confirmed":
        return "Bevestig eerst je e-mailadres. Je kunt hieronder een nieuwe bevestigingsmail aanvragen.";
      case "email_address_not_authorized":
        return "De mailservice staat dit e-mailadres nog niet toe. De beheerder moet de e-mailinstellingen controleren.";
      default:
        if (status == 429) return "Te veel pogingen. Wacht even en probeer opnieuw.";
        if (status >= 500) return "De aanmeldservice kan je verzoek nu niet verwerken. Probeer later opnieuw.";
        return fallback;
    }
  }
}
