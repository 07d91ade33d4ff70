// Stand-in for the Android support library's LocalBroadcastManager: only the members this app calls.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

/** In-process broadcasts, delivered later on the main thread; one instance per application. */
public final class LocalBroadcastManager {
  private static LocalBroadcastManager instance;

  private final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<Object[]> regs = new ArrayList<>(); // {receiver, filter}

  private LocalBroadcastManager(Context context) { this.context = context; }

  public static synchronized LocalBroadcastManager getInstance(Context context) {
    Context app = context.getApplicationContext();
    // This stub replaces the instance whenever the application context differs, which drops
    // earlier registrations. The library keeps the first instance it creates for good.
    if (instance == null || instance.context != app) instance = new LocalBroadcastManager(app);
    return instance;
  }

  public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    synchronized (regs) { regs.add(new Object[] {receiver, filter}); }
  }

  public void unregisterReceiver(BroadcastReceiver receiver) {
    synchronized (regs) { regs.removeIf(r -> r[0] == receiver); }
  }

  public boolean sendBroadcast(Intent intent) {
    List<Object[]> hits = new ArrayList<>();
    synchronized (regs) {
      for (Object[] r : regs) {
        if (((IntentFilter) r[1]).match(
            context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
          hits.add(r);
        }
      }
    }
    for (Object[] r : hits) {
      handler.post(() -> {
        synchronized (regs) { if (!regs.contains(r)) return; }
        ((BroadcastReceiver) r[0]).onReceive(context, intent);
      });
    }
    return !hits.isEmpty();
  }
}
