package unnamed;

import app.ixbemex.mobile.VideoChannel;
import io.flutter.plugin.common.MethodChannel;

/** Delivers a worker's outcome on the main thread: id 3 a value, id 4 an error. */
public final class kh1 implements Runnable {
    private final int id;
    private final MethodChannel.Result result;
    private final Object value;

    public kh1(int id, MethodChannel.Result result, Object value) {
        this.id = id;
        this.result = result;
        this.value = value;
    }

    @Override
    public void run() {
        if (id == 3) {
            VideoChannel.b(result, value);
        } else if (id == 4) {
            VideoChannel.g(result, (Throwable) value);
        }
    }
}
