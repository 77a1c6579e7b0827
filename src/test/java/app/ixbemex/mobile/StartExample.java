/*
 * main runs the single start test through JUnit's runner. It prints every failure's trace to
 * stderr and exits with 0 or 1. The test sends an integrity call and then a duration call for a
 * clip whose metadata gives 83250 ms. Each reply is printed through Reply.toString.
 */
package app.ixbemex.mobile;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Collections;

/**
 * The start: launches MainActivity under Robolectric as Android's launcher does, then does the
 * Dart side's part, one call to each channel, and prints the replies. Run by the README's start
 * command (mvn -q test-compile exec:exec), not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(StartExample.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    // The exit status lets a shell see the outcome: 0 only when the test passed.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    System.out.println("security integrity -> " + Dart.call(activity, Dart.SECURITY, "integrity", null));

    String clip = "/sdcard/DCIM/holiday.mp4";
    // The duration metadata is in milliseconds, so 83250 is expected to come back as 83.25
    // seconds, in the same way 12345 becomes 12.345 in VideoChannelTest.
    ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "83250");
    System.out.println("video duration " + clip + " -> "
        + Dart.call(activity, Dart.VIDEO, "duration", Collections.singletonMap("path", clip)));
  }
}
