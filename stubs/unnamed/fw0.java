// Stand-in for the media library's transformer (not served here), under the name its callers use:
// MIME type helpers.
package unnamed;

import java.util.Locale;

public final class fw0 {
    private fw0() {}

    /** Normalises a MIME type to lower case without surrounding blanks. */
    public static String n(String mime) {
        return mime == null ? null : mime.trim().toLowerCase(Locale.ROOT);
    }

    /** Whether the MIME type is a video one. */
    public static boolean m(String mime) {
        return mime != null && mime.startsWith("video/");
    }

    /** Whether the MIME type is an audio one. */
    public static boolean i(String mime) {
        return mime != null && mime.startsWith("audio/");
    }
}
