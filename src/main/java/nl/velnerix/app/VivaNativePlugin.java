/*
 * Exposes the native side of the app to the web layer: each bridge method reads its arguments from
 * the call, does its work, and either resolves or rejects that same call exactly once. Blocking
 * work goes to a background executor. Food lookups use this class's single-thread executor,
 * account and request actions use the repository's executor through the task helper, and
 * notification and timer updates use the workout-notification executor. View and window changes
 * are posted to the UI thread. Sign-in, sign-out and snapshot storage also re-render every widget,
 * so home-screen widgets follow the account state the web app sees.
 */
package nl.velnerix.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The entry point the JavaScript bridge calls: food lookups, sign-in, API
 * requests, notifications, widgets and system settings.
 */
@CapacitorPlugin(name = "VivaNative")
public final class VivaNativePlugin extends Plugin {

    /** Runs the food lookups one at a time, off the main thread. */
    private static final ExecutorService FOOD_EXEC = Executors.newSingleThreadExecutor();

    /* ----------------------------- food lookup --------------------------- */

    /** Fetches one product by its code. */
    @PluginMethod
    public void lookupFood(final PluginCall call) {
        // The single-thread executor queues lookups, so a second lookup starts only after the
        // first has finished. Only an exception whose message is exactly "LIMIT" reaches the
        // caller as that code; every other failure, including one with a null message, becomes the
        // fixed not-fetched message.
        FOOD_EXEC.execute(() -> {
            try {
                call.resolve(FoodLookup.fetch(call.getString("code", "")));
            } catch (final Exception error) {
                call.reject("LIMIT".equals(error.getMessage()) ? "LIMIT" : "Product niet opgehaald.");
            }
        });
    }

    /** Searches foods by query, page and language. */
    @PluginMethod
    public void searchFoods(final PluginCall call) {
        // Searches share the lookup queue, so a search waits behind any pending product fetch. The
        // page defaults to 1 and the language to "nl" when the caller omits them.
        FOOD_EXEC.execute(() -> {
            try {
                call.resolve(FoodLookup.search(
                        call.getString("query", ""),
                        call.getInt("page", 1),
                        call.getString("language", "nl")));
            } catch (final Exception error) {
                // The null check is needed because a set built by Set.of throws
                // NullPointerException from contains(null). A missing message therefore becomes ""
                // and is mapped to UNAVAILABLE.
                final String code = error.getMessage() != null ? error.getMessage() : "";
                // Only the three known codes pass through unchanged. For example, "TIMEOUT" is
                // relayed as TIMEOUT, while any other message, such as one describing an HTTP
                // error, is reported as UNAVAILABLE.
                call.reject(Set.of("LIMIT", "TIMEOUT", "UNAVAILABLE").contains(code)
                        ? code
                        : "UNAVAILABLE");
            }
        });
    }

    /* ----------------------------- sign-in ------------------------------ */

    @PluginMethod
    public void signup(final PluginCall call) {
        // The repository result is copied into a JSObject through its JSON text, so the web side
        // receives the repository's fields as they are.
        task(call, () -> {
            final JSONObject data = repo().signup(
                    call.getString("email", ""),
                    call.getString("password", ""),
                    call.getString("language", "nl"));
            call.resolve(new JSObject(data.toString()));
        });
    }

    @PluginMethod
    public void resendConfirmation(final PluginCall call) {
        task(call, () -> {
            repo().resendConfirmation(call.getString("email", ""));
            // Resolves with no data. The web side learns only that the resend did not throw.
            call.resolve();
        });
    }

    /** Runs one action off the main thread, relaying its error message. */
    private void task(final PluginCall call, final Work work) {
        // The work itself must resolve the call; task only rejects. If the work returns without
        // resolving, the call is never answered.
        Repository.EXEC.execute(() -> {
            try {
                work.run();
            } catch (final Exception error) {
                final String message = error.getMessage();
                // The exception's own message is relayed unchanged. When the message is null, the
                // reason falls back to the exception's simple class name, for example "Actie
                // mislukt (NullPointerException)." so the caller still gets a reason.
                call.reject(message != null ? message
                        : "Actie mislukt (" + error.getClass().getSimpleName() + ").");
            }
        });
    }

