/*
 * Turns a failed HTTP response into an IOException that carries the status, a code read from the
 * JSON body, and whether the failure counts as an authentication problem.
 */
package nl.velnerix.app;

import java.io.IOException;

import org.json.JSONObject;

final class ApiFailure extends IOException {
  final int code;
  final String apiCode;
  final boolean authentication;
  ApiFailure(int status, String code, boolean auth) {
    super("HTTP " + status);
    this.code = status;
    // Codes that are not 1 to 64 letters, digits or underscores become UNKNOWN; a body that fails
    // to parse leaves code empty, so it ends up here too.
    this.apiCode = code == null || !code.matches("[A-Za-z0-9_]{1,64}") ? "UNKNOWN" : code;
    this.authentication = auth;
  }

  static ApiFailure from(int status, String body, String path) {
    String code = "";
    try {
      JSONObject response = new JSONObject(body);
      code = response.optString("message", "").equals("health_consent_required")
          ? "HEALTH_CONSENT_REQUIRED"
          : response.has("error_code") ? response.optString("error_code", "") : response.optString("code", "");
    } catch (Exception ignored) {}
    boolean auth = status == 401
        || (path.startsWith("/auth/v1/") && (status == 400 || status == 403));
    return new ApiFailure(status, code, auth);
  }
}
