package unnamed;

import app.ixbemex.mobile.VideoChannel;
import kotlin.jvm.functions.Function0;

/** A VideoChannel task as a Function0; id 10 reads a video's duration. */
public final class vv0 implements Function0<Object> {
    private final int id;
    private final VideoChannel channel;
    private final String path;

    public vv0(int id, VideoChannel channel, String path) {
        this.id = id;
        this.channel = channel;
        this.path = path;
    }

    @Override
    public Object invoke() {
        if (id == 10) {
            return VideoChannel.d(channel, path);
        }
        return null;
    }
}
