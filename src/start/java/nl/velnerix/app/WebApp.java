package nl.velnerix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web app's side of the bridge under Robolectric: launches MainActivity as Android does, posts
 * each call to Capacitor's message handler as the web app does, and reads the answer that the bridge
 * evaluates in the web view.
 */
public final class WebApp implements AutoCloseable {
  private static final String ANSWER = "window.Capacitor.fromNative(";
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final ShadowWebView web;
  private final MessageHandler handler;
  private int calls;

  private WebApp() {
    // Capacitor's Bridge checks the installed WebView version; Robolectric reports none by default.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "140.0.7339.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    WebView view = activity.getBridge().getWebView();
    web = shadowOf(view);
    handler = (MessageHandler) web.getJavascriptInterface("androidBridge");
  }

  public static WebApp launch() {
    return new WebApp();
  }

  /** Posts one call and waits for its answer: {callbackId, pluginId, methodName, success, data|error}. */
  public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
    String id = String.valueOf(++calls);
    handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
      .put("methodName", method).put("options", options == null ? new JSONObject() : options).toString());
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    long deadline = System.currentTimeMillis() + 30_000;
    while (System.currentTimeMillis() < deadline) {
      // One task at a time, so that no answer is overwritten by a later script.
      if (main.isIdle()) Thread.sleep(2);
      else main.runOneTask();
      String js = web.getLastEvaluatedJavascript();
      if (js != null && js.startsWith(ANSWER)) {
        JSONObject answer = new JSONObject(js.substring(ANSWER.length(), js.length() - 1));
        if (id.equals(answer.optString("callbackId"))) return answer;
      }
    }
    throw new IllegalStateException("No answer to " + plugin + "." + method);
  }

  /** Calls VivaNative with options given as JSON text. */
  public JSONObject viva(String method, String options) throws Exception {
    return call("VivaNative", method, new JSONObject(options));
  }

  @Override
  public void close() {
    controller.close();
  }
}
