/*
 * Keeps one active workout as a JSON payload in SharedPreferences and mirrors it into an ongoing
 * notification, a rest-end alarm and a 24-hour expiry alarm. The app calls update(), which
 * validates the payload, keeps a newer native rest extension and fires an overdue rest alert. It
 * then saves the payload, reschedules the alarms and refreshes the notification. Alarms and the
 * "+1 min" action reach WorkoutTimerReceiver, which calls finish, extend or clear. These entry
 * points are static synchronized, so their read-modify-save steps never interleave.
 */
package nl.velnerix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Timer en meldingen voor rust en actieve training op de telefoon. */
final class WorkoutNotifications {
    static final String TIMER = NotificationChannels.WORKOUT, ALERT = NotificationChannels.REST,
        QUIET = NotificationChannels.REST_QUIET;
    /**
     * ACTIVE is both the ongoing notification id and the request code of the open intent. REST is
     * both an alarm request code and the id of the rest-over notification.
     */
    static final int ACTIVE = 42001, REST = 42002, EXPIRY = 42003;
    /**
     * One worker thread, so receiver work runs off the main thread and in arrival order.
     */
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("active_workout", Context.MODE_PRIVATE);
    }

    /**
     * A missing or unreadable payload becomes an empty object, which valid() rejects.
     */
    static JSONObject read(Context c) {
        try { return new JSONObject(prefs(c).getString("payload", "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    private static void save(Context c, JSONObject data) {
        prefs(c).edit().putString("payload", data.toString()).apply();
    }

    /**
     * Requires a non-empty matching account, a draftId, and a positive startedAt less than 24
     * hours (86,400,000 ms) old. It also needs either a running workout or a rest deadline.
     * account must not be null.
     */
    static boolean valid(JSONObject data, String account, long now) {
        if (data == null || account.isEmpty() || !account.equals(data.optString("account"))) return false;
        if (data.optString("draftId").isEmpty() || data.optLong("startedAt") <= 0 || now - data.optLong("startedAt") >= 86_400_000L) return false;
        return data.optBoolean("running") || data.optLong("restEnd") > 0;
    }

    /**
     * An alarm only alerts when its deadline is still the current restEnd, has not been alerted
     * yet and has passed. An alarm for a deadline replaced by an extension fails the equality
     * check.
     */
    static boolean due(JSONObject data, long deadline, long now) {
        return deadline > 0 && data.optLong("restEnd") == deadline
            && data.optLong("alertedEnd") != deadline && now >= deadline;
    }

    /**
     * PendingIntent identity ignores extras, so cancelling with deadline 0 matches the alarm
     * whatever deadline it was scheduled with. FLAG_UPDATE_CURRENT replaces the old deadline
     * extra.
     */
    private static PendingIntent alarm(Context c, int code, long deadline) {
        return PendingIntent.getBroadcast(c, code, new Intent(c, WorkoutTimerReceiver.class)
            .setAction(code == REST ? "rest" : "expiry").putExtra("deadline", deadline),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent open(Context c, String id) {
        Intent i = NavToken.sign(c, new Intent(c, MainActivity.class).putExtra("openWorkout", id));
        return PendingIntent.getActivity(c, ACTIVE, i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The data URI holds account and draft, which makes intents for different workouts distinct
     * PendingIntents even though they share request code 42004.
     */
    private static PendingIntent extraRest(Context c, JSONObject data) {
        Intent intent = new Intent(c, WorkoutTimerReceiver.class).setAction("extend");
        intent.setData(Uri.parse("velnerix://workout/"
            + Uri.encode(data.optString("account")) + "/" + Uri.encode(data.optString("draftId"))));
        intent.putExtra("account", data.optString("account"))
            .putExtra("draftId", data.optString("draftId"));
        return PendingIntent.getBroadcast(c, 42004, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Adds a minute to the remaining rest, capped at 3 minutes remaining, and refuses when 3
     * minutes already remain. Example: 40 s left and restDuration 90 give restEnd now+100 s and
     * restDuration min(180, 60+max(90,40)) = 150. An expired rest gives now+60 s and 60. Raising
     * nativeRevision lets mergePending keep this change against an older app payload.
     */
    static boolean extendPayload(JSONObject data, String account, String draftId, long now) throws Exception {
        if (!valid(data, account, now) || !draftId.equals(data.optString("draftId"))) return false;
        long remaining = Math.max(0L, data.optLong("restEnd") - now);
        if (remaining >= 180_000L) return false;
        data.put("restEnd", now + Math.min(180_000L, remaining + 60_000L))
            .put("restDuration", Math.min(180L, remaining > 0
                ? 60L + Math.max(data.optLong("restDuration", 60L), (remaining + 999L) / 1000L)
                : 60L))
            .put("nativeRevision", data.optLong("nativeRevision") + 1L);
        return true;
    }

    /**
     * For the same account and draft, copies the stored rest values into fresh when the stored
     * revision is newer. It changes fresh in place.
     */
    static void mergePending(JSONObject existing, JSONObject fresh) throws Exception {
        if (!existing.optString("account").equals(fresh.optString("account"))
            || !existing.optString("draftId").equals(fresh.optString("draftId"))) return;
        if (existing.optLong("nativeRevision") > fresh.optLong("nativeRevision")) {
            fresh.put("restEnd", existing.optLong("restEnd"))
                .put("restDuration", existing.optLong("restDuration"))
                .put("nativeRevision", existing.optLong("nativeRevision"));
        }
    }

    /**
     * Only acts for the account the repository currently holds. The old rest alarm and rest-over
     * alert are removed before the new deadline is scheduled.
     */
    static synchronized void extend(Context context, String account, String draftId) throws Exception {
        JSONObject data = read(context);
        if (!account.equals(Repository.get(context).account())
            || !extendPayload(data, account, draftId, System.currentTimeMillis())) return;
        save(context, data);
        context.getSystemService(AlarmManager.class).cancel(alarm(context, REST, 0));
        NotificationManagerCompat.from(context).cancel(REST);
        schedule(context, REST, data.optLong("restEnd"));
        showActive(context, data);
    }

    /**
     * Exact alarms need no permission below Android 12 (S).
     */
    private static boolean exact(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || c.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    private static void schedule(Context c, int code, long at) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        PendingIntent pi = alarm(c, code, at);
        try {
            // Exact is de voorkeur; zonder toestemming blijft een genaderende alarmering mogelijk.
            if (exact(c)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                return;
            }
        } catch (SecurityException ignored) {}
        // Falls back to an inexact alarm when the exact permission is missing or the exact call
        // throws SecurityException.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }

    private static void channels(Context c) {
        NotificationChannels.ensure(c);
    }

    static synchronized JSONObject update(Context c, JSONObject requested, String account) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject previous = read(c); channels(c);
        JSONObject result = new JSONObject().put("notifications", NotificationManagerCompat.from(c).areNotificationsEnabled())
            .put("exact", exact(c));
        // The result always reports the notification and exact-alarm status. An invalid request
        // clears all stored state, alarms and notifications.
        if (!valid(requested, account, now)) { clear(c); return result; }
        mergePending(previous, requested);
        long previousDeadline = previous.optLong("restEnd");
        boolean sameWorkout = previous.optString("draftId").equals(requested.optString("draftId"))
            && previous.optString("account").equals(account);
        // A deadline that passed less than 5 s ago without an alert is alerted now, before the
        // payload is overwritten. finish saves, so the payload is read again afterwards.
        if (sameWorkout && due(previous, previousDeadline, now)
            && now - previousDeadline < 5_000L) finish(c, previousDeadline);
        JSONObject stored = read(c);
        // Carrying alertedEnd forward stops the same deadline from alerting twice. For a new
        // workout it is dropped.
        if (sameWorkout) requested.put("alertedEnd", stored.optLong("alertedEnd"));
        save(c, requested);
        AlarmManager am = c.getSystemService(AlarmManager.class);
        long newDeadline = requested.optLong("restEnd");
        if (newDeadline != previousDeadline || !sameWorkout) {
            am.cancel(alarm(c, REST, previousDeadline));
            // The rest-over alert stays when a rest just ended and no new rest starts. It is
            // removed for a new rest, a new workout, or an old rest that was still running.
            if (newDeadline > now || !sameWorkout || previousDeadline > now) NotificationManagerCompat.from(c).cancel(REST);
        }
        if (newDeadline > now) schedule(c, REST, newDeadline);
        // Same request code, so this replaces any earlier expiry alarm.
        schedule(c, EXPIRY, requested.optLong("startedAt") + 86_400_000L);
        showActive(c, requested);
        return result.put("workout", requested);
    }

    private static NotificationCompat.Builder base(Context c, JSONObject d, String channel) {
        return new NotificationCompat.Builder(c, channel).setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF08727D).setContentIntent(open(c, d.optString("draftId")))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setCategory(NotificationCompat.CATEGORY_STATUS);
    }

    private static void showActive(Context c, JSONObject d) {
        // While resting the chronometer counts down to restEnd. Otherwise it counts up from
        // startedAt.
        boolean en = "en".equals(d.optString("language")), resting = d.optLong("restEnd") > System.currentTimeMillis();
        NotificationCompat.Builder b = base(c, d, TIMER)
            .setContentTitle(en ? "Active workout" : "Actieve training")
            .setContentText(resting ? (en ? "Rest · tap to return" : "Rust · tik om terug te gaan")
                : (en ? "Tap to continue your workout" : "Tik om verder te trainen"))
            .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
            .setWhen(resting ? d.optLong("restEnd") : d.optLong("startedAt")).setShowWhen(true)
            .setUsesChronometer(true).setChronometerCountDown(resting)
            .setTimeoutAfter(Math.max(1, d.optLong("startedAt") + 86_400_000L - System.currentTimeMillis()))
            .addAction(0, en ? "Back to workout" : "Terug naar training", open(c, d.optString("draftId")));
        b.addAction(0, en ? "+1 min rest" : "+1 min rust", extraRest(c, d));
        // notify can throw SecurityException without notification permission, and the notification
        // is then not shown.
        try { NotificationManagerCompat.from(c).notify(ACTIVE, b.build()); } catch (SecurityException ignored) {}
    }

    static synchronized void finish(Context c, long deadline) throws Exception {
        JSONObject d = read(c); long now = System.currentTimeMillis();
        if (!valid(d, Repository.get(c).account(), now)) { clear(c); return; }
        // Marking alertedEnd before notifying turns repeated calls for the same deadline into
        // no-ops. The ongoing notification is refreshed so it leaves the resting text.
        if (!due(d, deadline, now)) return;
        d.put("alertedEnd", deadline); save(c, d);
        showActive(c, d);
        // More than a minute late, only the ongoing notification is updated and no rest-over alert
        // is posted.
        if (now - deadline > 60_000L) return;
        boolean en = "en".equals(d.optString("language")); channels(c);
        NotificationCompat.Builder b = base(c, d, d.optBoolean("sound", true) ? ALERT : QUIET)
            .setContentTitle(en ? "Your rest is over" : "Je rust is voorbij")
            .setContentText(en ? "Ready? Tap to return to your set." : "Klaar voor je volgende set? Tik om verder te gaan.")
            .setAutoCancel(true).setTimeoutAfter(600_000L)
            .addAction(0, en ? "Continue workout" : "Verder trainen", open(c, d.optString("draftId")));
        b.addAction(0, en ? "+1 min rest" : "+1 min rust", extraRest(c, d));
        try { NotificationManagerCompat.from(c).notify(REST, b.build()); } catch (SecurityException ignored) {}
    }

    static synchronized void clear(Context c) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // Deadline 0 still matches the scheduled alarms because extras are not compared.
        am.cancel(alarm(c, REST, 0)); am.cancel(alarm(c, EXPIRY, 0));
        NotificationManagerCompat.from(c).cancel(ACTIVE); NotificationManagerCompat.from(c).cancel(REST);
        prefs(c).edit().clear().apply();
    }
}
