/*
 * Builds the checklist for the Monday-to-Sunday week that contains a selected date, from one JSON
 * payload. fromPayload first reads the enabled, pause and setup flags. It then adds strength tasks
 * from coaching plans and sport tasks from intake counts. Next it marks tasks done or skipped and
 * gives them a weekday and time from the agenda, and finally sorts them by day and time. next()
 * and when() read that sorted list to pick and label the upcoming task. json() and cached() store
 * and restore a finished summary without rebuilding it.
 */
package nl.velnerix.app;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gedeelde wekelijkse checklistsamenvatting. Krachtplannen staan altijd in de lijst; sporttaken
 * worden per intake-aantal opgebouwd.
 */
public final class WeekSummary {
    /**
     * One checklist entry. weekday runs from 0 for Monday to 6 for Sunday, and -1 means
     * unscheduled. time is "HH:mm" or empty.
     */
    public static final class Task {
        public final String id;
        public final String name;
        public final boolean strength;
        public boolean done;
        public boolean skipped;
        public int weekday = -1;
        public String time = "";

        Task(String id, String name, boolean strength) {
            this.id = id;
            this.name = name;
            this.strength = strength;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("name", name).put("strength", strength)
                .put("done", done).put("skipped", skipped).put("weekday", weekday).put("time", time);
        }

        /**
         * Restores a task written by json(). id, name and strength are required and throw
         * JSONException when missing. weekday and time fall back to unscheduled.
         */
        static Task cached(JSONObject row) throws JSONException {
            Task task = new Task(row.getString("id"), row.getString("name"), row.getBoolean("strength"));
            task.done = row.getBoolean("done");
            task.skipped = row.getBoolean("skipped");
            task.weekday = row.optInt("weekday", -1);
            task.time = row.optString("time", "");
            return task;
        }
    }

    /**
     * The LinkedHashMap keeps insertion order, which fixes the order in which sport tasks are
     * added. List.sort is stable, so tasks that end on the same day and time keep this order.
     */
    static final Map<String, String> SPORTS = new LinkedHashMap<>();
    /**
     * Indexed by the 0-based weekday, so index 0 is Monday.
     */
    static final String[] DAYS = {"ma", "di", "wo", "do", "vr", "za", "zo"};
    static {
        SPORTS.put("walk", "Wandelen"); SPORTS.put("running", "Hardlopen"); SPORTS.put("cycling", "Fietsen");
        SPORTS.put("rowing", "Roeien"); SPORTS.put("swimming", "Zwemmen"); SPORTS.put("dance", "Dansen");
        SPORTS.put("boxing", "Boksen"); SPORTS.put("kickboxing", "Kickboksen"); SPORTS.put("yoga", "Yoga");
        SPORTS.put("pilates", "Pilates");
    }

    public final String monday;
    public boolean trainingEnabled = true;
    public boolean paused;
    public boolean configured;
    public final List<Task> tasks = new ArrayList<>();

    WeekSummary(String monday) { this.monday = monday; }

