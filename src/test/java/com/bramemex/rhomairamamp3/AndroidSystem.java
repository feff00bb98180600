package com.bramemex.rhomairamamp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the system's part of a run under Robolectric, which starts and binds no service by itself:
 * it builds each service that an intent starts and hands it that intent, registers the binder of
 * the services that screens bind, gives every media data source a duration (the device's part) and
 * idles the main looper so that local broadcasts and posted work are delivered.
 */
public final class AndroidSystem {

  /** The duration, in ms, that the MediaPlayer shadow gives every data source. */
  public static final int TRACK_MILLIS = 180000;

  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowApplication shadowApp = shadowOf(app);
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private int startId;

  public AndroidSystem() {
    ShadowMediaPlayer.setMediaInfoProvider(
        dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
  }

  /** Creates the service now and answers every bindService call with its binder. */
  public <T extends Service> T bindable(Class<T> cls) {
    T service = service(cls);
    shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, cls),
        service.onBind(new Intent(app, cls)));
    return service;
  }

  /** Answers bindService calls made with exactly this intent with the service's binder. */
  public <T extends Service> T bindable(Class<T> cls, Intent intent) {
    T service = service(cls);
    shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName(app, cls), service.onBind(intent));
    return service;
  }

  /** The running instance of a service, created on first use. */
  @SuppressWarnings("unchecked")
  public <T extends Service> T service(Class<T> cls) {
    return (T) controller(cls.getName(), null).get();
  }

  /** Hands every started service its intent, then idles the main looper, until nothing is left. */
  public void settle() {
    boolean work;
    do {
      work = false;
      Intent intent;
      while ((intent = shadowApp.getNextStartedService()) != null) {
        ComponentName component = intent.getComponent();
        if (component != null) {
          controller(component.getClassName(), intent).withIntent(intent)
              .startCommand(0, ++startId);
          work = true;
        }
      }
      if (!shadowOf(Looper.getMainLooper()).isIdle()) {
        shadowOf(Looper.getMainLooper()).idle();
        work = true;
      }
    } while (work);
  }

  /** Settles, waiting for background threads too, until the condition holds or 30 s pass. */
  public boolean until(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30000;
    while (true) {
      settle();
      if (condition.getAsBoolean()) {
        return true;
      }
      if (System.currentTimeMillis() > end) {
        return false;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
  }

  /** Lets the main looper's clock run on, as time passes on a device. */
  public void advance(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    settle();
  }

  @SuppressWarnings("unchecked")
  private ServiceController<? extends Service> controller(String className, Intent intent) {
    ServiceController<? extends Service> controller = services.get(className);
    if (controller == null) {
      try {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
        controller = Robolectric.buildService(cls, intent).create();
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      services.put(className, controller);
    }
    return controller;
  }
}
