/*
 * Decides which of the app's saved native notifications may still fire, based on a settings JSON
 * object, and removes the rest. enabled reads module switches and the training pause, shouldCancel
 * maps notification id ranges to the settings each range depends on, and cookingPending checks one
 * cooking reminder against its event and the diary entries. cancelDisabled walks every saved id,
 * applies these checks and, for each failure, cancels the alarm, the shown notification and the
 * stored record.
 */
package nl.velnerix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher;

import org.json.JSONArray;
import org.json.JSONObject;

/** Module and training-pause gates for saved native notifications. */
final class ModuleNotifications {
  /**
   * An active training pause turns off only the training module. Null settings or no
   * modulePreferences key means every module is on. Once the key exists, a module is on only if
   * its name is in modulePreferences.enabled, so a missing or non-array list turns every module
   * off.
   */
  static boolean enabled(JSONObject settings, String module) {
    if (settings != null && "training".equals(module) && settings.optJSONObject("trainingPause") != null
        && settings.optJSONObject("trainingPause").optBoolean("active")) return false;
    if (settings == null || !settings.has("modulePreferences")) return true;
    JSONObject modules = settings.optJSONObject("modulePreferences");
    JSONArray enabled = modules == null ? null : modules.optJSONArray("enabled");
    if (enabled == null) return false;
    for (int i = 0; i < enabled.length(); i++) if (module.equals(enabled.optString(i))) return true;
    return false;
  }

  /**
   * Ranges are half-open, e.g. 41000 to 41099. Ids outside every range are never cancelled here.
   * settings may be null.
   */
  static boolean shouldCancel(JSONObject settings, int id) {
    // Cooking reminders need recipes, diary and tracker.cooking.enabled. Pause reminders need an
    // active pause with remind set. Progress and agenda ranges follow their modules, and agenda
    // also needs training. Example: id 30500 during an active training pause is cancelled, because
    // enabled returns false for training.
    if (id >= 41000 && id < 41100) {
      // Nested ternary: null when settings or settings.tracker is missing.
      JSONObject cooking = settings == null ? null : settings.optJSONObject("tracker") == null ? null : settings.optJSONObject("tracker").optJSONObject("cooking");
      return !enabled(settings, "recipes") || !enabled(settings, "diary") || cooking == null || !cooking.optBoolean("enabled");
    }
    if (id >= 9000 && id < 9010) {
      JSONObject pause = settings == null ? null : settings.optJSONObject("trainingPause");
      return pause == null || !pause.optBoolean("active") || !pause.optBoolean("remind");
    }
    if (id >= 8100 && id < 8120) return !enabled(settings, "progress");
    if (id >= 30_000 && id < 35_000) return !enabled(settings, "agenda") || !enabled(settings, "training");
    return false;
  }

  /**
   * A false shouldCancel(settings, 41000) proves that settings, tracker and tracker.cooking are
   * non-null, so the lookups below need no null checks.
   */
  static boolean cookingPending(JSONObject settings, String id, long now) {
    if (shouldCancel(settings, 41000)) return false;
    JSONObject tracker = settings.optJSONObject("tracker");
    JSONArray events = tracker.optJSONObject("cooking").optJSONArray("events");
    JSONArray entries = tracker.optJSONArray("entries");
    if (events == null) return false;
    for (int i = 0; i < events.length(); i++) {
      JSONObject e = events.optJSONObject(i);
      if (e == null || !e.optString("id").equals(id)) continue;
      // A reminder counts only while remind is set, it is not dismissed, cookedAt is not in the
      // future and dueAt is less than a day old. Example: dueAt 1000 and now 86401000 gives 1000 +
      // 86400000 = 86401000, which is <= now, so the reminder is over.
      if (!e.optBoolean("remind") || e.optBoolean("dismissed") || e.optLong("cookedAt") > now
          || e.optLong("dueAt") + 86_400_000L <= now) return false;
      if (entries != null) for (int j = 0; j < entries.length(); j++) {
        JSONObject entry = entries.optJSONObject(j);
        // A diary entry with the same recipe and date ends the reminder if it carries this cook
        // id. Without a cook id, it ends the reminder if it was logged no earlier than 30 minutes
        // before cookedAt.
        if (entry != null && entry.optString("recipeId").equals(e.optString("recipeId"))
            && entry.optString("date").equals(e.optString("date"))
            && (entry.optString("cookId").equals(id) || (!entry.has("cookId") && entry.has("loggedAt")
                && entry.optLong("loggedAt") >= e.optLong("cookedAt") - 30 * 60_000))) return false;
      }
      return true;
    }
    return false;
  }

  static void cancelDisabled(Context context, JSONObject settings) {
    SessionNotifications.restrict(context, settings);
    if (!enabled(settings, "training")) WorkoutNotifications.clear(context);
    NotificationStorage store = new NotificationStorage(context);
    for (String idText : store.getSavedNotificationIds()) {
      int id;
      // Saved ids that are not integers are skipped and stay in storage.
      try { id = Integer.parseInt(idText); } catch (NumberFormatException err) { continue; }
      boolean cancel = shouldCancel(settings, id);
      if (id >= 41000 && id < 41100 && !cancel) {
        JSONObject saved = store.getSavedNotificationAsJSObject(idText);
        JSONObject extra = saved == null ? null : saved.optJSONObject("extra");
        cancel = extra == null || !cookingPending(settings, extra.optString("id"), System.currentTimeMillis());
      }
      if (id >= 9000 && id < 9010 && !cancel) {
        JSONObject saved = store.getSavedNotificationAsJSObject(idText);
        JSONObject extra = saved == null ? null : saved.optJSONObject("extra");
        // settings is non-null here, because shouldCancel returns false for this range only when a
        // trainingPause object exists. The saved token must equal the current pause token.
        JSONObject pause = settings.optJSONObject("trainingPause");
        cancel = extra == null || pause == null || !extra.optString("token").equals(pause.optString("token"));
      }
      if (!cancel) continue;
      // Android 12 and later require a mutability flag when building a PendingIntent.
      // FLAG_NO_CREATE returns null instead of creating one when none exists for this request
      // code.
      int flags = PendingIntent.FLAG_NO_CREATE | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
      PendingIntent pi = PendingIntent.getBroadcast(context, id,
        new Intent(context, TimedNotificationPublisher.class), flags);
      if (pi != null) {
        context.getSystemService(AlarmManager.class).cancel(pi);
        pi.cancel();
      }
      NotificationManagerCompat.from(context).cancel(id);
      store.deleteNotification(idText);
    }
  }
}
