package com.torretec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does Android's part for the app under Robolectric: reads `am startservice` lines (and adb's push
 * and pull), delivers each intent to its service, keeping one running instance per service, hands
 * on every service that the app starts in turn, and prints each local broadcast of the app with its
 * extras, a line each. Run it with: mvn -q test -Dtest=AppHost -Dcommands=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
  private static final String CACHE = "com.torretec.app.AudioCache.broadcast.";
  private static final String PLAYLIST =
      PlaylistManager.getActionPrefix() + "broadcast.";
  /**
   * Only these actions are recorded or printed; a broadcast with any other action never reaches
   * the receiver.
   */
  private static final String[] BROADCASTS = {
      CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
      CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED", CACHE + "CANCELLED", CACHE + "ERROR",
      PLAYLIST + "PLAYLIST_LOADED", PLAYLIST + "PLAYLIST_NOT_LOADED", PLAYLIST + "PLAYLIST_EXPANDED",
      PLAYLIST + "PLAYLIST_SAVED", PLAYLIST + "ERROR"};

  final Application app = RuntimeEnvironment.getApplication();
  /** Every broadcast of the app so far, in order. */
  final List<Intent> broadcasts = new ArrayList<>();
  private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
  private int startId;
  private boolean print;

  public AppHost() {
    IntentFilter filter = new IntentFilter();
    for (String action : BROADCASTS) {
      filter.addAction(action);
    }
    // A broadcast is delivered only if every category it carries is in the filter, so this lets
    // ones carrying the default category through as well.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
        // Only run() sets this, so tests that build an AppHost just collect broadcasts.
        if (print) {
          System.out.println(describe(intent));
        }
      }
    }, filter);
  }

  @Test
  public void run() throws Exception {
    print = true;
    for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
      System.out.println("> " + line);
      command(line);
    }
  }

  static String describe(Intent intent) {
    StringBuilder line = new StringBuilder(intent.getAction());
    Bundle extras = intent.getExtras();
    if (extras != null) {
      // Sorted so that each line comes out the same whatever the bundle's order.
      for (String key : new TreeSet<>(extras.keySet())) {
        // Keeps what follows the last dot, e.g. "com.torretec.app.extra.STATUS" prints as STATUS;
        // a key without a dot stays whole.
        line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
      }
    }
    return line.toString();
  }

  /**
   * Carries out one line: an `am startservice` command, `push LOCAL NAME` or `pull NAME LOCAL`;
   * blank lines and # comments are skipped.
   */
  void command(String line) throws Exception {
    List<String> words = new ArrayList<>();
    // A quoted word may hold spaces and loses its quotes, e.g. -e k "a b" gives the value a b.
    Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
    while (matcher.find()) {
      words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
    }
    if (words.isEmpty() || words.get(0).startsWith("#")) {
      return;
    }
    boolean push = words.get(0).equals("push");
    if (push || words.get(0).equals("pull")) {
      // The app-side name is the third word for push and the second for pull, taken inside the
      // app's files directory.
      File appFile = new File(app.getFilesDir(), words.get(push ? 2 : 1));
      File localFile = new File(words.get(push ? 1 : 2));
      Files.copy((push ? localFile : appFile).toPath(), (push ? appFile : localFile).toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      return;
    }
    // indexOf gives -1 for the absent word, so the larger index is that of the one present, and -1
    // only if neither is.
    int i = Math.max(words.indexOf("startservice"), words.indexOf("start-foreground-service"));
    if (i < 0) {
      throw new IllegalArgumentException("Not an am startservice line: " + line);
    }
    Intent intent = new Intent();
    // Each option uses up its own words; a line that ends before a value throws
    // IndexOutOfBoundsException.
    while (++i < words.size()) {
      String option = words.get(i);
      // -n and -a take one value, and every other option takes a key and then a value.
      String key = option.equals("-n") || option.equals("-a") ? null : words.get(++i);
      String value = words.get(++i);
      switch (option) {
        case "-n": intent.setComponent(ComponentName.unflattenFromString(value)); break;
        case "-a": intent.setAction(value); break;
        case "-e": case "--es": intent.putExtra(key, value); break;
        case "--ez": intent.putExtra(key, Boolean.parseBoolean(value)); break;
        // @array/NAME stands for the id of the app's resource of that name.
        case "--ei": intent.putExtra(key, value.startsWith("@")
            ? app.getResources().getIdentifier(value.substring(1), null, app.getPackageName())
            : Integer.parseInt(value)); break;
        case "--el": intent.putExtra(key, Long.parseLong(value)); break;
        default: throw new IllegalArgumentException("Unknown option " + option);
      }
    }
    start(intent);
  }

  /**
   * Delivers the intent to its service, then runs the app until it has nothing left to do.
   */
  void start(Intent intent) throws Exception {
    deliver(intent);
    runUntilIdle();
  }

  /**
   * Delivers the intent to the running instance of its service.
   */
  <T extends Service> T deliver(Intent intent) throws Exception {
    T service = service(intent.getComponent());
    // startId counts across all services and is never reused.
    service.onStartCommand(intent, 0, ++startId);
    return service;
  }

  /**
   * The running instance of the service, created where none runs, its binder handed to clients
   * that bind to it.
   */
  <T extends Service> T service(ComponentName component) throws Exception {
    // Keyed by class name, so the package in the component plays no part.
    ServiceController<? extends Service> controller = running.get(component.getClassName());
    if (controller == null) {
      controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class)).create();
      running.put(component.getClassName(), controller);
      Intent intent = new Intent().setComponent(component);
      // onBind is called once, when the instance is made, and bindService on the app receives that
      // binder for an intent naming this component.
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, controller.get().onBind(intent));
    }
    // Unchecked: a caller that expects another type fails with ClassCastException where it assigns
    // the result.
    @SuppressWarnings("unchecked") T service = (T) controller.get();
    return service;
  }

  static Looper workerLooper(Service service) {
    // Reads IntentService's private field by its name.
    return ReflectionHelpers.getField(service, "mServiceLooper");
  }

  /**
   * Lets worker threads, AsyncTasks and the main looper finish, destroys the services that stopped
   * themselves and delivers the services that the app started, until nothing is left to run.
   */
  void runUntilIdle() throws Exception {
    boolean busy;
    do {
      for (ServiceController<? extends Service> controller : running.values()) {
        if (controller.get() instanceof IntentService) {
          // An IntentService handles intents on its own worker looper, which the main looper's
          // idle never runs.
          shadowOf(workerLooper(controller.get())).idle();
        }
      }
      FutureTask<Void> asyncTasksDone = new FutureTask<>(() -> { }, null);
      // The serial executor runs tasks in order, so once this empty task is done every task queued
      // before it is done too.
      AsyncTask.SERIAL_EXECUTOR.execute(asyncTasksDone);
      asyncTasksDone.get();

      // Read before idling, because afterwards the looper is always idle; work found here may have
      // queued more on the worker loopers.
      busy = !shadowOf(Looper.getMainLooper()).isIdle();
      shadowOf(Looper.getMainLooper()).idle();
      // Removing a controller makes the next intent for that service create a new instance.
      running.values().removeIf(controller -> {
        boolean stopped = shadowOf(controller.get()).isStoppedBySelf();
        if (stopped) {
          controller.destroy();
        }
        return stopped;
      });
      // Each started service counts as work, so another round runs what its delivery set off.
      for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; busy = true) {
        deliver(next);
      }
    } while (busy);
  }
}
