/*
 * Hosts the Capacitor web app edge to edge, padding the content view by the system bars, display
 * cutouts and keyboard, and colouring the window light or dark as set through setDarkSurface. Back
 * presses and navigation intents are passed to the page as JavaScript calls and custom events.
 * applySystemBars runs again on resume, on focus and on configuration changes to reapply the bar
 * styling.
 */
package nl.velnerix.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public final class MainActivity extends BridgeActivity {
  private View content;
  private boolean darkSurface = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Capacitor needs custom plugins registered before super.onCreate creates the bridge.
    registerPlugin(VivaNativePlugin.class);
    super.onCreate(savedInstanceState);
    NotificationChannels.ensure(this);
    content = findViewById(android.R.id.content);
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    applySystemBars();
    // Padding the content view and consuming the insets stops the WebView from receiving them
    // again; its own padding is zeroed below.
    ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
      int mask = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime();
      Insets bars = insets.getInsets(mask);
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return WindowInsetsCompat.CONSUMED;
    });
    if (bridge != null) {
      bridge.getWebView().setPadding(0, 0, 0, 0);
      getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
          bridge.getWebView().evaluateJavascript("window.VivaNativeBack ? window.VivaNativeBack() : false", result -> {
            // The result arrives JSON-encoded, so only a page handler returning true keeps the app
            // open; anything else, including a missing handler, sends the task to the background.
            if (!"true".equals(result)) moveTaskToBack(true);
          });
        }
      });
    }
    ViewCompat.requestApplyInsets(content);
  }

  public void setDarkSurface(boolean enabled) {
    darkSurface = enabled;
    applySystemBars();
  }

  private void applySystemBars() {
    Window window = getWindow();
    int color = Color.parseColor(darkSurface ? "#063D48" : "#F4F8F8");
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    // The bars are transparent, so the window and content background colour shows behind them;
    // light bar icons are requested only for the light surface.
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);
    window.setBackgroundDrawable(new ColorDrawable(color));
    if (content != null) content.setBackgroundColor(color);
    // The contrast enforcement setters exist only from API 29, hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.setStatusBarContrastEnforced(false);
      window.setNavigationBarContrastEnforced(false);
    }
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
    controller.setAppearanceLightStatusBars(!darkSurface);
    controller.setAppearanceLightNavigationBars(!darkSurface);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) applySystemBars();
  }

  @Override
  public void onResume() {
    super.onResume();
    applySystemBars();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Posted to the WebView's thread to call the page's LivuTheme.askNative hook, if present,
    // after the configuration change.
    if (bridge != null && bridge.getWebView() != null) bridge.getWebView().post(() ->
      bridge.getWebView().evaluateJavascript("window.LivuTheme&&LivuTheme.askNative&&LivuTheme.askNative()", null));
    applySystemBars();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    NavToken.trusted(this, intent);
    setIntent(intent);
    // openSession is quoted into a JS string literal and parsed there, so it must hold JSON text;
    // openWorkout is passed on as a plain string.
    if (bridge != null && intent.hasExtra("openSession")) {
      String json = JSONObject.quote(intent.getStringExtra("openSession"));
      bridge.getWebView().evaluateJavascript(
        "window.VivaRequestedSession=JSON.parse(" + json + ");"
          + "window.dispatchEvent(new CustomEvent('velnerix-resume-session',{detail:window.VivaRequestedSession}))", null);
      // Removes the handled extra from the intent stored by setIntent, so later reads of getIntent
      // no longer see it.
      intent.removeExtra("openSession");
    }
    if (bridge != null && intent.hasExtra("openWorkout")) {
      String json = JSONObject.quote(intent.getStringExtra("openWorkout"));
      bridge.getWebView().evaluateJavascript("window.VivaRequestedWorkout=" + json
        + ";window.dispatchEvent(new CustomEvent('velnerix-resume-workout',{detail:" + json + "}))", null);
      intent.removeExtra("openWorkout");
    }
    if (bridge != null && intent.hasExtra("openModule")) {
      String module = intent.getStringExtra("openModule");
      // Unknown or missing modules fall back to home, so only these fixed words are spliced into
      // the quoted script.
      if (module == null || !module.matches("^(diary|water|home|tasks|plan|agenda|progress)$")) module = "home";
      bridge.getWebView().evaluateJavascript("window.dispatchEvent(new CustomEvent('velnerix-open-module',{detail:'" + module + "'}))", null);
    }
    if (bridge != null && intent.getBooleanExtra("openDiary", false)) bridge.getWebView().evaluateJavascript("window.dispatchEvent(new Event('vivafit-open-diary'))", null);
  }
}
