/*
 * Answers Flutter method-channel calls about video files: it reads the duration, extracts JPEG
 * thumbnails, cuts a clip without re-encoding, and starts a compressed re-encode. onMethodCall
 * checks the path argument and fills in defaults. It routes duration, thumbnails and trim through
 * run to one worker thread, and each outcome is posted back to the main looper as one success or
 * one error. Compress instead builds its request on the main thread and hands the Result to a
 * CompressListener. Trim reuses duration to measure its output, and the worker-side methods
 * rethrow checked failures through sneakyThrow so that runTask can report them.
 */
package app.ixbemex.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import unnamed.et0;
import unnamed.ez;
import unnamed.ft0;
import unnamed.fw0;
import unnamed.gt0;
import unnamed.ht0;
import unnamed.it0;
import unnamed.jt0;
import unnamed.kt0;
import unnamed.l61;
import unnamed.mt0;
import unnamed.nr1;
import unnamed.ow1;
import unnamed.qt0;
import unnamed.so;
import unnamed.vy;
import unnamed.wy;

/**
 * Holds no per-call state beyond the fields below; each call creates its own retriever, extractor
 * or output file.
 */
public final class VideoChannel implements MethodChannel.MethodCallHandler {
    private final Context context;
    /**
     * Single thread, so duration, thumbnail and trim jobs run one at a time in submission order,
     * and a long trim delays later queued calls.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Replies are posted through this handler so each Result is answered on the main thread;
     * compress also uses it to start its work there.
     */
    final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The context supplies the cache directory for every output file and is passed to nr1 in
     * compress.
     */
    public VideoChannel(Context context) {
        this.context = context;
    }

    /**
     * Rejects an empty or inverted range before posting and replies with code args; for example,
     * start 2.0 and end 2.0 fail here. Otherwise the work is queued on the main looper, not the
     * worker, and this returns right after posting.
     */
    private void compress(String path, double start, double end, int shortSide, MethodChannel.Result result) {
        if (end <= start) {
            result.error("args", "empty range", null);
            return;
        }
        main.post(() -> compressOnMain(this, path, start, end, result, shortSide));
    }

