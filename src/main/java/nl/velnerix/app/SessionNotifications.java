package nl.velnerix.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ongoing notifications for the cooking and sport sessions the web app reports as active. */
final class SessionNotifications {
    /** One notification id; each session is its own tag. */
    static final int ACTIVE = 43001;

    /** Maps each shown session's id to its module. */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("active_sessions", Context.MODE_PRIVATE);
    }

    /** Shows the reported sessions and cancels the ones no longer reported; signed out, none. */
    static synchronized void update(Context c, JSONArray sessions, String account) {
        Set<String> reported = new HashSet<>();
        NotificationChannels.ensure(c);
        if (!account.isEmpty() && sessions != null) for (int i = 0; i < sessions.length(); i++) {
            JSONObject session = sessions.optJSONObject(i);
            if (session == null || session.optString("id").isEmpty()) continue;
            reported.add(session.optString("id"));
            show(c, session);
        }
        for (String id : prefs(c).getAll().keySet()) if (!reported.contains(id)) cancel(c, id);
    }

    /** Cancels the sessions whose module the settings turn off. */
    static synchronized void restrict(Context c, JSONObject settings) {
        for (String id : prefs(c).getAll().keySet()) {
            if (!ModuleNotifications.enabled(settings, prefs(c).getString(id, ""))) cancel(c, id);
        }
    }

    private static void show(Context c, JSONObject session) {
        String id = session.optString("id");
        boolean cooking = "recipes".equals(session.optString("module"));
        String fallback = cooking ? "Aan het koken" : "Aan het sporten";
        // The data URI keeps one PendingIntent per session despite the shared request code.
        Intent open = NavToken.sign(c, new Intent(c, MainActivity.class)
            .setData(Uri.parse("velnerix://session/" + Uri.encode(id)))
            .putExtra("openSession", session.toString())
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, NotificationChannels.SESSIONS)
            .setSmallIcon(R.drawable.ic_notification).setColor(0xFF08727D)
            .setContentTitle(session.optString("title", fallback))
            .setContentText("Tik om terug te gaan")
            .setContentIntent(PendingIntent.getActivity(c, ACTIVE, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
            .setWhen(session.optLong("startedAt", System.currentTimeMillis())).setShowWhen(true)
            .setUsesChronometer(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setCategory(NotificationCompat.CATEGORY_STATUS);
        prefs(c).edit().putString(id, session.optString("module")).apply();
        try { NotificationManagerCompat.from(c).notify(id, ACTIVE, b.build()); } catch (SecurityException ignored) {}
    }

    private static void cancel(Context c, String id) {
        NotificationManagerCompat.from(c).cancel(id, ACTIVE);
        prefs(c).edit().remove(id).apply();
    }
}
