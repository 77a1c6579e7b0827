/*
 * Drives the video channel's compress method through Dart.call against a set-up MainActivity.
 * Robolectric's metadata retriever and media extractor shadows provide the source's size, rotation
 * and samples. nr1.Transformer.last exposes the request the last export was built from, so tests
 * read the chosen MIME types and scale effects there. The checks cover where the output lands and
 * how it is named, the reported duration, short-side scaling, rejected ranges and cleanup after a
 * failed export.
 */
package app.ixbemex.mobile;

import static app.ixbemex.mobile.VideoChannelTest.CLIP;
import static app.ixbemex.mobile.VideoChannelTest.SAMPLES;
import static app.ixbemex.mobile.VideoChannelTest.args;
import static app.ixbemex.mobile.VideoChannelTest.cached;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import unnamed.l61;
import unnamed.nr1;

@RunWith(RobolectricTestRunner.class)
public class CompressTest {
  private MainActivity activity;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Registers a video of the given size, its samples readable through the file's uri. */
  private static void video(String path, String width, String height) {
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
    // The track format is always 1920x1080, and only the retriever metadata above carries the
    // width and height under test, so the scaling cases show that compress sizes from the
    // metadata.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(Uri.fromFile(new File(path)).toString()),
        MediaFormat.createVideoFormat("video/avc", 1920, 1080), SAMPLES);
  }

  private Dart.Reply compress(Map<String, Object> arguments) throws InterruptedException {
    return Dart.call(activity, Dart.VIDEO, "compress", arguments);
  }

  @Test
  public void compressExportsTheClipToTheCache() throws Exception {
    video(CLIP, "1920", "1080");

    // CLIP has no duration metadata here, so the reported duration falls back to end minus start:
    // 4.5 - 0 = 4.5.
    Dart.Reply reply = compress(args("path", CLIP, "start", 0, "end", 4.5, "shortSide", 480));

    assertEquals(reply.toString(), "success", reply.kind);
    Map<String, Object> small = (Map<String, Object>) reply.value;
    File file = new File((String) small.get("path"));
    assertEquals(activity.getCacheDir(), file.getParentFile());
    assertTrue(file.getName().matches("tg-small-\\d+\\.mp4"));
    // The output's bytes are exactly the registered samples, so the file was written from the
    // extracted track.
    assertArrayEquals(SAMPLES, Files.readAllBytes(file.toPath()));
    assertEquals(4.5, (Double) small.get("duration"), 0.0);
    // The export asks for AVC video and AAC audio, which are read back from the last transformer.
    assertEquals("video/avc", nr1.Transformer.last.videoMime);
    assertEquals("audio/mp4a-latm", nr1.Transformer.last.audioMime);
  }

  /** The presentation heights handed to the transformer; empty when no scaling was asked for. */
  private List<Integer> scaledTo(String path, Integer shortSide) throws InterruptedException {
    Dart.Reply reply = compress(args("path", path, "start", 0, "end", 1, "shortSide", shortSide));
    assertEquals(reply.toString(), "success", reply.kind);
    // Compress never adds audio effects, so only the video list carries sizes.
    assertTrue(nr1.Transformer.last.effects.audio.isEmpty());
    List<Integer> heights = new ArrayList<>();
    for (Object size : nr1.Transformer.last.effects.video) {
      // Every size is expected to keep width -1, so only the heights are collected and compared.
      assertEquals(-1, ((l61) size).width);
      heights.add(((l61) size).height);
    }
    return heights;
  }

  @Test
  public void compressScalesTheShortSideDown() throws Exception {
    video("/landscape.mp4", "1920", "1080");
    video("/portrait.mp4", "1080", "1919");
    ShadowMediaMetadataRetriever.addMetadata("/portrait.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
    video("/turned.mp4", "1919", "1080");
    ShadowMediaMetadataRetriever.addMetadata("/turned.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
    video("/small.mp4", "640", "360");
    video("/unknown.mp4", "wide", "1080");

    // A 1920x1080 source has a short side of 1080, so asking for 720 gives height 720.
    assertEquals(Arrays.asList(720), scaledTo("/landscape.mp4", 720));
    // A null shortSide gives the same 720 as an explicit 720.
    assertEquals(Arrays.asList(720), scaledTo("/landscape.mp4", null));
    // 1919 * 720 / 1080 = 1279.3, rounded down to even.
    assertEquals(Arrays.asList(1278), scaledTo("/portrait.mp4", 720));
    // Rotation 90 swaps 1919x1080 to 1080x1919, so the turned file scales like the portrait one,
    // to 1278.
    assertEquals(Arrays.asList(1278), scaledTo("/turned.mp4", 720));
    // Short side 360 is already below 720, so no effect is added rather than scaling up.
    assertEquals(Arrays.asList(), scaledTo("/small.mp4", 720));
    // A width of "wide" is not a number, so the size is unknown and no effect is added.
    assertEquals(Arrays.asList(), scaledTo("/unknown.mp4", 720));
  }

  @Test
  public void compressRejectsAnEmptyRange() throws Exception {
    video(CLIP, "1920", "1080");

    // A reversed range (start 2, end 1) and a missing end both fail with args / empty range.
    for (Map<String, Object> range : Arrays.asList(
        args("path", CLIP, "start", 2, "end", 1), args("path", CLIP, "start", 0))) {
      Dart.Reply reply = compress(range);
      assertEquals(Arrays.asList("args", "empty range"), Arrays.asList(reply.code, reply.message));
    }
    // A rejected range is refused before any tg-small- file is created.
    assertArrayEquals(new String[0], cached(activity, "tg-small-"));
  }

  @Test
  public void exportFailureIsReportedAndLeavesNoFile() throws Exception {
    // Nothing is registered for /unreadable.mp4, so the extractor finds no tracks.
    Dart.Reply reply = compress(args("path", "/unreadable.mp4", "start", 0, "end", 1));

    // The code "compress" matches CompressListener.onError, which deletes out before replying, and
    // this is why no cached file is left.
    assertEquals(Arrays.asList("compress", "no video or audio track"), Arrays.asList(reply.code, reply.message));
    assertArrayEquals(new String[0], cached(activity, "tg-small-"));
  }
}
