/*
 * Tests the video channel's duration, thumbnails and trim methods, plus its argument checks, with
 * calls sent through Dart.call to a set-up MainActivity. Media comes from Robolectric's metadata
 * retriever and extractor shadows. CLIP, SAMPLES, args and cached are static so that CompressTest
 * can reuse them.
 */
package app.ixbemex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoChannelTest {
  static final String CLIP = "/sdcard/DCIM/clip.mp4";
  /**
   * The byte content used for every registered track, later compared with what lands in the output
   * file.
   */
  static final byte[] SAMPLES = "sample-bytes-of-the-clip".getBytes();

  private MainActivity activity;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * Builds a map from alternating key and value arguments, for example args("path", CLIP, "end",
   * 2.5) gives {path=CLIP, end=2.5}. Keys must be Strings, a repeated key keeps its last value,
   * and an odd count throws when reading the missing value.
   */
  static Map<String, Object> args(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return map;
  }

  private Dart.Reply call(String method, Map<String, Object> arguments) throws InterruptedException {
    return Dart.call(activity, Dart.VIDEO, method, arguments);
  }

  /** The files a method left in the cache dir under the prefix. */
  static String[] cached(MainActivity activity, String prefix) {
    return activity.getCacheDir().list((dir, name) -> name.startsWith(prefix));
  }

  @Test
  public void durationIsTheMetadataInSeconds() throws Exception {
    ShadowMediaMetadataRetriever.addMetadata(CLIP, MediaMetadataRetriever.METADATA_KEY_DURATION, "12345");

    Dart.Reply reply = call("duration", args("path", CLIP));

    assertEquals("success", reply.kind);
    // 12345 ms of metadata gives exactly 12.345 seconds.
    assertEquals(12.345, (Double) reply.value, 0.0);
  }

  @Test
  public void durationIsNullWhenMissingOrNotANumber() throws Exception {
    ShadowMediaMetadataRetriever.addMetadata("/bad.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "12s");

    // Unparseable metadata such as "12s" and a file with no metadata at all both give a null
    // value.
    assertNull(call("duration", args("path", "/bad.mp4")).value);
    assertNull(call("duration", args("path", "/none.mp4")).value);
  }

  @Test
  public void thumbnailsGiveOneJpegPerTimeInOrder() throws Exception {
    DataSource source = DataSource.toDataSource(CLIP);
    // Frames are keyed by time in microseconds and by requested size. So the results below hold
    // only if a call without width asks for 120x240 at 1 s, and width 64 asks for 64x128.
    ShadowMediaMetadataRetriever.addScaledFrame(
        source, 1_000_000L, 120, 240, Bitmap.createBitmap(120, 68, Bitmap.Config.ARGB_8888));
    ShadowMediaMetadataRetriever.addScaledFrame(
        source, 2_500_000L, 64, 128, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));

    List<byte[]> defaultWidth = (List<byte[]>) call("thumbnails", args(
        "path", CLIP, "times", Arrays.asList(1, 2.5, 9))).value;
    List<byte[]> width64 = (List<byte[]>) call("thumbnails", args(
        "path", CLIP, "times", Arrays.asList(2.5, 1), "width", 64)).value;

    assertEquals(3, defaultWidth.size());
    // 0xFF 0xD8 is the JPEG start-of-image marker.
    assertEquals((byte) 0xFF, defaultWidth.get(0)[0]);
    assertEquals((byte) 0xD8, defaultWidth.get(0)[1]);
    // A time with no matching frame gives an empty array, so the list keeps one entry per
    // requested time, in order.
    assertEquals(0, defaultWidth.get(1).length);
    assertEquals(0, defaultWidth.get(2).length);
    assertTrue(width64.get(0).length > 0);
    // Time 1 has a frame only at width 120, so at width 64 it comes back empty.
    assertEquals(0, width64.get(1).length);
  }

  @Test
  public void trimWritesTheClipToTheCache() throws Exception {
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(CLIP),
        MediaFormat.createVideoFormat("video/avc", 640, 360), SAMPLES);

    Dart.Reply reply = call("trim", args("path", CLIP, "start", 0, "end", 2.5));

    assertEquals(reply.toString(), "success", reply.kind);
    Map<String, Object> clip = (Map<String, Object>) reply.value;
    File file = new File((String) clip.get("path"));
    assertEquals(activity.getCacheDir(), file.getParentFile());
    assertTrue(file.getName().matches("tg-clip-\\d+\\.mp4"));
    // Robolectric's muxer writes each sample's bytes as they are.
    assertEquals(SAMPLES.length, Files.readAllBytes(file.toPath()).length);
    // The new file has no metadata here, so the duration comes from the range.
    assertEquals(2.5, (Double) clip.get("duration"), 0.0);
  }

  @Test
  public void trimRejectsAnEmptyRangeAndASourceWithoutVideo() throws Exception {
    ShadowMediaExtractor.addTrack(DataSource.toDataSource("/voice.m4a"),
        MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), SAMPLES);

    // Equal start and end are rejected as an empty range, just like a reversed range.
    Dart.Reply reversed = call("trim", args("path", CLIP, "start", 3, "end", 3));
    Dart.Reply audioOnly = call("trim", args("path", "/voice.m4a", "start", 0, "end", 1));

    assertEquals(Arrays.asList("video", "empty range"), Arrays.asList(reversed.code, reversed.message));
    // Trim reports its failures under code "video", while compress's range check uses "args".
    assertEquals(Arrays.asList("video", "no video track"), Arrays.asList(audioOnly.code, audioOnly.message));
    // Neither rejection leaves a tg-clip- file in the cache.
    assertArrayEquals(new String[0], cached(activity, "tg-clip-"));
  }

  @Test
  public void callsNeedAPathAndAKnownMethod() throws Exception {
    Dart.Reply noPath = call("duration", args("times", Arrays.asList(1)));

    // A call without a path is refused with code "args" and the message "path" before the method
    // is looked at.
    assertEquals(Arrays.asList("args", "path"), Arrays.asList(noPath.code, noPath.message));
    // An unknown method gets notImplemented even when a path is given.
    assertEquals("notImplemented", call("rotate", args("path", CLIP)).kind);
  }
}
