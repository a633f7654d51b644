/*
 * Runs the app's start-up and a line-driven bridge session as one JUnit test: main hands the start
 * method to JUnitCore, prints each failure's trace and exits with 0 only on success. The start
 * method first serves the TESA web service from a JSON file, points knock.baseUrl at it unless
 * that is already set, posts each of the service's pushes to the main looper for deliverPush, and
 * advertises a TESA door before launch() starts the activity. Calls then come from a reader thread
 * through a queue. Each turn of the loop advances the main looper by 10 ms and prints new events,
 * and call waits up to ANSWER_TIMEOUT_MS for its promise, advancing the looper as it waits.
 * END_OF_INPUT is a distinct String object, so the identity test on it can't match a line read
 * from input.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import device.TesaDoor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Iterator;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.TesaWebService;
import device.SaltoLock;
import util.bytes.ByteUtils;

/**
 * Stand-in for the device and for React Native's JavaScript side: starts the app under Robolectric
 * (its application, then its launcher activity, created and resumed) and a Salto lock in range
 * ({@link SaltoLock}, set by {@link #SALTO_LOCK_SETTING}), then reads bridge calls from
 * standard input, one a line: module class name, method, JSON array of arguments. It prints each
 * promise's resolved or rejected value and each event that the modules emit, until the input has ended
 * and nothing has happened for SETTLE_MS.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  private static final long ANSWER_TIMEOUT_MS = 20000;
  private static final long SETTLE_MS = 10000;
  private static final String END_OF_INPUT = new String("end of input");
  /** The protocol that the Salto lock stand-in speaks ("0100", "0200"), or "none" for no lock in range. */
  public static final String SALTO_LOCK_SETTING = "knock.saltoLock";
  public static final String SALTO_LOCK_ADDRESS = "5A:17:00:00:00:07";
  public static final byte SALTO_LOCK_DOOR = 7;
  public static final byte[] SALTO_LOCK_SECRET = ByteUtils.hexToBytes("00CF3BA3E3CC6CC2887CA4115725F521");

  public static void main(String[] args) {
    Result result = new JUnitCore().run(Request.method(AppStart.class, "start"));
    for (Failure failure : result.getFailures()) {
      System.out.println("error: " + failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  private int printedEvents;

  /**
   * Installs the app as a device would (signed) and starts its launcher activity: created, started
   * and resumed.
   */
  public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
    Application application = RuntimeEnvironment.getApplication();
    PackageManager packageManager = application.getPackageManager();
    PackageInfo installed = shadowOf(packageManager).getInternalMutablePackageInfo(application.getPackageName());
    installed.signatures = new Signature[] {new Signature(application.getPackageName().getBytes(StandardCharsets.UTF_8))};
    // the user allowed what the app asks for, and the system binds the app's own services for real
    shadowOf(application).grantPermissions(installed.requestedPermissions);
    System.setProperty("robolectric.bindRealServices", "true");
    Intent launch = packageManager.getLaunchIntentForPackage(application.getPackageName());
    Class<? extends Activity> activityClass =
      Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(activityClass, launch).setup();
  }

  /** Hands a push message to the app's messaging service, as Firebase does. */
  public static void deliverPush(JSONObject data) {
    Application application = RuntimeEnvironment.getApplication();
    Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(application.getPackageName());
    try {
      Class<? extends FirebaseMessagingService> service = Class.forName(application.getPackageManager()
        .resolveService(event, 0).serviceInfo.name).asSubclass(FirebaseMessagingService.class);
      RemoteMessage.Builder message = new RemoteMessage.Builder("tesa");
      for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
        String key = keys.next();
        message.addData(key, data.getString(key));
      }
      Robolectric.buildService(service).create().get().onMessageReceived(message.build());
    } catch (ClassNotFoundException | JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  public void start() throws Exception {
    TesaWebService tesa = TesaWebService.start(Paths.get("stubs/robolectric/server/tesa-data.json"));
    if (System.getProperty("knock.baseUrl") == null) {
      System.setProperty("knock.baseUrl", tesa.baseUrl());
    }
    System.out.println("TESA web service: " + tesa.baseUrl() + ", base URL setting: " + System.getProperty("knock.baseUrl"));
    Handler main = new Handler(Looper.getMainLooper());
    tesa.onPush((device, message) -> main.post(() -> deliverPush(message)));
    JSONObject northGate = tesa.site("17");
    TesaDoor door = new TesaDoor(RuntimeEnvironment.getApplication(), "C0:FF:EE:00:17:01", "TESA-0017", 0x0520,
      northGate.getString("ota_key"), northGate.getString("tesa_key"));
    door.advertise(-60);
    System.out.println("device: TESA door stand-in C0:FF:EE:00:17:01 (TESA-0017, firmware 5.20), opens for site 17");
    ActivityController<? extends Activity> controller = launch();
    Activity activity = controller.get();
    Application application = activity.getApplication();
    ReactInstanceManager manager = ((ReactApplication) application).getReactNativeHost().getReactInstanceManager();
    ReactRootView rootView = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    System.out.println("application: " + application.getClass().getName());
    System.out.println("activity: " + activity.getClass().getName() + " (resumed)");
    System.out.println("component: " + rootView.getJSModuleName() + ", bundle entry " + manager.getJSMainModuleName());
    List<NativeModule> modules = manager.getNativeModules();
    for (NativeModule module : modules) {
      System.out.println("module: " + module.getClass().getSimpleName());
    }
    String lockVersion = System.getProperty(SALTO_LOCK_SETTING, "0200");
    if (!lockVersion.equals("none")) {
      new SaltoLock(application, SALTO_LOCK_ADDRESS, lockVersion, false, SALTO_LOCK_DOOR, SALTO_LOCK_SECRET).advertise(-60);
      System.out.println("device: Salto lock stand-in " + SALTO_LOCK_ADDRESS + ", protocol " + lockVersion + ", door " + SALTO_LOCK_DOOR);
    }
    System.out.println(modules.size() + " modules; reading calls: <module> <method> <JSON array>");
    ReactApplicationContext context = manager.getCurrentReactContext();
    // Lines are read on their own thread, so that the app's main thread runs on while input waits.
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
        for (String line; (line = in.readLine()) != null; ) {
          lines.put(line);
        }
      } catch (IOException | InterruptedException e) {
        System.out.println("error: " + e);
      }
      lines.add(END_OF_INPUT);
    });
    reader.setDaemon(true);
    reader.start();
    long lastActivity = System.currentTimeMillis();
    boolean ended = false;
    // After the input ends, the run goes on until nothing has happened for SETTLE_MS.
    while (!ended || System.currentTimeMillis() - lastActivity < SETTLE_MS) {
      String line = ended ? null : lines.poll(10, TimeUnit.MILLISECONDS);
      if (line == END_OF_INPUT) {
        ended = true;
      } else if (line != null && !line.isBlank()) {
        call(manager, line.trim());
        lastActivity = System.currentTimeMillis();
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      if (printEvents(context)) {
        lastActivity = System.currentTimeMillis();
      }
      if (ended) {
        Thread.sleep(10);
      }
    }
    controller.pause().stop().destroy();
    door.stopAdvertising();
    tesa.stop();
  }

  private void call(ReactInstanceManager manager, String line) throws InterruptedException {
    String[] parts = line.split("\\s+", 3);
    String name = parts[0] + (parts.length > 1 ? "." + parts[1] : "");
    String[] answer = new String[1];
    Promise promise = new Promise() {
      @Override
      public void resolve(Object value) {
        answer[0] = name + " resolved: " + value;
      }

      @Override
      public void reject(Throwable throwable) {
        answer[0] = name + " rejected: " + throwable;
      }
    };
    try {
      if (parts.length < 2) {
        throw new IllegalArgumentException("expected: <module> <method> <JSON array>");
      }
      manager.callMethod(parts[0], parts[1], new JSONArray(parts.length > 2 ? parts[2] : "[]"), promise);
    } catch (Exception e) {
      System.out.println("error: " + e);
      return;
    }
    long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
    while (answer[0] == null && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
    }
    System.out.println(answer[0] != null ? answer[0] : name + " not settled");
  }

  /** Prints the events emitted since the last call; true if there were any. */
  private boolean printEvents(ReactApplicationContext context) {
    List<Map.Entry<String, Object>> events = context.getEmittedEvents();
    synchronized (events) {
      boolean any = printedEvents < events.size();
      for (; printedEvents < events.size(); printedEvents++) {
        System.out.println("event " + events.get(printedEvents).getKey() + ": " + events.get(printedEvents).getValue());
      }
      return any;
    }
  }
}