    /**
     * Unlike Runnable, this lets each action throw checked exceptions, which task turns into a
     * rejection.
     */
    interface Work { void run() throws Exception; }

    /**
     * Fetches the repository for the plugin's context on every use, so each method works against
     * whatever repository Repository.get returns at that moment.
     */
    private Repository repo() {
        return Repository.get(getContext());
    }

    /** Updates the notifications for the active sessions. */
    @PluginMethod
    public void activeSessions(final PluginCall call) {
        // Runs on the same executor as the workout and timer-state methods, so all notification
        // work goes through one queue. Any failure, including a missing sessions array if update
        // rejects it, becomes one fixed message.
        WorkoutNotifications.EXEC.execute(() -> {
            try {
                SessionNotifications.update(
                        getContext(),
                        call.getArray("sessions"),
                        repo().account());
                call.resolve();
            } catch (final Exception error) {
                call.reject("Actieve melding bijwerken is niet gelukt.");
            }
        });
    }

    /** Updates the workout-timer notification and returns what was stored. */
    @PluginMethod
    public void workout(final PluginCall call) {
        WorkoutNotifications.EXEC.execute(() -> {
            try {
                // The payload is tied to the current account, and the stored JSON that comes back
                // is what the web side receives.
                final JSONObject stored = WorkoutNotifications.update(
                        getContext(), call.getObject("payload"), repo().account());
                call.resolve(new JSObject(stored.toString()));
            } catch (final Exception error) {
                call.reject("Trainingsmelding bijwerken is niet gelukt.");
            }
        });
    }

    /** Returns the account-bound stored timer, or {} when none may resume. */
    @PluginMethod
    public void workoutState(final PluginCall call) {
        WorkoutNotifications.EXEC.execute(() -> {
            try {
                final JSONObject stored = WorkoutNotifications.read(getContext());
                final JSObject result = new JSObject();
                // The stored timer is returned only when valid accepts it for the current account
                // at the current time. Otherwise the result stays an empty object, with no workout
                // key.
                if (WorkoutNotifications.valid(stored, repo().account(),
                        System.currentTimeMillis())) {
                    result.put("workout", stored);
                }
                call.resolve(result);
            } catch (final Exception error) {
                call.reject("Timer niet opgehaald.");
            }
        });
    }

    /* ------------------------------- session ---------------------------- */

    /** Returns the signed-in user. */
    @PluginMethod
    public void session(final PluginCall call) {
        task(call, () -> {
            final JSObject result = new JSObject();
            // Put under the key "user" exactly as the repository returns it, which may be absent
            // or empty when nobody is signed in.
            result.put("user", repo().user());
            call.resolve(result);
        });
    }

    /** Signs in with the password and refreshes the widgets. */
    @PluginMethod
    public void login(final PluginCall call) {
        task(call, () -> {
            // If login throws, task rejects with its message and the widget steps below do not
            // run.
            repo().login(call.getString("email", ""), call.getString("password", ""), "https://app.example"); // site host
            final JSObject result = new JSObject();
            // The user is read back from the repository after login rather than taken from the
            // login result.
            result.put("user", repo().user());
            // The widgets are rendered first so they show the new account at once; schedule then
            // arranges their later refreshes.
            VivaWidget.renderAll(getContext());
            VivaWidget.schedule(getContext());
            call.resolve(result);
        });
    }

    /** Signs out and refreshes the widgets. */
    @PluginMethod
    public void logout(final PluginCall call) {
        task(call, () -> {
            repo().logout();
            // Scheduled refreshes are cancelled before the final render, so the widgets are drawn
            // once for the signed-out state.
            VivaWidget.cancel(getContext());
            VivaWidget.renderAll(getContext());
            call.resolve();
        });
    }