    private static void compressOnMain(VideoChannel channel, String path, double start, double end,
            MethodChannel.Result result, int shortSide) {
        // Created before the try so the catch can delete whatever was partly written.
        File out = new File(channel.context.getCacheDir(), "tg-small-" + System.currentTimeMillis() + ".mp4");
        try {
            // displaySize already swaps the sides for 90 and 270 degree rotation, so minSide is
            // the displayed short edge; unreadable metadata gives 0, which the minSide > 0 test
            // below uses to skip scaling.
            Pair size = channel.displaySize(path);
            int width = ((Number) size.getFirst()).intValue();
            int height = ((Number) size.getSecond()).intValue();
            int minSide = Math.min(width, height);
            et0 clipping = new et0();
            // Seconds times 1000 are passed to ow1.S, so a start of 1.5 enters as 1500. A failed
            // check throws IllegalArgumentException, which the catch reports with code compress.
            long startUs = ow1.S((long) (start * 1000.0));
            Preconditions.checkArgument(startUs >= 0L);
            clipping.a = startUs;
            long endUs = ow1.S((long) (1000.0 * end));
            // Unlike the start check, the end check also accepts Long.MIN_VALUE.
            Preconditions.checkArgument(endUs == Long.MIN_VALUE || endUs >= 0L);
            clipping.b = endUs;
            ft0 clippingConfig = new ft0(clipping);
            List streamKeys = Collections.EMPTY_LIST;
            ImmutableList subtitles = ImmutableList.of();
            ht0 liveConfig = new ht0();
            kt0 requestMetadata = kt0.a;
            Uri uri = Uri.fromFile(new File(path));
            et0 clippingBuilder = clippingConfig.a();
            jt0 localConfig;
            if (uri != null) {
                localConfig = new jt0(uri, null, null, streamKeys, subtitles, null, -9223372036854775807L);
            } else {
                localConfig = null;
            }
            mt0 mediaItem = new mt0("", new gt0(clippingBuilder), localConfig, new it0(liveConfig), qt0.B,
                    requestMetadata);
            vy itemBuilder = new vy();
            itemBuilder.a = mediaItem;
            // With a local configuration, its field f goes through the same ow1.S conversion used
            // for the clip bounds.
            itemBuilder.d = localConfig == null ? -9223372036854775807L : ow1.S(localConfig.f);
            itemBuilder.e = -2147483647;
            itemBuilder.f = ez.c;
            itemBuilder.g = so.u;
            // Scale down only when the short side exceeds the requested size; keep the height even.
            if (minSide > shortSide && minSide > 0) {
                // Portrait 1080x1920 with shortSide 720 gives 1920*720/1080 = 1280, halved to 640
                // and doubled back to 1280, an even height. Landscape 1920x1080 uses shortSide
                // itself, 720, as the height.
                int targetHeight = height > width ? (int) ((double) height * shortSide / width / 2.0) * 2 : shortSide;
                itemBuilder.f = new ez(CollectionsKt.emptyList(), CollectionsKt.listOf(new l61(-1, targetHeight)));
            }
            wy editedItem = new wy(itemBuilder);
            nr1 transformerBuilder = new nr1(channel.context);
            // Each MIME string goes through fw0.n and is then checked with Preconditions; a failed
            // check throws with the formatted message and lands in the catch below.
            String videoMime = fw0.n("video/avc");
            Preconditions.checkArgument(fw0.m(videoMime), "Not a video MIME type: %s", videoMime);
            transformerBuilder.c = videoMime;
            String audioMime = fw0.n("audio/mp4a-latm");
            Preconditions.checkArgument(fw0.i(audioMime), "Not an audio MIME type: %s", audioMime);
            transformerBuilder.b = audioMime;
            // The listener receives the output file and the requested range. d then starts the job
            // with the edited item and the output path. This method answers result itself only
            // from its catch block.
            CompressListener listener = new CompressListener(channel, out, end, start, result);
            transformerBuilder.i.a(listener);
            transformerBuilder.a().d(editedItem, out.getPath());
        } catch (Throwable e) {
            out.delete();
            String message = e.getMessage();
            result.error("compress", message == null ? e.getClass().getSimpleName() : message, null);
        }
    }

