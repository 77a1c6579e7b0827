// Stand-in for the media library's transformer (not served here), under the name its callers use:
// the transformer builder. The transformer it builds does not re-encode or scale: it copies the
// source's video and audio samples inside the clip into the output with MediaExtractor and
// MediaMuxer, on the calling thread, then tells each listener how the export ended. It keeps the
// effects and MIME types it was given.
package unnamed;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real Transformer, whose start returns at once and reports to its listeners later on
 * the application thread's looper, this one blocks until the copy ends and never checks for an
 * export already in progress.
 */
public final class nr1 {
    private final Context context;
    /** The audio MIME type to export. */
    public String b;
    /** The video MIME type to export. */
    public String c;
    public final Listeners i = new Listeners();

    public nr1(Context context) {
        this.context = context;
    }

    public Transformer a() {
        return new Transformer(context, b, c, new ArrayList<>(i.listeners));
    }

    public static final class Listeners {
        private final List<or1> listeners = new ArrayList<>();

        public void a(or1 listener) {
            listeners.add(listener);
        }
    }

    public static final class Transformer {
        /** The transformer that started the latest export. */
        public static volatile Transformer last;

        private final Context context;
        public final String audioMime;
        public final String videoMime;
        private final List<or1> listeners;
        /** The effects of the item this transformer exported. */
        public ez effects;

        Transformer(Context context, String audioMime, String videoMime, List<or1> listeners) {
            this.context = context;
            this.audioMime = audioMime;
            this.videoMime = videoMime;
            this.listeners = listeners;
        }

        /** Exports the item's clip to outPath. */
        public void d(wy item, String outPath) {
            // The real Transformer keeps no static reference to itself; this one records the
            // latest caller here.
            last = this;
            effects = item.f;
            try {
                copy(item.a, outPath);
            } catch (Exception e) {
                for (or1 listener : listeners) {
                    listener.onError(new tk(), new h30(), new f30(e.getMessage(), e));
                }
                return;
            }
            for (or1 listener : listeners) {
                // Hands listeners an empty composition and result, where the real one reports the
                // run's details.
                listener.onCompleted(new tk(), new h30());
            }
        }

        // Each track is read alone, so only one is selected at a time.
        private void copy(mt0 item, String outPath) throws Exception {
            long start = item.clipping.startUs;
            long end = item.clipping.endUs;
            MediaExtractor extractor = new MediaExtractor();
            MediaMuxer muxer = null;
            try {
                extractor.setDataSource(context, item.localConfiguration.uri, null);
                muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                List<Integer> sources = new ArrayList<>();
                List<Integer> targets = new ArrayList<>();
                int bufferSize = 1 << 20;
                for (int track = 0; track < extractor.getTrackCount(); track++) {
                    MediaFormat format = extractor.getTrackFormat(track);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (fw0.m(mime) || fw0.i(mime)) {
                        sources.add(track);
                        targets.add(muxer.addTrack(format));
                        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                            bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                        }
                    }
                }
                if (sources.isEmpty()) {
                    throw new IllegalStateException("no video or audio track");
                }
                muxer.start();
                ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int written = 0;
                for (int n = 0; n < sources.size(); n++) {
                    extractor.selectTrack(sources.get(n));
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    do {
                        buffer.clear();
                        int size = extractor.readSampleData(buffer, 0);
                        if (size < 0) {
                            break;
                        }
                        long time = extractor.getSampleTime();
                        if (time >= start && (end == Long.MIN_VALUE || time <= end)) {
                            buffer.rewind();
                            info.set(0, size, time - start, extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME);
                            muxer.writeSampleData(targets.get(n), buffer, info);
                            written++;
                        }
                    } while (extractor.advance());
                    extractor.unselectTrack(sources.get(n));
                }
                if (written == 0) {
                    throw new IllegalStateException("nothing inside the clip");
                }
                muxer.stop();
            } finally {
                if (muxer != null) {
                    muxer.release();
                }
                extractor.release();
            }
        }
    }
}
