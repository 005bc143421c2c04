/*
 * Renders the home-screen widget for two provider classes, this one and VivaWeekWidget, from the
 * day and week summaries cached in Repository, and keeps them current through JobScheduler. System
 * callbacks (update, resize, enable, disable, broadcasts) lead into renderAll or views. Those pick
 * one of three layouts from the reported size and fill a RemoteViews. schedule registers a
 * persisted 15-minute periodic job and requestRefresh an immediate one, both under RefreshJob and
 * both skipped when not signed in. Every tap target is a PendingIntent to MainActivity, signed
 * with NavToken and given its own request code.
 */
package nl.velnerix.app;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Home-screen widget: calories eaten, water still to drink and, on larger sizes, training. Tap → app. */
public class VivaWidget extends AppWidgetProvider {
    /**
     * Custom broadcast action; onReceive answers it by re-rendering from cache and then requesting
     * an immediate job.
     */
    static final String REFRESH = "nl.velnerix.app.REFRESH";
    /**
     * Dutch locale for every number and date shown, so 1234 is written as "1.234" and month and
     * day names appear in Dutch.
     */
    private static final Locale NL = Locale.forLanguageTag("nl-NL");
    // View ids of the six week rows in the large layout.
    static final int[] ROWS = {R.id.row_1, R.id.row_2, R.id.row_3, R.id.row_4, R.id.row_5, R.id.row_6};
    /**
     * Parallel to ROWS: index i in ROWS, MARKS, NAMES and WHENS belongs to the same row, and the
     * week loop runs to ROWS.length while indexing the other three, so all four must stay the same
     * length.
     */
    static final int[] MARKS = {R.id.row_1_mark, R.id.row_2_mark, R.id.row_3_mark, R.id.row_4_mark, R.id.row_5_mark,
            R.id.row_6_mark};
    static final int[] NAMES = {R.id.row_1_name, R.id.row_2_name, R.id.row_3_name, R.id.row_4_name, R.id.row_5_name,
            R.id.row_6_name};
    static final int[] WHENS = {R.id.row_1_when, R.id.row_2_when, R.id.row_3_when, R.id.row_4_when, R.id.row_5_when,
            R.id.row_6_when};

