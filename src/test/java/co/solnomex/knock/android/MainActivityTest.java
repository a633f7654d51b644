/*
 * Launches the app through AppStart and checks how MainActivity wires React Native: the root view
 * class, the module names, and the current activity of the React context. The second test turns on
 * the debuggable flag, launches again, and waits for the delayed scan on a new Timer thread. It
 * then checks that the scan threw no uncaught exception on that thread.
 */
package co.solnomex.knock.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import host.AppStart;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void appStartsAndItsActivityResumesWithItsRootView() throws Exception {
    MainActivity activity = (MainActivity) AppStart.launch().get();
    ReactInstanceManager manager =
      ((MainApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    // The first child of the content view is the root view the activity set.
    View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    assertTrue(activity.isResumed());
    assertTrue(root instanceof RNGestureHandlerEnabledRootView);
    assertEquals("knock", ((ReactRootView) root).getJSModuleName());
    assertEquals("index", manager.getJSMainModuleName());
    // The React context reports this activity as current, so the manager is attached to it once
    // resumed.
    assertSame(activity, manager.getCurrentReactContext().getCurrentActivity());
  }

  @Test
  public void debuggableBuildScansAPathThatIsNoDirectoryWithoutKillingItsTimer() throws Exception {
    // The flag is set before launch, so the debug-only scan is scheduled at start.
    RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    AtomicReference<Throwable> died = new AtomicReference<>();
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    // Only uncaught exceptions on Timer threads are recorded. Others are ignored and no longer
    // reach the previous handler while the test runs.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
      if (thread.getName().startsWith("Timer-")) {
        died.set(e);
      }
    });
    try {
      // The snapshot lets the loop skip Timer threads that existed before this launch.
      Set<Thread> before = Thread.getAllStackTraces().keySet();
      AppStart.launch();
      // the scan runs once, 2 s later, on a Timer thread; then the thread waits for further tasks or ends
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        // A java.util.Timer thread is TIMED_WAITING during the 2 s delay, so the loop keeps
        // waiting through it. It stops once the thread is WAITING on an empty queue or has ended.
        while (!before.contains(thread) && thread.getName().startsWith("Timer-") && thread.isAlive()
          && thread.getState() != Thread.State.WAITING) {
          Thread.sleep(10);
        }
      }
    } finally {
      // The saved handler is restored even if waiting fails, so later tests run with it.
      Thread.setDefaultUncaughtExceptionHandler(handler);
    }
    assertNull(died.get());
  }
}
