/*
 * Robolectric tests that sign in against the Supabase stub, drive the app through its web bridge
 * (`app.viva`, `app.call`) and then inspect the shadow notification and alarm managers, plus plain
 * checks of the static rules in WorkoutNotifications and ModuleNotifications. The three fields
 * hold the application and its two shadows; each test reads them after a bridge call or after
 * `deliver`, which fires a PendingIntent and waits for the work it starts. Alarms are found by
 * exact trigger time, so payloads carry the millisecond values the tests later look up.
 */
package nl.velnerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Looper;

import com.capacitorjs.plugins.localnotifications.NotificationStorage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 11 and 12 and the notification gates of job 8. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends WithSupabase {
  /**
   * The shadows are built from the same application the app runs in, so they see every
   * notification and alarm it posts during the test.
   */
  private final Application context = RuntimeEnvironment.getApplication();
  private final ShadowNotificationManager shown = shadowOf(context.getSystemService(NotificationManager.class));
  private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));

  /** Delivers a notification action or alarm and waits until the receiver's work is done. */
  private static void deliver(PendingIntent intent) throws Exception {
    // The broadcast is handled on the main looper, which Robolectric runs only when idled; the
    // receiver may then hand work to EXEC.
    intent.send();
    shadowOf(Looper.getMainLooper()).idle();
    // `get` blocks until EXEC reaches this empty task; the test counts on the receiver's work,
    // queued earlier, being done by then.
    WorkoutNotifications.EXEC.submit(() -> { }).get();
  }

  /**
   * Gives the first alarm set for exactly `time`, or null when none is, so a null result also
   * shows that an alarm was cancelled.
   */
  private ShadowAlarmManager.ScheduledAlarm alarmAt(long time) {
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) if (alarm.triggerAtTime == time) return alarm;
    return null;
  }

  /**
   * Builds a bridge payload for a running workout of draft d1 that began one minute before `now`.
   */
  private static String workout(String account, long now, long restEnd, int revision) {
    return "{\"payload\":{\"account\":\"" + account + "\",\"draftId\":\"d1\",\"startedAt\":" + (now - 60_000)
        + ",\"running\":true,\"restEnd\":" + restEnd + ",\"nativeRevision\":" + revision + "}}";
  }

  @Test
  public void workoutTimer() throws Exception {
    try (WebApp app = WebApp.launch()) {
      String id = signIn(app, "kim@example.nl");
      long now = System.currentTimeMillis();
      assertTrue(app.viva("workout", workout(id, now, now + 90_000, 0)).getJSONObject("data").has("workout"));
      Notification active = shown.getNotification(WorkoutNotifications.ACTIVE);
      assertEquals("Actieve training", active.extras.getString(Notification.EXTRA_TITLE));
      assertTrue((active.flags & Notification.FLAG_ONGOING_EVENT) != 0);
      assertNotNull("rest alarm", alarmAt(now + 90_000));
      // The expiry alarm sits 24 hours after the start: (now − 60 000) + 86 400 000.
      ShadowAlarmManager.ScheduledAlarm expiry = alarmAt(now - 60_000 + 86_400_000L);
      assertNotNull("expiry alarm", expiry);
      assertEquals("d1", app.viva("workoutState", "{}").getJSONObject("data").getJSONObject("workout").getString("draftId"));

      // The rest end moves a minute later than the previous 90 s, giving now + 150 000; the check
      // allows one second less.
      deliver(active.actions[1].actionIntent); // +1 min rust
      long restEnd = WorkoutNotifications.read(context).getLong("restEnd");
      assertTrue(restEnd >= now + 149_000);
      // The first rest alarm is replaced, not kept beside the new one.
      assertNull(alarmAt(now + 90_000));
      assertNotNull(alarmAt(restEnd));

      now = System.currentTimeMillis();
      // Revision 1 matches the nativeRevision that the +1 minute step stored, and the rest now
      // ends 300 ms ahead.
      app.viva("workout", workout(id, now, now + 300, 1)); // the web app saw the +1 min
      // Waits past the 300 ms rest end, since `due` is false while the clock is still before
      // restEnd.
      Thread.sleep(400);
      PendingIntent rest = alarmAt(now + 300).operation;
      deliver(rest);
      assertEquals("Je rust is voorbij", shown.getNotification(WorkoutNotifications.REST).extras.getString(Notification.EXTRA_TITLE));
      context.getSystemService(NotificationManager.class).cancel(WorkoutNotifications.REST);
      // A second firing of the same alarm posts nothing, because `due` is false once alertedEnd is
      // set.
      deliver(rest);
      assertNull("alerted once", shown.getNotification(WorkoutNotifications.REST));

      // The expiry alarm ends the workout: its notification, all alarms and the state the bridge
      // reports are gone.
      deliver(expiry.operation);
      assertNull(shown.getNotification(WorkoutNotifications.ACTIVE));
      assertTrue(alarms.getScheduledAlarms().isEmpty());
      assertFalse(app.viva("workoutState", "{}").getJSONObject("data").has("workout"));
    }
  }

  @Test
  public void activeSessions() throws Exception {
    try (WebApp app = WebApp.launch()) {
      signIn(app, "lot@example.nl");
      long now = System.currentTimeMillis();
      String cooking = "{\"id\":\"c1\",\"module\":\"recipes\",\"title\":\"Lasagne\",\"startedAt\":" + now + "}";
      String sport = "{\"id\":\"s1\",\"module\":\"training\",\"title\":\"Hardlopen\",\"startedAt\":" + now + "}";
      app.viva("activeSessions", "{\"sessions\":[" + cooking + "," + sport + "]}");
      // Each session gets its own notification, tagged with its id under the shared
      // SessionNotifications.ACTIVE id.
      assertEquals(2, shown.size());
      Notification lasagne = shown.getNotification("c1", SessionNotifications.ACTIVE);
      assertEquals("Lasagne", lasagne.extras.getString(Notification.EXTRA_TITLE));
      assertEquals(NotificationChannels.SESSIONS, lasagne.getChannelId());
      assertTrue((lasagne.flags & Notification.FLAG_ONGOING_EVENT) != 0);

      // The tap is replayed as a new intent to the running activity, which must pass the event and
      // the session title to the page's JavaScript.
      android.content.Intent tap = shadowOf(lasagne.contentIntent).getSavedIntent();
      app.controller.newIntent(tap);
      assertTrue(app.web.getLastEvaluatedJavascript().contains("velnerix-resume-session"));
      assertTrue(app.web.getLastEvaluatedJavascript().contains("Lasagne"));

      // The list replaces the earlier one: a session left out loses its notification, and the
      // others stay.
      app.viva("activeSessions", "{\"sessions\":[" + sport + "]}");
      assertNull(shown.getNotification("c1", SessionNotifications.ACTIVE));
      assertNotNull(shown.getNotification("s1", SessionNotifications.ACTIVE));
    }
  }

  @Test
  public void snapshotsGateSavedReminders() throws Exception {
    try (WebApp app = WebApp.launch()) {
      String id = signIn(app, "max@example.nl");
      long now = System.currentTimeMillis();
      // Two reminders are saved through the Local Notifications plugin, the same way the web app
      // saves them.
      assertTrue(app.call("LocalNotifications", "schedule", new JSONObject("{\"notifications\":["
          + "{\"id\":8100,\"title\":\"Meten\",\"body\":\"Tijd om te meten\",\"schedule\":{\"at\":\"2030-01-01T08:00:00.000Z\"}},"
          + "{\"id\":30001,\"title\":\"Training\",\"body\":\"Zo trainen\",\"schedule\":{\"at\":\"2030-01-01T09:00:00.000Z\"}}]}"))
          .getBoolean("success"));
      NotificationStorage store = new NotificationStorage(context);
      // Sorted so that the check does not depend on the order in which the storage returns ids.
      assertEquals(List.of("30001", "8100"), sorted(store.getSavedNotificationIds()));
      app.viva("activeSessions", "{\"sessions\":[{\"id\":\"s1\",\"module\":\"training\",\"title\":\"Fietsen\"}]}");
      app.viva("workout", workout(id, now, now + 90_000, 0));

      String modules = "\"modulePreferences\":{\"enabled\":[\"agenda\",\"training\"]}";
      // With only agenda and training enabled, reminder 8100 is dropped and 30001 kept, and the
      // session and workout notifications survive.
      app.viva("snapshot", "{\"account\":\"" + id + "\",\"payload\":{" + modules + "}}");
      assertEquals(List.of("30001"), store.getSavedNotificationIds());
      assertEquals(1, reminderAlarms());
      assertNotNull(shown.getNotification("s1", SessionNotifications.ACTIVE));
      assertTrue(WorkoutNotifications.read(context).has("draftId"));

      // A training pause also removes reminder 30001, the training session and the stored workout,
      // so nothing is shown at all.
      app.viva("snapshot", "{\"account\":\"" + id + "\",\"payload\":{" + modules + ",\"trainingPause\":{\"active\":true}}}");
      assertTrue(store.getSavedNotificationIds().isEmpty());
      assertEquals(0, reminderAlarms());
      assertNull(shown.getNotification("s1", SessionNotifications.ACTIVE));
      assertFalse(WorkoutNotifications.read(context).has("draftId"));
      assertEquals(0, shown.size());
    }
  }

  /** Alarms that the Local Notifications plugin scheduled for saved reminders. */
  private int reminderAlarms() {
    int n = 0;
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith("TimedNotificationPublisher")) n++;
    }
    return n;
  }

  /**
   * Sorts the given list in place by natural order and returns it, so the list passed in must be
   * mutable.
   */
  private static List<String> sorted(List<String> ids) {
    ids.sort(null);
    return ids;
  }

  @Test
  public void workoutRules() throws Exception {
    // Fixed clock; the workout started one second before it.
    long now = 1_000_000_000L;
    JSONObject data = new JSONObject().put("account", "a").put("draftId", "d").put("startedAt", now - 1000).put("running", true);
    // Valid needs a matching, non-empty account, a start less than 24 h ago (exactly 24 h fails),
    // and either running or a restEnd.
    assertTrue(WorkoutNotifications.valid(data, "a", now));
    assertFalse(WorkoutNotifications.valid(data, "b", now));
    assertFalse(WorkoutNotifications.valid(data, "", now));
    assertFalse(WorkoutNotifications.valid(data, "a", now - 1000 + 86_400_000L));
    assertFalse(WorkoutNotifications.valid(new JSONObject(data.toString()).put("running", false), "a", now));
    assertTrue(WorkoutNotifications.valid(new JSONObject(data.toString()).put("running", false).put("restEnd", now), "a", now));

    data.put("restEnd", now);
    // The second argument must equal the stored restEnd (now − 5 stands for a stale alarm), and
    // the clock must have reached it.
    assertTrue(WorkoutNotifications.due(data, now, now));
    assertFalse(WorkoutNotifications.due(data, now, now - 1));
    assertFalse(WorkoutNotifications.due(data, now - 5, now));
    assertFalse(WorkoutNotifications.due(new JSONObject(data.toString()).put("alertedEnd", now), now, now));

    // Rest ends 45.5 s ahead at 90 s; extending adds 60 s to both, giving now + 105 500 and 150,
    // and moves the revision from none to 1.
    data.put("restEnd", now + 45_500).put("restDuration", 90);
    assertTrue(WorkoutNotifications.extendPayload(data, "a", "d", now));
    assertEquals(now + 105_500, data.getLong("restEnd"));
    assertEquals(150, data.getLong("restDuration"));
    assertEquals(1, data.getLong("nativeRevision"));
    // Refused for another draft, and refused when the rest already ends 180 s ahead.
    assertFalse(WorkoutNotifications.extendPayload(data, "a", "other", now));
    assertFalse(WorkoutNotifications.extendPayload(new JSONObject(data.toString()).put("restEnd", now + 180_000), "a", "d", now));
    // With the rest over, the extension starts a fresh 60 s rest from now instead of adding to the
    // old end.
    JSONObject over = new JSONObject(data.toString()).put("restEnd", now - 1);
    assertTrue(WorkoutNotifications.extendPayload(over, "a", "d", now));
    assertEquals(now + 60_000, over.getLong("restEnd"));
    assertEquals(60, over.getLong("restDuration"));

    // A fresh revision-0 payload for the same draft takes the pending end from the extended one; a
    // payload for another draft keeps its own.
    JSONObject fresh = new JSONObject().put("account", "a").put("draftId", "d").put("restEnd", now).put("nativeRevision", 0);
    WorkoutNotifications.mergePending(data, fresh);
    assertEquals(now + 105_500, fresh.getLong("restEnd"));
    JSONObject otherDraft = new JSONObject(fresh.toString()).put("draftId", "e").put("restEnd", now);
    WorkoutNotifications.mergePending(data, otherDraft);
    assertEquals(now, otherDraft.getLong("restEnd"));
  }

  @Test
  public void moduleRules() throws Exception {
    // A missing snapshot or a snapshot without modulePreferences enables every module;
    // modulePreferences without a list enables none; a training pause turns training off.
    assertTrue(ModuleNotifications.enabled(null, "progress"));
    assertTrue(ModuleNotifications.enabled(new JSONObject(), "progress"));
    assertFalse(ModuleNotifications.enabled(new JSONObject("{\"modulePreferences\":{}}"), "progress"));
    assertTrue(ModuleNotifications.enabled(new JSONObject("{\"modulePreferences\":{\"enabled\":[\"progress\"]}}"), "progress"));
    assertFalse(ModuleNotifications.enabled(new JSONObject("{\"trainingPause\":{\"active\":true}}"), "training"));

    // Cooking event k1 of recipe r asks for a reminder and falls due at 1000 ms.
    String cooking = "{\"tracker\":{\"cooking\":{\"enabled\":true,\"events\":[{\"id\":\"k1\",\"recipeId\":\"r\","
        + "\"date\":\"2026-12-17\",\"remind\":true,\"cookedAt\":1000,\"dueAt\":1000}]},\"entries\":[]}}";
    JSONObject s = new JSONObject(cooking);
    // Cancel results per reminder id and snapshot; a null snapshot cancels 41000 but keeps 35000.
    assertFalse(ModuleNotifications.shouldCancel(s, 41000));
    assertTrue(ModuleNotifications.shouldCancel(null, 41000));
    assertTrue(ModuleNotifications.shouldCancel(new JSONObject(), 9000));
    assertFalse(ModuleNotifications.shouldCancel(new JSONObject("{\"trainingPause\":{\"active\":true,\"remind\":true}}"), 9009));
    assertFalse(ModuleNotifications.shouldCancel(new JSONObject(), 8100));
    assertTrue(ModuleNotifications.shouldCancel(new JSONObject("{\"modulePreferences\":{\"enabled\":[\"agenda\"]}}"), 34999));
    assertFalse(ModuleNotifications.shouldCancel(null, 35000));

    // k1 stays pending until just under 24 h after dueAt: 1000 + 86 400 000 = 86 401 000 is
    // already too late.
    assertTrue(ModuleNotifications.cookingPending(s, "k1", 2000));
    assertFalse(ModuleNotifications.cookingPending(s, "k2", 2000));
    assertFalse(ModuleNotifications.cookingPending(s, "k1", 86_401_000));
    assertTrue(ModuleNotifications.cookingPending(s, "k1", 86_400_999));
    // A diary entry for the same recipe and date counts as cooked, unless it carries the id of
    // another cooking event.
    s.getJSONObject("tracker").getJSONArray("entries").put(new JSONObject("{\"recipeId\":\"r\",\"date\":\"2026-12-17\",\"loggedAt\":1}"));
    assertFalse(ModuleNotifications.cookingPending(s, "k1", 2000));
    s.getJSONObject("tracker").getJSONArray("entries").getJSONObject(0).put("cookId", "k9");
    assertTrue(ModuleNotifications.cookingPending(s, "k1", 2000));
  }
}
