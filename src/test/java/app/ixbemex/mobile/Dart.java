/*
 * Lets tests send platform-channel calls the way Dart would. call wraps the method and arguments
 * in a MethodCall and passes it, with a Reply as the Result, to the activity engine's messenger.
 * It then pumps the main looper until the Reply has been filled. Reply keeps whichever Result
 * method ran last.
 */
package app.ixbemex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Does the Dart side's part: sends a call through a started activity's engine and waits for the reply. */
final class Dart {
  /**
   * Must match the channel names MainActivity registers, because an unknown name makes the
   * messenger answer notImplemented.
   */
  static final String SECURITY = "app.ixbemex.mobile/security";
  static final String VIDEO = "app.ixbemex.mobile/video";

  /** One reply: kind is "success", "error" or "notImplemented". */
  static final class Reply implements MethodChannel.Result {
    String kind;
    Object value;
    String code;
    String message;

    @Override
    public void success(Object result) {
      kind = "success";
      value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      kind = "error";
      code = errorCode;
      message = errorMessage;
    }

    @Override
    public void notImplemented() {
      kind = "notImplemented";
    }

    @Override
    public String toString() {
      // An error shows its code and message, and anything else shows its value, for example
      // "success null" or "error compress: export failed".
      return kind + (code == null ? " " + value : " " + code + ": " + message);
    }
  }

  /** Sends the call and runs the main looper until the reply arrives, for ten seconds at most. */
  static Reply call(MainActivity activity, String channel, String method, Object arguments)
      throws InterruptedException {
    Reply reply = new Reply();
    activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
        .send(channel, new MethodCall(method, arguments), reply);
    // Polls every 5 ms, because a reply posted from a worker thread, as CompressListener does, can
    // land on the main looper after an earlier idle.
    for (long end = System.currentTimeMillis() + 10_000; reply.kind == null; Thread.sleep(5)) {
      // After 10 000 ms without a reply the test fails, instead of hanging.
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("no reply to " + method);
      }
      // Runs everything queued on the main looper, which is where posted replies such as
      // CompressListener's are delivered.
      shadowOf(Looper.getMainLooper()).idle();
    }
    return reply;
  }

  private Dart() {}
}