    /**
     * Draws cached data first so the widget is never blank, then makes sure the periodic job
     * exists and asks for an immediate refresh.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        renderAll(context);
        schedule(context);
        requestRefresh(context);
    }

    /**
     * A resize only redraws the affected instance; passing the new options lets layoutFor switch
     * between small, medium and large.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        manager.updateAppWidget(id, views(context, options));
    }

    /**
     * schedule returns early when not signed in or when no instance exists, so this can be a
     * no-op.
     */
    @Override
    public void onEnabled(Context context) {
        schedule(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Only stop background work when no widget of any size remains.
        if (!anyWidgets(context)) context.getSystemService(JobScheduler.class).cancel(RefreshJob.PERIODIC);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass turns standard widget broadcasts into onUpdate, onEnabled and the other
        // callbacks; the custom and system actions below are handled afterwards.
        super.onReceive(context, intent);
        // A date or time-zone change shifts "today", so views may move from live numbers to
        // placeholders when the cached summary belongs to another day.
        if (REFRESH.equals(intent.getAction())
            || Intent.ACTION_DATE_CHANGED.equals(intent.getAction())
            || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
            renderAll(context); // instant UI feedback using the cached summary.
            requestRefresh(context); // then fetch fresh numbers asynchronously.
        }
    }

    /**
     * Counts instances of both providers because they share the refresh jobs; true when at least
     * one of either kind exists.
     */
    static boolean anyWidgets(Context context) {
        AppWidgetManager m = context.getSystemService(AppWidgetManager.class);
        return m.getAppWidgetIds(new ComponentName(context, VivaWidget.class)).length
            + m.getAppWidgetIds(new ComponentName(context, VivaWeekWidget.class)).length > 0;
    }

    /**
     * Scheduling again with the same PERIODIC id replaces the pending job, so repeated calls from
     * onUpdate and onEnabled never stack jobs. 15 minutes is the shortest period JobScheduler
     * allows.
     */
    static void schedule(Context context) {
        if (!Repository.get(context).signedIn() || !anyWidgets(context)) return;
        JobInfo job = new JobInfo.Builder(RefreshJob.PERIODIC, new ComponentName(context, RefreshJob.class))
            .setPeriodic(15 * 60 * 1000L)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .build();
        // On failure the widget keeps showing whatever is cached.
        try {
            context.getSystemService(JobScheduler.class).schedule(job);
        } catch (RuntimeException ignored) {
            // Scheduling failures are ignored.
        }
    }

    /** Ask RefreshJob to run now. */
    static void requestRefresh(Context context) {
        // Unlike schedule, this does not check anyWidgets.
        if (!Repository.get(context).signedIn()) return;
        // Uses a different job id from the periodic job (NOW vs PERIODIC), because scheduling an
        // existing id replaces that pending job.
        JobInfo now = new JobInfo.Builder(RefreshJob.NOW, new ComponentName(context, RefreshJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(0)
            .build();
        try {
            context.getSystemService(JobScheduler.class).schedule(now);
        } catch (RuntimeException ignored) {
            // Scheduling failures are ignored.
        }
    }

    /**
     * Cancels both job ids, whatever the sign-in state.
     */
    static void cancel(Context context) {
        JobScheduler s = context.getSystemService(JobScheduler.class);
        s.cancel(RefreshJob.PERIODIC);
        s.cancel(RefreshJob.NOW);
    }

    /**
     * A new formatter is built on each call. Zero fraction digits rounds the value, so 1234.6
     * becomes "1.235".
     */
    private static String formatNumber(double value) {
        NumberFormat format = NumberFormat.getNumberInstance(NL);
        format.setMaximumFractionDigits(0);
        return format.format(value);
    }

    /**
     * Each instance of both providers is rendered with its own stored options, so every size gets
     * its own layout.
     */
    static void renderAll(Context context) {
        AppWidgetManager m = context.getSystemService(AppWidgetManager.class);
        for (Class<?> cls : new Class<?>[]{VivaWidget.class, VivaWeekWidget.class}) {
            for (int id : m.getAppWidgetIds(new ComponentName(context, cls)))
                m.updateAppWidget(id, views(context, m.getAppWidgetOptions(id)));
        }
    }

    /** Picks one of three layouts from the reported minimum size. */
    static int layoutFor(Bundle options) {
        // A missing bundle counts as size 0. Sizes are in dp. Example: 180 wide by 120 high gives
        // the small layout (width under 200); 250 by 150 gives medium; 250 by 220 gives large.
        int h = options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        int w = options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        // An unknown (zero) size falls back to the smallest layout.
        if (h < 100 || w < 200) return R.layout.widget;
        if (h < 200) return R.layout.widget_medium;
        return R.layout.widget_large;
    }

    /** Renders with the default layout when no options are known. */
    static RemoteViews views(Context context) { return views(context, null); }

    static RemoteViews views(Context context, Bundle options) {
        Repository repo = Repository.get(context);
        int layout = layoutFor(options);
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        LocalDate today = LocalDate.now();
        String day = today.toString();
        DaySummary summary = repo.summary();
        // LocalDate.toString gives the ISO yyyy-MM-dd form, so a summary cached yesterday fails
        // the day match and the placeholder branch is drawn.
        boolean live = repo.signedIn() && summary != null && day.equals(summary.day) && summary.available;

        // With no summary at all, both actions default to visible.
        boolean food = summary == null || summary.diaryEnabled;
        boolean water = summary == null || summary.waterEnabled;
        views.setViewVisibility(R.id.widget_diary, food ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_water, water ? View.VISIBLE : View.GONE);
        // Show a plain open action when neither optional action is available.
        views.setViewVisibility(R.id.widget_open, (!food && !water) ? View.VISIBLE : View.GONE);

        long fetchedAt = repo.fetched();
        // Stale means fetched more than an hour ago, or Repository reports a non-empty status.
        // fetchedAt of 0 means never fetched and is never marked stale. When stale, " · eerder" is
        // appended to the labels.
        boolean stale = fetchedAt > 0 && (System.currentTimeMillis() - fetchedAt > 60L * 60_000 || !repo.status().isEmpty());
        String staleMark = stale ? " · eerder" : "";
        if (live) {
            // With a goal the text reads like "1.850 / 2.200". The " / goal" part gets a 58% size
            // span and a lighter tint, and both spans run from the end of the eaten value to the
            // end of the string.
            String eaten = formatNumber(summary.kcal);
            String goal = summary.kcalGoal == null ? "" : " / " + formatNumber(summary.kcalGoal);
            SpannableString formatted = new SpannableString(eaten + goal);
            if (!goal.isEmpty()) {
                formatted.setSpan(new RelativeSizeSpan(.58f), eaten.length(), formatted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                formatted.setSpan(new ForegroundColorSpan(Color.parseColor("#B5DADD")), eaten.length(), formatted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            views.setTextViewText(R.id.calories, formatted);
            views.setTextViewText(R.id.calories_label, (summary.kcalGoal == null ? "kcal · geen doel" : "kcal gegeten").concat(staleMark));
            // The number turns amber only when a goal exists and is exceeded.
            views.setTextColor(R.id.calories, Color.parseColor(summary.kcalGoal != null && summary.kcal > summary.kcalGoal ? "#FFD498" : "#FFFFFF"));
            views.setContentDescription(R.id.calories, eaten + " kcal gegeten" + (summary.kcalGoal == null ? ", geen dagdoel" : ", dagdoel " + formatNumber(summary.kcalGoal) + " kcal"));
            // Remaining water is clamped at zero: a 2000 ml goal with 2300 ml drunk shows "0".
            views.setTextViewText(R.id.water, formatNumber(Math.max(0.0, summary.waterGoal - summary.water)));
            views.setTextViewText(R.id.water_label, "ml water over".concat(staleMark));
            views.setProgressBar(R.id.calories_bar, 100, summary.caloriePercent(), false);
            // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when
            // there is no goal.
            views.setViewVisibility(R.id.calories_bar, summary.kcalGoal == null ? View.INVISIBLE : View.VISIBLE);
            views.setProgressBar(R.id.water_bar, 100, summary.waterPercent(), false);
        } else {
            // Placeholders used when signed out, when there is no summary for today, or when the
            // summary is marked unavailable.
            views.setTextViewText(R.id.calories, "—");
            views.setTextViewText(R.id.water, "—");
            views.setTextViewText(R.id.calories_label, repo.signedIn() ? "Open om te verversen" : "Tik om in te loggen");
            views.setTextViewText(R.id.water_label, "ml water over");
            views.setProgressBar(R.id.calories_bar, 100, 0, false);
            views.setProgressBar(R.id.water_bar, 100, 0, false);
        }
        String refreshed = fetchedAt > 0 ? Instant.ofEpochMilli(fetchedAt).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMM HH:mm", NL)) : "nog niet opgehaald";
        views.setContentDescription(R.id.widget_root, "VelneRix. Laatst opgehaald: " + refreshed + ". " + repo.status() + ". Tik om VelneRix te openen.");

        // The root tap goes to the diary if food is enabled, else to water, else home.
        String target = food ? "diary" : water ? "water" : "home";
        views.setOnClickPendingIntent(R.id.widget_root, open(context, 1, target));
        WeekSummary week = repo.signedIn() ? repo.week() : null;
        // Only the medium and large layouts carry the date, the training card and the quick
        // actions.
        if (layout != R.layout.widget) {
            views.setTextViewText(R.id.widget_date, today.format(DateTimeFormatter.ofPattern("EEEE d MMMM", NL)).toUpperCase(NL));
            // Monday maps to 0 and Sunday to 6, matching the index that week.next and
            // WeekSummary.when receive.
            int todayIndex = today.getDayOfWeek().getValue() - 1;
            String now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
            WeekSummary.Task next = week != null && week.active() ? week.next(todayIndex, now) : null;
            String title;
            String detail;
            String button;
            boolean opensTasks = false;
            // The first matching state wins: signed out, no week data yet, module off, paused,
            // unconfigured, a next task, then all done or nothing planned.
            if (!repo.signedIn()) {
                title = "Log in om je trainingen te zien";
                detail = "";
                button = "Open";
            } else if (week == null) {
                title = "Trainingen worden opgehaald";
                detail = "Open VelneRix om te verversen";
                button = "Open";
            } else if (!week.trainingEnabled) {
                title = "Trainen staat uit";
                detail = "Zet de module aan bij Onderdelen";
                button = "Open";
            } else if (week.paused) {
                title = "Trainen gepauzeerd";
                detail = "Hervatten kan bij Instellingen";
                button = "Open";
            } else if (!week.configured) {
                title = "Nog geen trainingsschema";
                detail = "Stel je trainingen in";
                button = "Start";
            } else if (next != null) {
                title = next.name;
                String when = WeekSummary.when(next, todayIndex);
                // For a task due today, "Vandaag" takes the place of the first seven characters of
                // when; on other days the full when is prefixed with "Volgende · ". The done/total
                // count for the week is appended either way.
                detail = (when.isEmpty() ? "Nog te doen" : (next.weekday == todayIndex ? "Vandaag" + when.substring(7) : "Volgende · " + when)) + " · " + week.done() + "/" + week.tasks.size() + " deze week klaar";
                // Tasks due today or with a negative weekday get "Start"; later tasks get
                // "Bekijk".
                button = next.weekday == todayIndex || next.weekday < 0 ? "Start" : "Bekijk";
                opensTasks = true;
            } else {
                title = week.tasks.isEmpty() ? "Geen trainingen ingepland" : "Alles gedaan deze week";
                detail = week.tasks.isEmpty() ? "Kies je sporten in je profiel" : week.done() + "/" + week.tasks.size() + " klaar · lekker bezig";
                button = "Open";
            }
            views.setTextViewText(R.id.training_title, title);
            views.setTextViewText(R.id.training_detail, detail);
            views.setViewVisibility(R.id.training_detail, detail.isEmpty() ? View.GONE : View.VISIBLE);
            views.setTextViewText(R.id.training_action, button);
            views.setTextViewText(R.id.training_icon, next != null
                ? (next.strength ? "↗" : "⟶")
                : week != null && week.active() && week.open() == 0 && !week.tasks.isEmpty()
                    ? "✓"
                    : "↗");
            views.setContentDescription(R.id.widget_training, "Training: " + title + (detail.isEmpty() ? "" : ", " + detail));
            views.setOnClickPendingIntent(R.id.widget_training, open(context, 2, "tasks"));
            // The button opens "plan" only when a week exists, it is not configured and no next
            // task was found; every other case opens "tasks".
            views.setOnClickPendingIntent(R.id.training_action,
                open(context, 3, opensTasks || week == null || week.configured ? "tasks" : "plan"));
            // Request codes 1 to 6 and 10 to 15 differ so that taps sharing the same "tasks"
            // action stay separate PendingIntents and FLAG_UPDATE_CURRENT does not merge them.
            views.setOnClickPendingIntent(R.id.action_food, openDiary(context));
            views.setOnClickPendingIntent(R.id.action_water, open(context, 5, "water"));
            views.setOnClickPendingIntent(R.id.action_training, open(context, 6, "tasks"));
            views.setViewVisibility(R.id.action_food, food ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.action_water, water ? View.VISIBLE : View.GONE);
        }
        // The week list appears only in the large layout, and only when the week is active and has
        // tasks.
        if (layout == R.layout.widget_large) {
            boolean weekReady = week != null && week.active() && !week.tasks.isEmpty();
            views.setViewVisibility(R.id.widget_week, weekReady ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.week_bar, weekReady ? View.VISIBLE : View.GONE);
            int todayIndex = today.getDayOfWeek().getValue() - 1;
            // At most six rows; tasks after the sixth are not shown, and rows without a task are
            // hidden.
            for (int i = 0; i < ROWS.length; i++) {
                WeekSummary.Task task = weekReady && i < week.tasks.size() ? week.tasks.get(i) : null;
                views.setViewVisibility(ROWS[i], task == null ? View.GONE : View.VISIBLE);
                if (task == null) continue;
                // Done takes precedence over skipped, for the mark, the colour and the when text
                // alike.
                views.setTextViewText(MARKS[i], task.done ? "✓" : task.skipped ? "–" : "○");
                views.setTextColor(MARKS[i], Color.parseColor(task.done ? "#B9F578" : task.skipped ? "#7FA6AA" : "#DDEFF0"));
                views.setTextViewText(NAMES[i], task.name);
                views.setTextColor(NAMES[i], Color.parseColor(task.done || task.skipped ? "#9FC4C7" : "#FFFFFF"));
                String when = task.skipped ? "overgeslagen" : task.done ? "klaar" : WeekSummary.when(task, todayIndex);
                views.setTextViewText(WHENS[i], when);
                views.setOnClickPendingIntent(ROWS[i], open(context, 10 + i, "tasks"));
            }
            if (weekReady) {
                views.setTextViewText(R.id.week_progress, week.done() + " / " + week.tasks.size() + " klaar");
                // Percent done is rounded: 2 of 3 tasks gives 67.
                views.setProgressBar(R.id.week_bar, 100, week.tasks.isEmpty() ? 0 : (int) Math.round(week.done() * 100.0 / week.tasks.size()), false);
            }
        }
        return views;
    }

    /**
     * The action string carries the module so intents differ per target. The immutable flag stops
     * the receiver from changing the intent, and FLAG_UPDATE_CURRENT refreshes the extras of an
     * existing match.
     */
    private static PendingIntent open(Context context, int requestCode, String module) {
        return PendingIntent.getActivity(context, requestCode, NavToken.sign(context,
            new Intent(context, MainActivity.class)
                .setAction("nl.velnerix.app.OPEN." + module)
                .putExtra("openModule", module)), PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Uses request code 4 and the action suffix "food", but sets the module to "diary" plus an
     * openDiary extra.
     */
    private static PendingIntent openDiary(Context context) {
        return PendingIntent.getActivity(context, 4, NavToken.sign(context,
            new Intent(context, MainActivity.class)
                .setAction("nl.velnerix.app.OPEN.food")
                .putExtra("openModule", "diary")
                .putExtra("openDiary", true)), PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
