/*
 * Robolectric tests of the home-screen widgets and their RefreshJob. Widgets are created through
 * the shadow AppWidgetManager, fed snapshots through the signed-in web bridge or Repository, and
 * read back as TextViews. Taps go through `tap`, which checks that the opened MainActivity intent
 * carries a NavToken and turns it into a short route string. The job tests check that pending jobs
 * follow widget creation and removal, date changes, a failing backend and logout.
 */
package nl.velnerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 9 and 10: the home-screen widgets and their background refresh. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends WithSupabase {
  private final Application context = RuntimeEnvironment.getApplication();
  private final AppWidgetManager manager = context.getSystemService(AppWidgetManager.class);
  private final ShadowAppWidgetManager widgets = shadowOf(manager);
  private final JobScheduler jobs = context.getSystemService(JobScheduler.class);

  /**
   * Option values are widget minimum sizes in dp, given height first, then width.
   */
  private static Bundle size(int height, int width) {
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
    return options;
  }

  /** Resizes a widget as the launcher does: the options-changed broadcast to its provider. */
  private View resize(int id, Class<?> provider, Bundle options) {
    context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(context, provider)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    shadowOf(Looper.getMainLooper()).idle();
    return widgets.getViewFor(id);
  }

  private static String text(View widget, int id) {
    return ((TextView) widget.findViewById(id)).getText().toString();
  }

  /** Taps a view of a widget and returns the route of the activity it opens, checked for its token. */
  private String tap(View widget, int id) {
    // The click fires the view's PendingIntent; `getNextStartedActivity` takes that intent off the
    // queue, so each tap reads only its own.
    widget.findViewById(id).performClick();
    Intent opened = shadowOf(context).getNextStartedActivity();
    assertEquals(new ComponentName(context, MainActivity.class), opened.getComponent());
    assertTrue(NavToken.trusted(context, opened));
    // A "+diary" suffix marks openDiary: "diary+diary" means module diary with the diary flag set.
    return opened.getStringExtra("openModule") + (opened.getBooleanExtra("openDiary", false) ? "+diary" : "");
  }

  @Test
  public void widgetsShowTheDayInThreeSizesAndOpenTheApp() throws Exception {
    try (WebApp app = WebApp.launch()) {
      // The day widget starts at the small layout and the week widget at the large one.
      int day = widgets.createWidget(VivaWidget.class, R.layout.widget);
      int week = widgets.createWidget(VivaWeekWidget.class, R.layout.widget_large);
      assertEquals("Tik om in te loggen", text(widgets.getViewFor(day), R.id.calories_label));
      String id = signIn(app, "hanna@example.nl");
      // payload(500) logs 2 × 250 kcal against a 2 000 goal, and 500 ml of water against a 2 000
      // ml goal, which matches the 1.500 shown below.
      app.viva("snapshot", "{\"account\":\"" + id + "\",\"payload\":" + payload(500) + "}");

      View small = widgets.getViewFor(day);
      assertEquals("500 / 2.000", text(small, R.id.calories));
      assertEquals("kcal gegeten", text(small, R.id.calories_label));
      assertEquals("1.500", text(small, R.id.water));
      assertEquals("diary", tap(small, R.id.widget_root));

      // 150 × 250 dp falls in the medium layout (see layoutFor), which adds the training row and
      // the action buttons.
      View medium = resize(day, VivaWidget.class, size(150, 250));
      assertEquals("Bovenlichaam", text(medium, R.id.training_title));
      // One plan and no session this week gives 0/1.
      assertEquals("Nog te doen · 0/1 deze week klaar", text(medium, R.id.training_detail));
      assertEquals("Start", text(medium, R.id.training_action));
      assertEquals("water", tap(medium, R.id.action_water));
      assertEquals("diary+diary", tap(medium, R.id.action_food));
      assertEquals("tasks", tap(medium, R.id.training_action));

      View large = resize(week, VivaWeekWidget.class, size(250, 250));
      assertEquals("Bovenlichaam", text(large, R.id.row_1_name));
      assertEquals("○", text(large, R.id.row_1_mark));
      // The payload has a single plan, so the second row is hidden.
      assertEquals(View.GONE, large.findViewById(R.id.row_2).getVisibility());
      assertEquals("0 / 1 klaar", text(large, R.id.week_progress));
      assertEquals("tasks", tap(large, R.id.row_1));

      // Without launcher support for pinning, the bridge returns this instruction as an error.
      assertEquals("Houd je startscherm ingedrukt en kies Widgets → VelneRix.",
          app.viva("pinWidget", "{}").getJSONObject("error").getString("message"));
      widgets.setRequestPinAppWidgetSupported(true);
      assertTrue(app.viva("pinWidget", "{}").getBoolean("success"));
    }
  }

  @Test
  public void refreshJobsFollowTheWidgetsAndTheSession() throws Exception {
    try (WebApp app = WebApp.launch()) {
      signIn(app, "ivo@example.nl");
      assertTrue(jobs.getAllPendingJobs().isEmpty());
      // The periodic job is scheduled by hand, so the check below shows that disabling the last
      // widget cancels it.
      jobs.schedule(new JobInfo.Builder(RefreshJob.PERIODIC, new ComponentName(context, RefreshJob.class))
          .setPeriodic(15 * 60 * 1000L).build());
      context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(context, VivaWidget.class));
      shadowOf(Looper.getMainLooper()).idle();
      assertNull("no widget left", jobs.getPendingJob(RefreshJob.PERIODIC));

      app.viva("request", "{\"path\":\"/rest/v1/app_state\",\"method\":\"POST\",\"body\":{\"payload\":"
          + payload(700) + "}}");
      // Adding a widget schedules both the periodic refresh and an immediate one.
      int day = widgets.createWidget(VivaWidget.class, R.layout.widget);
      assertNotNull(jobs.getPendingJob(RefreshJob.PERIODIC));
      assertNotNull(jobs.getPendingJob(RefreshJob.NOW));

      jobs.cancel(RefreshJob.NOW);
      // A date change brings back the immediate refresh that was cancelled just before.
      context.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED).setClass(context, VivaWidget.class));
      shadowOf(Looper.getMainLooper()).idle();
      assertNotNull(jobs.getPendingJob(RefreshJob.NOW));

      RefreshJob service = Robolectric.setupService(RefreshJob.class);
      // The job is started by hand with NOW's id; the refresh runs on Repository.EXEC, so the
      // empty task waits for it.
      service.onStartJob(new JobParameters(null, null, RefreshJob.NOW, null, null, null, 0, false, false, false, null, null, null));
      Repository.EXEC.submit(() -> { }).get();
      assertTrue(shadowOf(service).getIsJobFinished());
      assertFalse(shadowOf(service).getIsRescheduleNeeded());
      assertEquals("700 / 2.000", text(widgets.getViewFor(day), R.id.calories));

      // With the backend down, the job asks to be rescheduled and the widget keeps the old
      // numbers, marked "eerder".
      supabase.stop();
      service.onStartJob(new JobParameters(null, null, RefreshJob.NOW, null, null, null, 0, false, false, false, null, null, null));
      Repository.EXEC.submit(() -> { }).get();
      assertTrue(shadowOf(service).getIsRescheduleNeeded());
      assertEquals("kcal gegeten · eerder", text(widgets.getViewFor(day), R.id.calories_label));

      // Logout cancels every job and resets the widget to the sign-in prompt.
      assertTrue(app.viva("logout", "{}").getBoolean("success"));
      assertTrue(jobs.getAllPendingJobs().isEmpty());
      assertEquals("Tik om in te loggen", text(widgets.getViewFor(day), R.id.calories_label));
    }
  }

  @Test
  public void layoutForSizes() {
    // Small unless height ≥ 150 and width ≥ 200; 200 × 200 is already large, while 150 × 250 is
    // medium.
    assertEquals(R.layout.widget, VivaWidget.layoutFor(null));
    assertEquals(R.layout.widget, VivaWidget.layoutFor(size(99, 300)));
    assertEquals(R.layout.widget, VivaWidget.layoutFor(size(150, 199)));
    assertEquals(R.layout.widget_medium, VivaWidget.layoutFor(size(150, 250)));
    assertEquals(R.layout.widget_large, VivaWidget.layoutFor(size(200, 200)));
  }

  @Test
  public void trainingLineAndStaleMark() throws Exception {
    try (WebApp app = WebApp.launch()) {
      assertEquals("Log in om je trainingen te zien", training()[0]);
      String id = signIn(app, "jet@example.nl");
      Repository repo = Repository.get(context);
      assertEquals("Trainingen worden opgehaald", training()[0]);
      // Each case is a snapshot, the expected training title and the route of the training button.
      String[][] cases = {
        {"{\"modulePreferences\":{\"enabled\":[\"diary\"]}}", "Trainen staat uit", "plan"},
        {"{\"trainingPause\":{\"active\":true}}", "Trainen gepauzeerd", "plan"},
        {"{}", "Nog geen trainingsschema", "plan"},
        {"{\"coaching\":{\"complete\":true}}", "Geen trainingen ingepland", "tasks"},
        {"{\"coaching\":{\"complete\":true,\"plans\":{\"A\":{}}},\"sessions\":[{\"date\":\""
            + java.time.LocalDate.now() + "\",\"plan\":\"A\"}]}", "Alles gedaan deze week", "tasks"},
      };
      for (String[] c : cases) {
        repo.localSnapshot(id, new JSONObject(c[0]), false);
        String[] line = training();
        assertEquals(c[0], c[1], line[0]);
        assertEquals(c[0], c[2], line[1]);
      }
      // The last case logged today's session of plan A, so the week is 1/1 done.
      assertEquals("1/1 klaar · lekker bezig", training()[2]);
      // That snapshot has no tracker, so the calorie label asks to open the app.
      assertEquals("Open om te verversen", training()[3]);
      repo.localSnapshot(id, new JSONObject(payload(500)), false);
      assertEquals("kcal gegeten", training()[3]);
      // A fetch 61 minutes old counts as stale and adds the "eerder" mark.
      context.getSharedPreferences("repository", 0).edit()
          .putLong("fetched", System.currentTimeMillis() - 61 * 60_000L).apply();
      assertEquals("kcal gegeten · eerder", training()[3]);
    }
  }

  /** Renders a medium widget: training title, route of the training button, detail, calorie label. */
  private String[] training() {
    // The medium layout is built directly from VivaWidget and applied, with no widget installed.
    View view = VivaWidget.views(context, size(150, 250)).apply(context, null);
    view.findViewById(R.id.training_action).performClick();
    Intent opened = shadowOf(context).getNextStartedActivity();
    return new String[] {text(view, R.id.training_title), opened.getStringExtra("openModule"),
        text(view, R.id.training_detail), text(view, R.id.calories_label)};
  }
}
