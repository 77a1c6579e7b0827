/*
 * Checks that setting up MainActivity records it in the static open registry, which both
 * Companion.getOpen and getOpen read, and that it wires both platform channels. It also checks
 * that destroy clears that registry only while it still points at the instance being destroyed.
 */
package app.ixbemex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static ActivityController<MainActivity> launch() {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  @Test
  public void startRegistersTheActivityAndBothChannels() throws Exception {
    ActivityController<MainActivity> controller = launch();
    MainActivity activity = controller.get();

    // The registry holds a WeakReference, and after setup it refers to this very instance.
    assertSame(activity, MainActivity.Companion.getOpen().get());
    assertEquals(R.style.LaunchTheme, activity.getPackageManager()
        .getActivityInfo(activity.getComponentName(), 0).getThemeResource());
    // A success here shows the security channel has a handler on the engine's messenger.
    assertEquals("success", Dart.call(activity, Dart.SECURITY, "integrity", null).kind);
    // The video channel's handler answers a call without a path itself.
    Dart.Reply video = Dart.call(activity, Dart.VIDEO, "duration", Collections.emptyMap());
    assertEquals("args", video.code);

    controller.destroy();
    // Destroying the registered instance leaves the registry null, not an empty reference.
    assertNull(MainActivity.Companion.getOpen());
  }

  @Test
  public void destroyingAnOlderInstanceKeepsTheNewerOne() {
    ActivityController<MainActivity> older = launch();
    ActivityController<MainActivity> newer = launch();

    older.destroy();

    // Destroying the older instance must not clear the entry the newer one took over.
    assertSame(newer.get(), MainActivity.getOpen().get());
  }
}
