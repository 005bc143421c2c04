package nl.velnerix.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Refreshes the widget data on the repository executor and redraws all widgets. A stopped job
 * is cancelled and does not report completion.
 */
public final class RefreshJob extends JobService {
  static final int PERIODIC = 7131;
  static final int NOW = 7132;
  /**
   * Keyed by job id so PERIODIC and NOW runs do not interfere.
   */
  private final Map<Integer, Future<?>> tasks = new ConcurrentHashMap<>();
  private final Set<Integer> stopped = ConcurrentHashMap.newKeySet();

  @Override public boolean onStartJob(JobParameters p) {
    int id = p.getJobId();
    // Clears a stop flag left from an earlier run of the same job id.
    stopped.remove(id);
    tasks.put(id, Repository.EXEC.submit(() -> {
      if (stopped.contains(id)) return;
      boolean changed = Repository.get(this).refresh();
      VivaWidget.renderAll(this);
      // After onStopJob, jobFinished must not be called.
      if (stopped.contains(id)) { tasks.remove(id); return; }
      jobFinished(p, !changed && Repository.get(this).signedIn()); // retry only a failed signed-in refresh
      tasks.remove(id);
    }));
    // The work continues on the executor; the job stays open until jobFinished.
    return true;
  }

  @Override public boolean onStopJob(JobParameters p) {
    int id = p.getJobId();
    stopped.add(id);
    Future<?> run = tasks.remove(id);
    if (run != null) run.cancel(true);
    // Asks the scheduler to run the job again.
    return true;
  }
}
