package unnamed;

import app.ixbemex.mobile.VideoChannel;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function0;

/** A VideoChannel lambda body as a Runnable; the id picks the static target that runs. */
public final class d9 implements Runnable {
    private final Function0 task;
    private final VideoChannel channel;
    private final MethodChannel.Result result;
    private final int id;

    public d9(Function0 task, VideoChannel channel, MethodChannel.Result result, int id) {
        this.task = task;
        this.channel = channel;
        this.result = result;
        this.id = id;
    }

    @Override
    public void run() {
        if (id == 18) {
            VideoChannel.c(task, channel, result);
        }
    }
}