    /** Relays one request the web app asked for. */
    @PluginMethod
    public void request(final PluginCall call) {
        task(call, () -> {
            try {
                // The method defaults to GET, and a missing body is passed on as whatever
                // getObject returns for an absent key.
                final Object data = repo().api(
                        call.getString("path", ""),
                        call.getString("method", "GET"),
                        call.getObject("body"));
                final JSObject result = new JSObject();
                result.put("data", data);
                call.resolve(result);
            } catch (final ApiFailure failure) {
                final JSObject details = new JSObject();
                details.put("status", failure.code);
                details.put("authentication", failure.authentication);
                // The HTTP status and authentication flag travel in the rejection's data, while
                // the API's own code becomes the error code the web side checks.
                call.reject("API_REQUEST_FAILED", failure.apiCode, details);
            } catch (final SocketTimeoutException | UnknownHostException | ConnectException error) {
                // Timeouts, unknown hosts and refused connections all collapse into one code. Any
                // other exception escapes to task and is rejected with its message.
                call.reject("NETWORK_UNAVAILABLE", "NETWORK_UNAVAILABLE");
            }
        });
    }

    /* ------------------------------- snapshot --------------------------- */

    /**
     * Stores the snapshot the web app sent for an account and refreshes the
     * widgets.
     */
    @PluginMethod
    public void snapshot(final PluginCall call) {
        task(call, () -> {
            // Pending is true only for an explicit boolean true; a missing or null value counts as
            // false.
            repo().localSnapshot(call.getString("account", ""), call.getObject("payload"),
                    Boolean.TRUE.equals(call.getBoolean("pending")));
            VivaWidget.renderAll(getContext());
            VivaWidget.schedule(getContext());
            call.resolve();
        });
    }

    /* --------------------------------- nav ------------------------------ */

    /** Reports and clears the navigation extras the app was opened with. */
    @PluginMethod
    public void launch(final PluginCall call) {
        // Runs on the calling thread. Each extra is read and then removed from the activity's
        // intent, so a later launch call on the same intent does not report the same navigation
        // again.
        final JSObject result = new JSObject();
        // Drops the route extras from the intent itself unless it carries this app's token.
        NavToken.trusted(getContext(), getActivity().getIntent());
        final String openSession = getActivity().getIntent().getStringExtra("openSession");
        if (openSession != null) {
            result.put("session", openSession);
        }
        getActivity().getIntent().removeExtra("openSession");
        final String openWorkout = getActivity().getIntent().getStringExtra("openWorkout");
        if (openWorkout != null) {
            result.put("workout", openWorkout);
        }
        getActivity().getIntent().removeExtra("openWorkout");
        final String openModule = getActivity().getIntent().getStringExtra("openModule");
        // The anchored pattern accepts only one of the seven exact names. For example, "tasks" is
        // reported, while "tasks2" or "Tasks" is dropped but still cleared from the intent.
        if (openModule != null && openModule.matches("^(diary|water|home|tasks|plan|agenda|progress)$")) {
            result.put("module", openModule);
        }
        getActivity().getIntent().removeExtra("openModule");
        // Always present in the result, false when the extra is missing.
        result.put("diary", getActivity().getIntent().getBooleanExtra("openDiary", false));
        getActivity().getIntent().removeExtra("openDiary");
        call.resolve(result);
    }

    /** Asks the launcher to pin the Viva widget, where the launcher allows it. */
    @PluginMethod
    public void pinWidget(final PluginCall call) {
        // The widget-manager calls run on the UI thread. No success callback is passed, so
        // resolving means only that the request was handed to the launcher, not that a widget was
        // placed.
        getActivity().runOnUiThread(() -> {
            final AppWidgetManager manager = getContext().getSystemService(AppWidgetManager.class);
            // When the launcher cannot pin widgets, the rejection carries instructions for adding
            // the widget by hand instead.
            if (!manager.isRequestPinAppWidgetSupported()) {
                call.reject("Houd je startscherm ingedrukt en kies Widgets → VelneRix.");
                return;
            }
            manager.requestPinAppWidget(
                    new ComponentName(getContext(), VivaWidget.class), null, null);
            call.resolve();
        });
    }

