// Stand-in for the media library's transformer (not served here), under the name its callers use:
// local configuration: the source uri, and f the image duration in ms.
package unnamed;

import android.net.Uri;

import java.util.List;

public final class jt0 {
    public final Uri uri;
    public final long f;

    /**
     * Unlike the real class, stores only uri and f.
     */
    public jt0(Uri uri, String mimeType, Object drm, List streamKeys, List subtitles, Object tag, long f) {
        this.uri = uri;
        this.f = f;
    }
}
