/*
 * Answers one pending Flutter compress call from the outcome of a single export. On completion,
 * the work moves to channel.worker, which reads the output's duration through channel.duration. It
 * then posts the success map onto channel.main. On error, it deletes out and replies with an error
 * straight away, on whichever thread called onError. onCompleted and onError each answer result
 * once, and onFallbackApplied leaves it pending.
 */
package app.ixbemex.mobile;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import unnamed.f30;
import unnamed.h30;
import unnamed.lr1;
import unnamed.or1;
import unnamed.tk;

public final class CompressListener implements or1 {
    final VideoChannel channel;
    /**
     * The export's output: its path is what success reports, and it is the file deleted on error.
     */
    final File out;
    /**
     * end and start are seconds of the requested range, and their difference is reported only when
     * measuring fails.
     */
    final double end;
    final double start;
    final MethodChannel.Result result;

    public CompressListener(VideoChannel channel, File out, double end, double start,
            MethodChannel.Result result) {
        this.channel = channel;
        this.out = out;
        this.end = end;
        this.start = start;
        this.result = result;
    }

    // Measures the exported file on the worker thread, then reports on the main thread.
    private static void completeInBackground(VideoChannel channel, File file, double end, double start,
            MethodChannel.Result result) {
        // Stays null when duration throws, so a thrown failure and a null return both fall back to
        // the range below.
        Double measured = null;
        try {
            // Duration is read on the worker because it opens the file, and a failure here must
            // not turn a finished export into an error.
            measured = channel.duration(file.getPath());
        } catch (Throwable ignored) {
        }
        // When the duration cannot be measured, the requested span is used. For example, start 1.5
        // and end 4.0 give 2.5.
        double seconds = measured != null ? measured.doubleValue() : end - start;
        // seconds is effectively final, so the lambda can capture it, and result is only ever
        // answered from channel.main's thread.
        channel.main.post(() -> deliver(result, file, seconds));
    }

    /**
     * Replies with a two-entry map, for example path to the output's path and duration to 2.5 as a
     * Double.
     */
    private static void deliver(MethodChannel.Result result, File file, double seconds) {
        result.success(MapsKt.mapOf(new Pair<>("path", file.getPath()), new Pair<>("duration", Double.valueOf(seconds))));
    }

    @Override
    public void onCompleted(tk composition, h30 exportResult) {
        // The success result is only delivered after the measurement, and it is posted back to the
        // main thread.
        channel.worker.execute(() -> completeInBackground(channel, out, end, start, result));
    }

    @Override
    public void onError(tk composition, h30 exportResult, f30 exception) {
        // The partial output is removed before the error is reported.
        out.delete();
        String message = exception.getMessage();
        // The export error is reported with code "compress". When the exception has no message,
        // "export failed" is used.
        result.error("compress", message == null ? "export failed" : message, null);
    }

    /**
     * Does nothing and never answers result, so the reply still has to come from onCompleted or
     * onError.
     */
    @Override
    public void onFallbackApplied(tk composition, lr1 originalRequest, lr1 fallbackRequest) {}
}