    public static WeekSummary fromPayload(JSONObject payload, String selectedDate) throws JSONException {
        LocalDate selected = LocalDate.parse(selectedDate);
        // An ISO day value minus one gives the days back to Monday: a Thursday has value 4, so 3
        // days are subtracted. The yyyy-MM-dd string sorts lexically in date order, which the
        // string range checks below rely on.
        String monday = selected.minusDays(selected.getDayOfWeek().getValue() - 1).toString();
        WeekSummary week = new WeekSummary(monday);
        // With no payload the result keeps its defaults: training enabled, not paused, not
        // configured, no tasks.
        if (payload == null) return week;
        JSONObject modules = payload.optJSONObject("modulePreferences");
        // Once modulePreferences is present, training counts as enabled only if "training" appears
        // in its enabled list. Without the object the default of true stays.
        if (modules != null) {
            week.trainingEnabled = false;
            JSONArray enabled = modules.optJSONArray("enabled");
            if (enabled != null) for (int i = 0; i < enabled.length(); i++) {
                if ("training".equals(enabled.optString(i))) week.trainingEnabled = true;
            }
        }
        JSONObject pause = payload.optJSONObject("trainingPause");
        week.paused = pause != null && pause.optBoolean("active", false);
        JSONObject coaching = payload.optJSONObject("coaching");
        // Until coaching is marked complete the week has no tasks and configured stays false.
        if (coaching == null || !coaching.optBoolean("complete", false)) return week;
        week.configured = true;
        JSONObject plans = coaching.optJSONObject("plans");
        if (plans != null) {
            List<String> ids = new ArrayList<>();
            for (Iterator<String> it = plans.keys(); it.hasNext(); ) ids.add(it.next());
            // Sorting the keys puts strength tasks in letter order. Only single letters A to F
            // become tasks.
            Collections.sort(ids);
            for (String id : ids) {
                if (!id.matches("^[A-F]$")) continue;
                JSONObject plan = plans.optJSONObject(id);
                String title = plan == null ? "" : plan.optString("title", "");
                week.tasks.add(new Task(id, title.isEmpty() ? "Krachttraining " + id : title, true));
            }
        }
        JSONObject intake = coaching.optJSONObject("intake");
        JSONObject sports = intake == null ? null : intake.optJSONObject("sports");
        if (sports != null) for (Map.Entry<String, String> entry : SPORTS.entrySet()) {
            JSONArray values = sports.optJSONArray(entry.getKey());
            if (values == null) continue;
            // Only the length of each sport's array is used, capped at 6. A running array of 3
            // gives ids sport_running_0 to sport_running_2, named "Hardlopen 1" to "Hardlopen 3".
            // An array of 1 gives plain "Hardlopen".
            for (int i = 0; i < values.length() && i < 6; i++) {
                week.tasks.add(new Task("sport_" + entry.getKey() + "_" + i,
                    entry.getValue() + (values.length() > 1 ? " " + (i + 1) : ""), false));
            }
        }
        // The Monday of the following week, used as the exclusive upper bound of the date range.
        String next = selected.minusDays(selected.getDayOfWeek().getValue() - 1)
            .plusDays(7).toString();
        JSONArray sessions = payload.optJSONArray("sessions");
        if (sessions != null) for (int i = 0; i < sessions.length(); i++) {
            JSONObject session = sessions.optJSONObject(i);
            if (session == null) continue;
            String date = session.optString("date", "");
            // Keeps dates in the half-open range [monday, next). A missing date becomes "", which
            // sorts before monday and is dropped.
            if (date.compareTo(monday) < 0 || date.compareTo(next) >= 0) continue;
            // Sessions mark only strength tasks, matched by their plan id. Activities below mark
            // only sport tasks, matched by their task id.
            for (Task task : week.tasks) if (task.strength
                && task.id.equals(session.optString("plan"))) task.done = true;
        }
        JSONArray activities = payload.optJSONArray("activities");
        if (activities != null) for (int i = 0; i < activities.length(); i++) {
            JSONObject activity = activities.optJSONObject(i);
            if (activity == null) continue;
            String date = activity.optString("date", "");
            if (date.compareTo(monday) < 0 || date.compareTo(next) >= 0) continue;
            for (Task task : week.tasks) if (!task.strength
                && task.id.equals(activity.optString("task"))) task.done = true;
        }
        JSONObject weekly = payload.optJSONObject("weekly");
        // Skipped ids are looked up under this week's Monday string only.
        JSONObject current = weekly == null ? null : weekly.optJSONObject(monday);
        JSONArray skipped = current == null ? null : current.optJSONArray("skipped");
        if (skipped != null) for (int i = 0; i < skipped.length(); i++) {
            String id = skipped.optString(i);
            for (Task task : week.tasks) if (task.id.equals(id)) task.skipped = true;
        }
        JSONObject agenda = payload.optJSONObject("agenda");
        JSONArray slots = agenda == null ? null : agenda.optJSONArray("slots");
        if (slots != null) for (int i = 0; i < slots.length(); i++) {
            JSONObject slot = slots.optJSONObject(i);
            if (slot == null) continue;
            int weekday = slot.optInt("weekday", -1);
            String time = slot.optString("time", "");
            // A slot needs weekday 0 to 6 and a time of exactly two digits, a colon and two
            // digits. A later slot for the same task overwrites an earlier one.
            if (weekday < 0 || weekday > 6 || !time.matches("^\\d{2}:\\d{2}$")) continue;
            for (Task task : week.tasks) if (task.id.equals(slot.optString("task"))) {
                task.weekday = weekday;
                task.time = time;
            }
        }
        // Dated entries run after the weekly slots, so an entry within this week overrides a
        // task's slot schedule.
        JSONArray planned = agenda == null ? null : agenda.optJSONArray("dates");
        if (planned != null) for (int i = 0; i < planned.length(); i++) {
            JSONObject entry = planned.optJSONObject(i);
            if (entry == null) continue;
            String date = entry.optString("date", "");
            String time = entry.optString("time", "");
            if (!date.matches("^\\d{4}-\\d{2}-\\d{2}$") || date.compareTo(monday) < 0
                || date.compareTo(next) >= 0 || !time.matches("^\\d{2}:\\d{2}$")) continue;
            int weekday;
            try {
                // The pattern check still lets through values such as month 13; parse rejects them
                // here and the entry is skipped.
                weekday = LocalDate.parse(date).getDayOfWeek().getValue() - 1;
            } catch (Exception ignored) { continue; }
            for (Task task : week.tasks) if (task.id.equals(entry.optString("task"))) {
                task.weekday = weekday;
                task.time = time;
            }
        }
        // Unscheduled tasks map to 7 so they sort after Sunday. Within a day, "HH:mm" strings
        // compare in clock order.
        week.tasks.sort((left, right) -> {
            int leftDay = left.weekday < 0 ? 7 : left.weekday;
            int rightDay = right.weekday < 0 ? 7 : right.weekday;
            return leftDay != rightDay ? leftDay - rightDay : left.time.compareTo(right.time);
        });
        return week;
    }