    /**
     * Width and height that are missing or not numeric become 0, and rotation defaults to 0. With
     * rotation 90 or 270 the pair is swapped: a stream stored as 1920x1080 with rotation 90
     * returns (1080, 1920). The retriever is released in finally even when setDataSource fails.
     */
    private Pair displaySize(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String widthValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            int rotation = 0;
            Integer parsedWidth;
            int width;
            if (widthValue != null && (parsedWidth = StringsKt.toIntOrNull(widthValue)) != null) {
                width = parsedWidth;
            } else {
                width = 0;
            }
            String heightValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            Integer parsedHeight;
            int height;
            if (heightValue != null && (parsedHeight = StringsKt.toIntOrNull(heightValue)) != null) {
                height = parsedHeight;
            } else {
                height = 0;
            }
            String rotationValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (rotationValue != null) {
                Integer parsedRotation = StringsKt.toIntOrNull(rotationValue);
                if (parsedRotation != null) {
                    rotation = parsedRotation;
                }
            }
            return rotation != 90 && rotation != 270 ? new Pair<>(Integer.valueOf(width), Integer.valueOf(height))
                    : new Pair<>(Integer.valueOf(height), Integer.valueOf(width));
        } finally {
            retriever.release();
        }
    }

    /**
     * Converts the millisecond duration string to seconds, so "12345" becomes 12.345. Returns null
     * when the key is absent or not a number. Failures are rethrown unchecked, and trim also calls
     * this to measure its output.
     */
    final Double duration(String path) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (value != null) {
                    Number millis = StringsKt.toLongOrNull(value);
                    if (millis != null) {
                        return millis.longValue() / 1000.0;
                    }
                }
                return null;
            } finally {
                retriever.release();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * These static bridges are what the lambdas in onMethodCall invoke; each forwards to the
     * instance method, so the work runs on the worker thread.
     */
    private static Double durationTask(VideoChannel channel, String path) {
        return channel.duration(path);
    }

    private static List thumbnailsTask(VideoChannel channel, String path, List times, int width) {
        return channel.thumbnails(path, times, width);
    }

    private static Map trimTask(VideoChannel channel, String path, double start, double end) {
        return channel.trim(path, start, end);
    }

    /**
     * Returns at once; the task runs later on the worker, and runTask answers result.
     */
    private void run(MethodChannel.Result result, Function0 task) {
        worker.execute(() -> runTask(task, this, result));
    }

    // Runs on the worker thread and reports back on the main thread.
    private static void runTask(Function0 task, VideoChannel channel, MethodChannel.Result result) {
        try {
            Object value = task.invoke();
            // A null value, such as duration with no metadata, is still passed to success.
            channel.main.post(() -> deliverSuccess(result, value));
        } catch (Throwable e) {
            // Catches every Throwable, so each task produces exactly one reply.
            channel.main.post(() -> deliverError(result, e));
        }
    }

    private static void deliverSuccess(MethodChannel.Result result, Object value) {
        result.success(value);
    }

    private static void deliverError(MethodChannel.Result result, Throwable error) {
        String message = error.getMessage();
        // Uses code video, distinct from args in onMethodCall and compress in compressOnMain; the
        // class name is used when there is no message.
        result.error("video", message == null ? error.getClass().getSimpleName() : message, null);
    }

    /**
     * Returns one entry per requested time, in the same order, with an empty array where no frame
     * could be made, so callers can match results by index. Only a failure outside the per-frame
     * try, such as setDataSource, fails the whole call.
     */
    private List<byte[]> thumbnails(String path, List<Double> times, int width) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                ArrayList<byte[]> frames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(times, 10));
                for (Double time : times) {
                    // Seconds to microseconds: 2.5 becomes 2,500,000.
                    long timeUs = (long) (time.doubleValue() * 1E06);
                    Bitmap bitmap = null;
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            // Scales to fit within width by twice width while keeping the aspect
                            // ratio. OPTION_CLOSEST_SYNC takes the nearest sync frame, which may
                            // lie away from the requested time.
                            bitmap = retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                                    width, width * 2);
                        } else {
                            Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                            if (frame != null) {
                                // A 1920x1080 frame at width 120 gives 1080*120/1920 = 67.5,
                                // truncated to 67. Math.max guards against a zero width, and the
                                // clamp to 1 covers very wide frames.
                                int height = (int) ((double) frame.getHeight() * width / Math.max(1, frame.getWidth()));
                                if (height < 1) {
                                    height = 1;
                                }
                                Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
                                // createScaledBitmap can return the same bitmap when no scaling is
                                // needed, so the source is recycled only when a new one was made.
                                if (!Intrinsics.areEqual(scaled, frame)) {
                                    frame.recycle();
                                }
                                bitmap = scaled;
                            }
                        }
                    } catch (Exception ignored) {
                        // A frame that can't be extracted yields an empty entry.
                    }
                    byte[] bytes;
                    if (bitmap == null) {
                        bytes = new byte[0];
                    } else {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // JPEG at quality 70; recycling right after encoding frees the bitmap
                        // before the next frame is fetched.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                        bitmap.recycle();
                        bytes = stream.toByteArray();
                    }
                    frames.add(bytes);
                }
                return frames;
            } finally {
                retriever.release();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Copies encoded audio and video samples into a new MP4 without re-encoding. The start is
     * first moved back to the preceding video sync sample so the clip begins on a decodable frame.
     * Returns a map with the output path and its duration in seconds.
     */
    private Map<String, Object> trim(String path, double start, double end) {
        try {
            if (end <= start) {
                throw new IllegalArgumentException("empty range");
            }
            // Seconds to microseconds: a start of 3.2 gives 3,200,000.
            long startUs = (long) (start * 1E06);
            long endUs = (long) (end * 1E06);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            int rotation;
            try {
                retriever.setDataSource(path);
                // Rotation is read separately because the muxer only records it as an orientation
                // hint, which has to be set before start.
                String rotationValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                Integer parsedRotation;
                if (rotationValue != null && (parsedRotation = StringsKt.toIntOrNull(rotationValue)) != null) {
                    rotation = parsedRotation;
                } else {
                    rotation = 0;
                }
            } finally {
                retriever.release();
            }
            // Move the start back to the key frame the clip can begin with.
            MediaExtractor probe = new MediaExtractor();
            try {
                probe.setDataSource(path);
                // Only the first video track is probed. A file with audio but no video fails with
                // no video track.
                int trackCount = probe.getTrackCount();
                Integer videoTrack = null;
                for (int track = 0; track < trackCount; track++) {
                    String mime = probe.getTrackFormat(track).getString("mime");
                    if (mime != null && mime.startsWith("video/")) {
                        videoTrack = track;
                        break;
                    }
                }
                if (videoTrack == null) {
                    throw new IllegalStateException("no video track");
                }
                probe.selectTrack(videoTrack);
                probe.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                // getSampleTime returns -1 when there is no sample, leaving startUs as requested.
                // Otherwise a request at 3.2 s with a key frame at 2.0 s becomes 2,000,000, so the
                // clip starts 1.2 s early.
                long sampleTime = probe.getSampleTime();
                if (sampleTime >= 0L) {
                    startUs = sampleTime;
                }
            } finally {
                probe.release();
            }
            File file = new File(context.getCacheDir(), "tg-clip-" + System.currentTimeMillis() + ".mp4");
            MediaExtractor extractor = new MediaExtractor();
            MediaMuxer muxer = null;
            boolean started = false;
            try {
                extractor.setDataSource(path);
                muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                if (rotation != 0) {
                    muxer.setOrientationHint(rotation);
                }
                HashMap<Integer, Integer> trackMap = new HashMap<>();
                int trackCount = extractor.getTrackCount();
                // The buffer starts at 1048576 bytes and grows to the largest max-input-size
                // declared by a copied track, so readSampleData has room for the largest sample.
                int maxInputSize = 1048576;
                for (int track = 0; track < trackCount; track++) {
                    MediaFormat trackFormat = extractor.getTrackFormat(track);
                    String mime = trackFormat.getString("mime");
                    // Only audio and video tracks are selected, so other tracks never yield
                    // samples. trackMap maps each extractor index to its muxer index.
                    if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                        extractor.selectTrack(track);
                        trackMap.put(track, muxer.addTrack(trackFormat));
                        if (trackFormat.containsKey("max-input-size")) {
                            maxInputSize = Math.max(maxInputSize, trackFormat.getInteger("max-input-size"));
                        }
                    }
                }
                if (trackMap.isEmpty()) {
                    throw new IllegalStateException("no tracks");
                }
                // This seek runs with all copied tracks selected. Audio samples that come out
                // before the snapped start are dropped by the time check below.
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                muxer.start();
                started = true;
                ByteBuffer buffer = ByteBuffer.allocate(maxInputSize);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int written = 0;
                do {
                    int sampleSize = extractor.readSampleData(buffer, 0);
                    if (sampleSize < 0) {
                        break;
                    }
                    long sampleTime = extractor.getSampleTime();
                    Integer muxerTrack = trackMap.get(extractor.getSampleTrackIndex());
                    // A sample just past endUs does not end the loop; reading stops only beyond a
                    // one-second margin. With end 5.0, endUs is 5,000,000 and the loop breaks at
                    // the first sample after 6,000,000, so samples of other tracks that follow in
                    // the file can still be written.
                    if (sampleTime > 1000000L + endUs) {
                        break;
                    }
                    // Times are shifted so the clip starts at zero: a sample at 2.5 s with startUs
                    // at 2.0 s is written at 500,000.
                    if (muxerTrack != null && startUs <= sampleTime && sampleTime <= endUs) {
                        info.offset = 0;
                        info.size = sampleSize;
                        info.presentationTimeUs = sampleTime - startUs;
                        // Only the sync flag is carried over, as the key-frame flag.
                        info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                        muxer.writeSampleData(muxerTrack, buffer, info);
                        written++;
                    }
                } while (extractor.advance());
                // A range with no samples in it is an error, and the catch then deletes the empty
                // file.
                if (written == 0) {
                    throw new IllegalStateException("nothing written");
                }
                muxer.stop();
            } catch (Throwable e) {
                try {
                    file.delete();
                    throw e;
                } finally {
                    if (started && muxer != null) {
                        try {
                            muxer.stop();
                        } catch (Throwable ignored) {
                        }
                    }
                    if (muxer != null) {
                        try {
                            muxer.release();
                        } catch (Throwable ignored) {
                        }
                    }
                    extractor.release();
                }
            }
            // Reached only on success, so the muxer exists and has already been stopped in the
            // try; here it and the extractor are released.
            try {
                muxer.release();
            } catch (Throwable ignored) {
            }
            extractor.release();
            // Measures the written file, because snapping the start to a sync sample changes the
            // length. The fallback uses the snapped start: startUs 2,000,000 and endUs 5,000,000
            // give 3.0.
            Double measured = duration(file.getPath());
            double seconds = measured != null ? measured.doubleValue() : (endUs - startUs) / 1E06;
            return MapsKt.mapOf(new Pair<>("path", file.getPath()), new Pair<>("duration", Double.valueOf(seconds)));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // The path is required for every method and checked before dispatch, so even an unknown
        // method without a path gets an args error rather than notImplemented.
        String path = (String) methodCall.argument("path");
        if (path == null) {
            result.error("args", "path", null);
            return;
        }
        String method = methodCall.method;
        if (method != null) {
            switch (method) {
                case "duration":
                    run(result, () -> durationTask(this, path));
                    return;
                case "thumbnails": {
                    // Times may arrive as any Number and are converted to doubles; a missing list
                    // gives an empty result.
                    List<Number> rawTimes = methodCall.argument("times");
                    final List times;
                    if (rawTimes != null) {
                        ArrayList<Double> converted = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(rawTimes, 10));
                        for (Number number : rawTimes) {
                            converted.add(Double.valueOf(number.doubleValue()));
                        }
                        times = converted;
                    } else {
                        times = CollectionsKt.emptyList();
                    }
                    Number widthArg = (Number) methodCall.argument("width");
                    // Thumbnail width defaults to 120 pixels.
                    int width = widthArg != null ? widthArg.intValue() : 120;
                    run(result, () -> thumbnailsTask(this, path, times, width));
                    return;
                }
                case "compress": {
                    Number startArg = (Number) methodCall.argument("start");
                    // Missing start and end default to 0.0; with both missing, end <= start and
                    // compress replies empty range. shortSide defaults to 720.
                    double start = startArg != null ? startArg.doubleValue() : 0.0;
                    Number endArg = (Number) methodCall.argument("end");
                    double end = endArg != null ? endArg.doubleValue() : 0.0;
                    Number shortSideArg = (Number) methodCall.argument("shortSide");
                    compress(path, start, end, shortSideArg != null ? shortSideArg.intValue() : 720, result);
                    return;
                }
                case "trim": {
                    Number startArg = (Number) methodCall.argument("start");
                    double start = startArg != null ? startArg.doubleValue() : 0.0;
                    Number endArg = (Number) methodCall.argument("end");
                    double end = endArg != null ? endArg.doubleValue() : 0.0;
                    // Trim checks its range on the worker, so an empty range comes back with code
                    // video, not args as in compress.
                    run(result, () -> trimTask(this, path, start, end));
                    return;
                }
                default:
                    break;
            }
        }
        // Also reached when the method name is null.
        result.notImplemented();
    }

    // Rethrows checked exceptions from code paths that cannot declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast a no-op at runtime, so the original throwable propagates
        // unchanged. The RuntimeException return type lets callers write throw sneakyThrow(e), so
        // the compiler sees that path end.
        throw (T) thrown;
    }
}
