/*
 * Receives the rest, extend and expiry broadcasts and runs the matching WorkoutNotifications call
 * on its single-thread executor. goAsync keeps the broadcast alive until the finally block calls
 * finish. Exceptions, including a missing account extra, are dropped.
 */
package nl.velnerix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class WorkoutTimerReceiver extends BroadcastReceiver {
    @Override public void onReceive(final Context context, final Intent intent) {
        final PendingResult pending = goAsync();
        WorkoutNotifications.EXEC.execute(() -> {
            try {
                if ("rest".equals(intent.getAction())) WorkoutNotifications.finish(context, intent.getLongExtra("deadline", 0));
                else if ("extend".equals(intent.getAction())) WorkoutNotifications.extend(context, intent.getStringExtra("account"), intent.getStringExtra("draftId"));
                else if ("expiry".equals(intent.getAction())) WorkoutNotifications.clear(context);
            } catch (Exception ignored) {} finally { pending.finish(); }
        });
    }
}