    /* ------------------------------- system ----------------------------- */

    /** Reports whether the system is in dark mode. */
    @PluginMethod
    public void systemTheme(final PluginCall call) {
        // Masking uiMode keeps only the night bits. Both UI_MODE_NIGHT_NO and
        // UI_MODE_NIGHT_UNDEFINED therefore report dark as false.
        final int mode = getContext().getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        final JSObject result = new JSObject();
        result.put("dark", mode == android.content.res.Configuration.UI_MODE_NIGHT_YES);
        call.resolve(result);
    }

    /** Colours the window's system bars for a dark or light surface. */
    @PluginMethod
    public void systemBars(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            ((MainActivity) getActivity()).setDarkSurface(
                    Boolean.TRUE.equals(call.getBoolean("dark")));
            call.resolve();
        });
    }

    /** Reports the device settings that decide whether a native timer can sound. */
    @PluginMethod
    public void timerReadiness(final PluginCall call) {
        final JSObject result = new JSObject();
        result.put("notifications", NotificationChannels.notificationsEnabled(getContext()));
        // Only the COOKING channel is checked for audibility.
        result.put("channel", NotificationChannels.channelAudible(getContext(),
                NotificationChannels.COOKING));
        // The exact and alarmClock keys both carry the result of the same exactAlarms check.
        result.put("exact", NotificationChannels.exactAlarms(getContext()));
        result.put("alarmClock", NotificationChannels.exactAlarms(getContext()));
        result.put("alarmVolume", NotificationChannels.alarmAudible(getContext()));
        result.put("dnd", NotificationChannels.alarmsAllowed(getContext()));
        result.put("battery", NotificationChannels.batteryUnrestricted(getContext()));
        call.resolve(result);
    }

    /** Opens the system sound settings. */
    @PluginMethod
    public void openSoundSettings(final PluginCall call) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the settings screen start from a context that is not an
            // activity. Any failure to start it, such as a missing settings screen, is turned into
            // a rejection.
            getContext().startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            call.resolve();
        } catch (final Exception error) {
            call.reject("Geluidsinstellingen openen is niet gelukt.");
        }
    }

    /**
     * Opens the system's battery-optimisation settings, falling back to the
     * application's details page.
     */
    @PluginMethod
    public void openBatterySettings(final PluginCall call) {
        try {
            getContext().startActivity(new Intent(
                    Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            call.resolve();
        } catch (final Exception unsupported) {
            // Any failure of the first intent, for example a device without that settings screen,
            // leads to this second attempt. The call is rejected only if both attempts fail.
            try {
                // Fall back to the application's details page.
                getContext().startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getContext().getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                call.resolve();
            } catch (final Exception error) {
                call.reject("Instellingen openen is niet gelukt.");
            }
        }
    }

    /** Opens the system notification settings for this application. */
    @PluginMethod
    public void openNotificationSettings(final PluginCall call) {
        try {
            // EXTRA_APP_PACKAGE selects this application's own notification page rather than the
            // general notification list.
            final Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (final Exception error) {
            call.reject("Instellingen openen is niet gelukt.");
        }
    }

    /** Plays a short key-tap haptic on the web view. */
    @PluginMethod
    public void haptic(final PluginCall call) {
        // The web view belongs to the UI thread, so the haptic is posted there, and the call
        // resolves after the feedback request is made.
        getActivity().runOnUiThread(() -> {
            getBridge().getWebView().performHapticFeedback(
                    android.view.HapticFeedbackConstants.KEYBOARD_TAP);
            call.resolve();
        });
    }

}
