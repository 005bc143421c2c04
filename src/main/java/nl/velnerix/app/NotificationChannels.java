/*
 * Defines the app's notification channel ids, and ensure creates or refreshes those channels.
 * Several checks report whether a reminder can be heard or fire on time. Because the user controls
 * a channel's sound, vibration and importance after creation, changed defaults ship under a new
 * channel id. ensure therefore deletes retired ids and carries the user's choices from the
 * previous cooking channel into the current one.
 */
package nl.velnerix.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;

/** Creates the app's notification channels and migrates retired ones. */
final class NotificationChannels {
  static final String REMINDERS = "velnerix_reminders";
  static final String SESSIONS = "velnerix_sessions";
  static final String WORKOUT = "velnerix_workout";
  static final String REST = "velnerix_rest_v2";
  static final String REST_QUIET = "velnerix_rest_quiet";
  static final String COOKING = "velnerix_cooking_timers_v3";
  private static final String[] RETIRED = {"velnerix_cooking_timers", "velnerix_rest"};

  private NotificationChannels() {}

  private static Uri sound(Context context, int res) {
    return Uri.parse("android.resource://" + context.getPackageName() + "/" + res);
  }

  static synchronized void ensure(Context context) {
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    if (notifications == null) return;
    // Retired channels are removed outright, and their user settings are not carried over.
    for (String id : RETIRED) if (notifications.getNotificationChannel(id) != null)
      notifications.deleteNotificationChannel(id);
    // If the previous cooking channel exists, its importance, sound, vibration and Do Not Disturb
    // choice carry over to the new channel. Otherwise the defaults below apply.
    NotificationChannel old = notifications.getNotificationChannel("velnerix_cooking_timers_v2");
    NotificationChannel cooking =
      new NotificationChannel(COOKING, "Kooktimer afgelopen / Cooking timer finished",
        old == null ? NotificationManager.IMPORTANCE_HIGH : old.getImportance());
    cooking.setDescription("Alarm als een kooktimer afloopt, ook met VelneRix dicht.");
    Uri cookingSound = Uri.parse("android.resource://" + context.getPackageName()
      + "/raw/velnerix_alarm");
    // The bundled alarm sound is used when there was no old channel, or when its sound pointed at
    // this app's own resources. A sound picked elsewhere is kept, and a silent old channel stays
    // silent.
    cooking.setSound(old == null || (old.getSound() != null
        && context.getPackageName().equals(old.getSound().getAuthority()))
        ? cookingSound : old.getSound(),
      new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    cooking.enableVibration(true);
    cooking.setVibrationPattern(new long[] {0, 320, 160, 320, 160, 520});
    cooking.enableLights(true);
    cooking.setBypassDnd(false);
    // The old channel's settings overwrite the defaults set just above, so this block must come
    // after them.
    if (old != null) {
      cooking.enableVibration(old.shouldVibrate());
      if (old.getVibrationPattern() != null) cooking.setVibrationPattern(old.getVibrationPattern());
      cooking.setBypassDnd(old.canBypassDnd());
    }
    notifications.createNotificationChannel(cooking);
    if (old != null) notifications.deleteNotificationChannel(old.getId());

    // createNotificationChannel on an existing id only updates its name and description, so the
    // sound and vibration set here take effect only when the channel is first created.
    NotificationChannel soft =
      new NotificationChannel(REST, "Rust voorbij / Rest finished", NotificationManager.IMPORTANCE_HIGH);
    soft.setDescription("Zachte chime als de rust tussen sets voorbij is.");
    soft.setSound(sound(context, R.raw.velnerix_soft), new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    soft.enableVibration(true);
    soft.setVibrationPattern(new long[] {0, 140, 90, 140});
    notifications.createNotificationChannel(soft);

    NotificationChannel quiet = new NotificationChannel(REST_QUIET,
      "Rust voorbij, stil / Rest finished, silent", NotificationManager.IMPORTANCE_HIGH);
    // Silent variant of the rest channel, with no sound and no vibration but still high
    // importance.
    quiet.setSound(null, null);
    quiet.enableVibration(false);
    notifications.createNotificationChannel(quiet);

    NotificationChannel reminders = new NotificationChannel(REMINDERS,
      "Herinneringen / Reminders", NotificationManager.IMPORTANCE_DEFAULT);
    reminders.setDescription("Meetmoment, trainingen uit je agenda, pauze en porties: rustig, zonder trillen.");
    reminders.setSound(sound(context, R.raw.velnerix_subtle), new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    reminders.enableVibration(false);
    notifications.createNotificationChannel(reminders);

    // A null sound keeps the channel silent even if the user raises its importance.
    NotificationChannel sessions = new NotificationChannel(SESSIONS,
      "Actief koken en sporten / Active sessions", NotificationManager.IMPORTANCE_LOW);
    sessions.setSound(null, null);
    notifications.createNotificationChannel(sessions);

    NotificationChannel workout = new NotificationChannel(WORKOUT,
      "Actieve training / Active workout", NotificationManager.IMPORTANCE_LOW);
    workout.setSound(null, null);
    workout.enableVibration(false);
    notifications.createNotificationChannel(workout);
  }

  static boolean notificationsEnabled(Context c) {
    return NotificationManagerCompat.from(c).areNotificationsEnabled();
  }

  static boolean channelAudible(Context context, String id) {
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    // With no notification manager or an unknown channel id, the result is true. Otherwise the
    // channel needs at least default importance and a sound.
    if (notifications == null) return true;
    NotificationChannel channel = notifications.getNotificationChannel(id);
    return channel == null || (channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT
        && channel.getSound() != null);
  }

  static boolean alarmAudible(Context context) {
    AudioManager audio = context.getSystemService(AudioManager.class);
    // Only the alarm stream is checked, which is the stream the cooking channel's alarm audio
    // attributes play on.
    return audio != null && audio.getStreamVolume(AudioManager.STREAM_ALARM) > 0;
  }

  static boolean alarmsAllowed(Context context) {
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    // Only the total-silence filter counts as blocking, so priority-only and alarms-only modes
    // return true.
    return notifications == null
      || notifications.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_NONE;
  }

  static boolean exactAlarms(Context c) {
    // Before API 31 exact alarms are always allowed. A missing AlarmManager counts as not allowed.
    if (Build.VERSION.SDK_INT < 31) return true;
    AlarmManager am = c.getSystemService(AlarmManager.class);
    return am != null && am.canScheduleExactAlarms();
  }

  static boolean batteryUnrestricted(Context c) {
    PowerManager pm = c.getSystemService(PowerManager.class);
    // A missing PowerManager counts as unrestricted.
    return pm == null || pm.isIgnoringBatteryOptimizations(c.getPackageName());
  }
}