    public boolean active() {
        return trainingEnabled && !paused && configured;
    }

    public int done() {
        int n = 0;
        for (Task task : tasks) if (task.done) n++;
        return n;
    }

    /**
     * A task can be both done and skipped. done() counts it, while open() excludes it.
     */
    public int open() {
        int n = 0;
        for (Task task : tasks) if (!task.done && !task.skipped) n++;
        return n;
    }

    /**
     * Picks by priority: the first open task today at or after currentTime, then the first one
     * earlier today, then the first on a later day, then the first unscheduled one. Tasks on
     * earlier days are ignored. "First" means earliest because of the sort in fromPayload.
     * Example: today 2 at "10:00", with open tasks Wednesday 09:00 and 18:00, returns the 18:00
     * task. currentTime must use the same "HH:mm" form.
     */
    public Task next(int todayWeekday, String currentTime) {
        Task sameLater = null;
        Task sameEarlier = null;
        Task laterDay = null;
        Task unscheduled = null;
        for (Task task : tasks) {
            if (task.done || task.skipped) continue;
            if (task.weekday == todayWeekday) {
                if (task.time.compareTo(currentTime) >= 0) {
                    if (sameLater == null) sameLater = task;
                } else if (sameEarlier == null) sameEarlier = task;
            }
            else if (task.weekday > todayWeekday) {
                if (laterDay == null) laterDay = task;
            } else if (task.weekday < 0 && unscheduled == null) unscheduled = task;
        }
        return sameLater != null ? sameLater : sameEarlier != null ? sameEarlier
            : laterDay != null ? laterDay : unscheduled;
    }

    /**
     * todayWeekday uses the same 0-based scale. A task on weekday 4 at "18:30", seen on day 2,
     * gives "vr 18:30". Unscheduled tasks give "".
     */
    public static String when(Task task, int todayWeekday) {
        if (task.weekday < 0) return "";
        return (task.weekday == todayWeekday ? "vandaag" : DAYS[task.weekday])
            + (task.time.isEmpty() ? "" : " " + task.time);
    }

    public JSONObject json() throws JSONException {
        JSONArray rows = new JSONArray();
        for (Task task : tasks) rows.put(task.json());
        return new JSONObject().put("monday", monday).put("trainingEnabled", trainingEnabled)
            .put("paused", paused).put("configured", configured).put("tasks", rows);
    }

    /**
     * Inverse of json(). Missing flags fall back to the field defaults, and tasks keep their
     * stored order without being sorted again.
     */
    public static WeekSummary cached(JSONObject row) throws JSONException {
        WeekSummary week = new WeekSummary(row.getString("monday"));
        week.trainingEnabled = row.optBoolean("trainingEnabled", true);
        week.paused = row.optBoolean("paused", false);
        week.configured = row.optBoolean("configured", false);
        JSONArray rows = row.optJSONArray("tasks");
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            week.tasks.add(Task.cached(rows.getJSONObject(i)));
        }
        return week;
    }
}
