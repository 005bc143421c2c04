/*
 * Launches MainActivity through WebApp and checks what start-up leaves behind: the bridge plugins,
 * the notification channels, and the back key relayed to the web app. Intents signed with NavToken
 * become web events and launch data, while unsigned or forged ones are dropped. The device-setting
 * calls are checked against states set on Robolectric's shadows.
 */
package nl.velnerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 1, 2 and 13: the start, opening the app at a place, and the device settings. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * The same Application the launched app uses, so shadow settings made on it reach the app.
   */
  private final Application context = RuntimeEnvironment.getApplication();

  @Test
  public void startsWithPluginsChannelsAndBackKey() throws Exception {
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    // Outdated channels made before launch, which start-up must remove; neither appears in the set
    // below.
    notifications.createNotificationChannel(new NotificationChannel("velnerix_rest", "old", NotificationManager.IMPORTANCE_HIGH));
    NotificationChannel v2 = new NotificationChannel("velnerix_cooking_timers_v2", "v2", NotificationManager.IMPORTANCE_LOW);
    v2.enableVibration(false);
    notifications.createNotificationChannel(v2);
    try (WebApp app = WebApp.launch()) {
      assertNotNull(app.activity.getBridge().getPlugin("VivaNative"));
      assertNotNull(app.activity.getBridge().getPlugin("LocalNotifications"));
      Set<String> channels = new TreeSet<>();
      for (NotificationChannel channel : notifications.getNotificationChannels()) channels.add(channel.getId());
      // Left out so the set holds only the app's own channels.
      channels.remove("default"); // the Local Notifications plugin's own
      assertEquals(Set.of("velnerix_reminders", "velnerix_sessions", "velnerix_workout", "velnerix_rest_v2",
          "velnerix_rest_quiet", "velnerix_cooking_timers_v3"), channels);
      NotificationChannel v3 = notifications.getNotificationChannel(NotificationChannels.COOKING);
      // The current cooking channel is low importance without vibration.
      assertEquals(NotificationManager.IMPORTANCE_LOW, v3.getImportance());
      assertFalse(v3.shouldVibrate());

      // Back asks the web app first; its answer decides the outcome.
      app.activity.getOnBackPressedDispatcher().onBackPressed();
      assertEquals("window.VivaNativeBack ? window.VivaNativeBack() : false", app.web.getLastEvaluatedJavascript());
      // "true" means the web app handled back, so the task stays.
      app.web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
      assertFalse(shadowOf(app.activity).isTaskMovedToBack());
      // "false" moves the task to the back.
      app.web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
      assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    }
  }

  @Test
  public void signedIntentsReachTheWebAppAndOthersAreDropped() throws Exception {
    try (WebApp app = WebApp.launch()) {
      // A signed module intent both dispatches an event and is kept for one launch call.
      app.controller.newIntent(signed().putExtra("openModule", "water"));
      assertEquals("window.dispatchEvent(new CustomEvent('velnerix-open-module',{detail:'water'}))",
          app.web.getLastEvaluatedJavascript());
      JSONObject launch = app.viva("launch", "{}").getJSONObject("data");
      assertEquals("water", launch.getString("module"));
      // The second launch call has no module, so the first consumed it.
      assertFalse(app.viva("launch", "{}").getJSONObject("data").has("module"));

      app.controller.newIntent(signed().putExtra("openWorkout", "draft-1"));
      // The workout id is JSON-quoted inside the event detail.
      assertTrue(app.web.getLastEvaluatedJavascript().contains("velnerix-resume-workout',{detail:\"draft-1\"}"));
      app.controller.newIntent(signed().putExtra("openDiary", true));
      assertEquals("window.dispatchEvent(new Event('vivafit-open-diary'))", app.web.getLastEvaluatedJavascript());
      app.controller.newIntent(signed().putExtra("openModule", "admin"));
      // "admin" is answered with home.
      assertTrue(app.web.getLastEvaluatedJavascript().contains("{detail:'home'}"));
      // A module replaced by home is not kept for launch.
      assertFalse(app.viva("launch", "{}").getJSONObject("data").has("module"));

      // Set without newIntent, so only the launch call reads it.
      app.activity.setIntent(signed().putExtra("openSession", "{\"id\":\"s1\"}"));
      assertEquals("{\"id\":\"s1\"}", app.viva("launch", "{}").getJSONObject("data").getString("session"));

      String before = app.web.getLastEvaluatedJavascript();
      // A token that isn't NavToken's signature: newIntent dispatches nothing.
      Intent forged = new Intent(context, MainActivity.class).putExtra("openModule", "diary").putExtra("openDiary", true)
          .putExtra(NavToken.EXTRA, "x".repeat(32));
      app.controller.newIntent(forged);
      assertEquals(before, app.web.getLastEvaluatedJavascript());
      // Unsigned, so launch reports neither session nor module, only diary false.
      app.activity.setIntent(new Intent(context, MainActivity.class).putExtra("openSession", "{}").putExtra("openModule", "diary"));
      launch = app.viva("launch", "{}").getJSONObject("data");
      assertEquals("{\"diary\":false}", launch.toString());
    }
  }

  private Intent signed() {
    // Signs an intent for MainActivity, to which each test adds its extra.
    return NavToken.sign(context, new Intent(context, MainActivity.class));
  }

  @Test
  public void deviceSettings() throws Exception {
    try (WebApp app = WebApp.launch()) {
      // Default configuration is not night, so dark is false.
      assertFalse(app.viva("systemTheme", "{}").getJSONObject("data").getBoolean("dark"));
      assertTrue(app.viva("systemBars", "{\"dark\":true}").getBoolean("success"));
      // Dark bars paint both the content view and the decor view.
      assertEquals(0xFF063D48, ((ColorDrawable) app.activity.findViewById(android.R.id.content).getBackground()).getColor());
      assertEquals(0xFF063D48, ((ColorDrawable) app.activity.getWindow().getDecorView().getBackground()).getColor());
      assertTrue(app.viva("haptic", "{}").getBoolean("success"));

      // Each flag expected below mirrors one state set in these five lines.
      shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
      ShadowAlarmManager.setCanScheduleExactAlarms(true);
      context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
      context.getSystemService(NotificationManager.class).setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
      shadowOf(context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
      // The JSON is compared as text, so field order and names must match exactly.
      assertEquals("{\"notifications\":false,\"channel\":true,\"exact\":true,\"alarmClock\":true,\"alarmVolume\":true,"
          + "\"dnd\":false,\"battery\":true}", app.viva("timerReadiness", "{}").getJSONObject("data").toString());

      app.viva("openSoundSettings", "{}");
      // Each open call starts one settings activity, read back in order.
      assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(context).getNextStartedActivity().getAction());
      app.viva("openNotificationSettings", "{}");
      Intent notifications = shadowOf(context).getNextStartedActivity();
      assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
      assertEquals("nl.velnerix.app", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));

      // The battery page is refused here, so the app's details page opens instead.
      shadowOf(context).checkActivities(true);
      // The only intent that resolves, so the battery call must fall back to it.
      Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:nl.velnerix.app"));
      ResolveInfo info = new ResolveInfo();
      info.activityInfo = new ActivityInfo();
      info.activityInfo.packageName = "com.android.settings";
      info.activityInfo.name = "Details";
      shadowOf(context.getPackageManager()).addResolveInfoForIntent(details, info);
      assertTrue(app.viva("openBatterySettings", "{}").getBoolean("success"));
      assertEquals(details.getData(), shadowOf(context).getNextStartedActivity().getData());
      // Exactly one activity was started for the battery call.
      assertNull(shadowOf(context).getNextStartedActivity());
    }
  }

  @Test
  @Config(qualifiers = "night")
  public void systemThemeReportsNight() throws Exception {
    try (WebApp app = WebApp.launch()) {
      assertTrue(app.viva("systemTheme", "{}").getJSONObject("data").getBoolean("dark"));
    }
  }
}
