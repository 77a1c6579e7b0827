/*
 * Checks how LinkActivity forwards a VIEW link to MainActivity, depending on what is registered
 * through MainActivity.setOpen. follow starts LinkActivity, requires it to finish during create,
 * and returns the next activity intent it started. A live registered MainActivity receives the
 * link with CLEAR_TOP and SINGLE_TOP. An empty registry, a finishing activity or a destroyed one
 * leads to a NEW_TASK intent instead.
 */
package app.ixbemex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class LinkActivityTest {
  private static final Uri LINK = Uri.parse("ixbemex://open/item/7");

  @Before
  public void noOpenActivity() {
    // The registry is static and outlives each test, so it is cleared to keep an earlier test's
    // activity from counting as open.
    MainActivity.setOpen(null);
  }

  /** Starts LinkActivity as the VIEW intent-filter does, then returns the intent it led to. */
  private static Intent follow(Uri link) {
    Intent view = new Intent(Intent.ACTION_VIEW, link)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    // A null link skips the check that the manifest routes the intent to LinkActivity, and the
    // activity is just built directly.
    if (link != null) {
      assertEquals(LinkActivity.class.getName(), RuntimeEnvironment.getApplication()
          .getPackageManager().resolveActivity(view, 0).activityInfo.name);
    }
    LinkActivity linkActivity =
        Robolectric.buildActivity(LinkActivity.class, view).create().get();
    // LinkActivity must finish within create, leaving only the intent it started.
    assertTrue(linkActivity.isFinishing());
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    return started;
  }

  @Test
  public void linkReachesTheOpenMainActivity() {
    // Setting up MainActivity registers it as the open one.
    Robolectric.buildActivity(MainActivity.class).setup();
    // Drops anything started during setup, so getNextStartedActivity returns LinkActivity's
    // intent.
    shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

    Intent started = follow(LINK);

    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(LINK, started.getData());
    // assertEquals on the whole flags value means no other flag may be set.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
  }

  @Test
  public void linkWithoutALiveMainActivityStartsAFreshOne() {
    ActivityController<MainActivity> finishing = Robolectric.buildActivity(MainActivity.class).setup();
    finishing.get().finish();
    ActivityController<MainActivity> destroyed = Robolectric.buildActivity(MainActivity.class).setup();
    destroyed.destroy();
    // The three registry cases are: nothing registered, a finishing activity, and a destroyed
    // activity.
    WeakReference<MainActivity>[] registries = new WeakReference[] {
        null, new WeakReference<>(finishing.get()), new WeakReference<>(destroyed.get())};
    for (WeakReference<MainActivity> registered : registries) {
      MainActivity.setOpen(registered);
      shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

      Intent started = follow(LINK);

      assertEquals(Intent.ACTION_VIEW, started.getAction());
      assertEquals(LINK, started.getData());
      assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }
  }

  @Test
  public void noLinkStillLaunchesTheApp() {
    Intent started = follow(null);

    assertNull(started.getData());
    // Even without a link, MainActivity is still started, in a new task and with no data.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
  }
}
