package app.ixbemex.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Deep-link entry point.
 *
 * <p>If {@link MainActivity} is already open, the link is delivered to it; otherwise a fresh
 * {@link MainActivity} is started with the link. This activity finishes immediately.
 */
public final class LinkActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent incoming = getIntent();
        // A missing intent is handled the same as a launch without a link.
        Uri link = incoming != null ? incoming.getData() : null;

        // A link the open MainActivity accepted is not started again. If there is no live instance
        // or the start failed, the link goes to a new task.
        if (link != null && !toOpenApp(link)) {
            startFresh(link);
        } else if (link == null) {
            // No data: still bring the app to the foreground so it is not a dead tap.
            startFresh(null);
        }

        // Hand off and leave no empty task behind.
        finish();
        // Suppress the enter/exit animation so the two windows are invisible.
        overridePendingTransition(0, 0);
    }

    /**
     * Routes the link into the already-open {@link MainActivity}.
     *
     * @return true if a live activity was present and the intent was started; false if no live
     *     activity exists or {@code startActivity} threw.
     */
    private boolean toOpenApp(Uri link) {
        WeakReference<MainActivity> ref = MainActivity.Companion.getOpen();
        if (ref == null) {
            return false;
        }
        MainActivity activity = ref.get();
        // A finishing or destroyed instance can still be reachable through the weak reference.
        // Treating it as absent sends the link to a fresh task instead.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        try {
            // ACTION_VIEW + the link data, with CLEAR_TOP|SINGLE_TOP so the existing activity
            // receives it via onNewIntent.
            Intent direct = new Intent(activity, MainActivity.class)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(link)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Started from the live activity's own context, so this intent needs no NEW_TASK flag.
            activity.startActivity(direct);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts a fresh {@link MainActivity} carrying the deep link (or just launches it). */
    private void startFresh(Uri link) {
        Intent launch = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (link != null) {
            launch.setAction(Intent.ACTION_VIEW).setData(link);
        }
        // Errors are swallowed so that onCreate still reaches finish().
        try {
            startActivity(launch);
        } catch (Exception e) {
            // Never crash the handler.
        }
    }
}
