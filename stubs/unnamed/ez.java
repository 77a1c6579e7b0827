// Stand-in for the media library's transformer (not served here), under the name its callers use:
// effects: audio processors and video effects; c is none.
package unnamed;

import java.util.Collections;
import java.util.List;

public final class ez {
    public static final ez c = new ez(Collections.emptyList(), Collections.emptyList());

    public final List audio;
    public final List video;

    public ez(List audio, List video) {
        this.audio = audio;
        this.video = video;
    }
}
