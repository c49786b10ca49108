/*
 * Drives services and local broadcasts for Robolectric tests. start hands intents to the
 * application, and runStarted pulls each started intent from the shadow application and delivers
 * it to one controller per service class kept in running. The receiver registered in the
 * constructor collects broadcasts for await and received. An IntentService is waited on with
 * until, which idles the main looper every 5 ms for up to ten seconds, and is then destroyed so
 * that a later start creates it afresh. Call stop after each test.
 */
package com.bridedex.elking;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part in the tests: runs each service that the app starts with the intent that
 * started it, one instance per service as Android keeps it, and collects the local broadcasts.
 */
final class Host {

  final Application app = RuntimeEnvironment.getApplication();

  /** Local broadcasts received and not yet taken by await. */
  final List<Intent> broadcasts = new ArrayList<>();

  /**
   * Holds one controller per service class, created on first need and then reused, so repeated
   * starts reach the same instance; IntentService entries are removed once they stop themselves.
   */
  private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };

  /**
   * Counts start ids across the whole host, so each delivered intent has its own id to compare
   * with the id the service passes to stopSelf.
   */
  private int startId;

  Host(String... actions) {
    IntentFilter filter = new IntentFilter();
    // IntentFilter matching needs every category of the intent to be in the filter, so this lets
    // broadcasts sent with the default category match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String action : actions) {
      filter.addAction(action);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  /**
   * Destroys the services still running and stops listening: LocalBroadcastManager is one for the
   * whole run, so receivers left behind would answer the next test's broadcasts.
   */
  void stop() {
    for (ServiceController<? extends Service> controller : running.values()) {
      controller.destroy();
    }
    running.clear();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }

  /** Starts each intent as Context.startService does, then runs all that was started. */
  void start(Intent... intents) {
    for (Intent intent : intents) {
      app.startService(intent);
    }
    runStarted();
  }

  /** Runs every started service, an IntentService until it stops itself, until none is left. */
  void runStarted() {
    // Idling first lets work posted to the main looper start its services before the queue of
    // started intents is read.
    shadowOf(Looper.getMainLooper()).idle();
    Intent next;
    while ((next = shadowOf(app).getNextStartedService()) != null) {
      final int id = ++startId;
      // The component's class name picks the controller, so a started intent must name its service
      // class explicitly.
      ServiceController<? extends Service> controller = controller(next.getComponent().getClassName());
      // The third intent delivered by this host gets id 3, for example, and an IntentService later
      // reports that same id to stopSelf.
      controller.withIntent(next).startCommand(0, id);
      if (controller.get() instanceof IntentService) {
        final Service service = controller.get();
        // An IntentService handles the intent on its own worker thread, so this waits until
        // stopSelf has been called with this intent's id.
        until(() -> shadowOf(service).getStopSelfId() == id, "the end of " + next);
        controller.destroy();
        // Dropping the entry makes the next intent for this class build a new instance, as after a
        // real service stops.
        running.remove(controller.get().getClass());
      }
      // Idles again so that broadcasts and starts posted by the service are handled before the
      // next started intent is read.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Binds to the service and returns it, as a client in the app reaches it through LocalBinder. */
  @SuppressWarnings("unchecked")
  <T extends Service> T bind(Class<T> cls) {
    // Calls onBind directly on the shared instance, creating the service first if none is running;
    // the cast assumes the binder is a LocalBinder for the same class.
    IBinder binder = controller(cls.getName()).get().onBind(new Intent(app, cls));
    return ((LocalBinder<T>) binder).getService();
  }

  private ServiceController<? extends Service> controller(String className) {
    try {
      // asSubclass throws ClassCastException when the named class is not a Service.
      Class<? extends Service> cls = Class.forName(className).asSubclass(Service.class);
      ServiceController<? extends Service> controller = running.get(cls);
      if (controller == null) {
        controller = Robolectric.buildService(cls).create();
        running.put(cls, controller);
      }
      return controller;
    } catch (ClassNotFoundException e) {
      // A missing class fails the test through an AssertionError in place of the checked
      // exception.
      throw new AssertionError(e);
    }
  }

  /** Takes the first broadcast of the action, waiting for it. */
  Intent await(String action) {
    // The one-element array lets the lambda hand back the intent it found.
    final Intent[] found = new Intent[1];
    until(() -> {
      for (Intent intent : broadcasts) {
        if (action.equals(intent.getAction())) {
          found[0] = intent;
          // The removal returns true, which ends the wait and takes the intent off the list, so a
          // second await for the same action waits for the next one.
          return broadcasts.remove(intent);
        }
      }
      return false;
    }, "broadcast " + action);
    return found[0];
  }

  /** Runs the main looper until done, for work on other threads that reports back to it. */
  void until(BooleanSupplier done, String what) {
    // The deadline is ten seconds ahead; done is checked before the deadline, so a condition met
    // on the last pass still passes.
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      sleep();
    }
  }

  /**
   * Unlike await, this idles once without waiting and leaves the broadcast in the list.
   */
  boolean received(String action) {
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent intent : broadcasts) {
      if (action.equals(intent.getAction())) {
        return true;
      }
    }
    return false;
  }

  private static void sleep() {
    try {
      Thread.sleep(5);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
