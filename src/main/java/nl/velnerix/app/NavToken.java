/*
 * Keeps one random per-install token in private shared preferences. sign adds it to intents the
 * app builds. trusted compares an incoming intent's token with it and strips the route extras from
 * any intent that does not match.
 */
package nl.velnerix.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/** Stored secret marking intents this app created itself. */
final class NavToken {
  static final String EXTRA = "navToken";
  private static final String[] EXTRAS = {
    "openSession", "openWorkout", "openModule", "openDiary",
  };

  private NavToken() {}

  static synchronized String get(Context context) {
    SharedPreferences p = context.getSharedPreferences("private_widget", Context.MODE_PRIVATE);
    String token = p.getString(EXTRA, null);
    // 24 random bytes encode to exactly 32 unpadded Base64 characters, so a missing or shorter
    // value is replaced. synchronized stops concurrent first calls from storing two different
    // tokens.
    if (token == null || token.length() < 32) {
      byte[] bytes = new byte[24];
      new SecureRandom().nextBytes(bytes);
      token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
      p.edit().putString(EXTRA, token).apply();
    }
    return token;
  }

  static Intent sign(Context context, Intent intent) {
    return intent.putExtra(EXTRA, get(context));
  }

  /** Checks the intent's token; without a valid token the route extras are removed. */
  static boolean trusted(Context context, Intent intent) {
    if (intent == null) return false;
    String supplied = intent.getStringExtra(EXTRA);
    // MessageDigest.isEqual takes the same time no matter where the bytes differ.
    boolean ok = supplied != null && MessageDigest.isEqual(
      supplied.getBytes(StandardCharsets.UTF_8), get(context).getBytes(StandardCharsets.UTF_8));
    if (!ok) for (String name : EXTRAS) intent.removeExtra(name);
    return ok;
  }
}
