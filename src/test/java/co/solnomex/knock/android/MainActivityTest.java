package co.solnomex.knock.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import host.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void appStartsAndItsActivityResumesWithItsRootView() throws Exception {
    MainActivity activity = (MainActivity) AppStart.launch().get();
    ReactInstanceManager manager =
      ((MainApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    assertTrue(activity.isResumed());
    assertTrue(root instanceof RNGestureHandlerEnabledRootView);
    assertEquals("knock", ((ReactRootView) root).getJSModuleName());
    assertEquals("index", manager.getJSMainModuleName());
    assertSame(activity, manager.getCurrentReactContext().getCurrentActivity());
  }
}
