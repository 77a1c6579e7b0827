// Stand-in for the media library's transformer (not served here), under the name its callers use:
// time helpers.
package unnamed;

public final class ow1 {
    private ow1() {}

    /** Milliseconds to microseconds; the unset marker and Long.MIN_VALUE are kept as they are. */
    public static long S(long ms) {
        return ms == -9223372036854775807L || ms == Long.MIN_VALUE ? ms : ms * 1000;
    }
}
