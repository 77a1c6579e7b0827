package app.ixbemex.mobile;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.WindowManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Host Activity for the Flutter app.
 *
 * <ul>
 *   <li>The {@code app.ixbemex.mobile/security} channel lets Dart toggle {@code FLAG_SECURE},
 *       mark the current clipboard content sensitive, and query a minimal root / installer
 *       probe. See {@link #looksRooted()} and {@link #installerTrusted()}.</li>
 *   <li>The {@code app.ixbemex.mobile/video} channel is handled by {@link VideoChannel}.</li>
 * </ul>
 */
public final class MainActivity extends FlutterActivity {

  /** The currently-open instance, held weakly; read by {@link LinkActivity}. */
  private static WeakReference<MainActivity> open;

  /**
   * The static getOpen/setOpen and this Companion all read and write the one open field, so a
   * write through either is seen by both.
   */
  public static final Companion Companion = new Companion();

  public static WeakReference<MainActivity> getOpen() {
    return Companion.getOpen();
  }

  public static void setOpen(WeakReference<MainActivity> value) {
    Companion.setOpen(value);
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
      super.configureFlutterEngine(flutterEngine);

    new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "app.ixbemex.mobile/security")
        .setMethodCallHandler(
            (call, result) -> {
              String method = call.method;
              if ("setSecure".equals(method)) {
                // Turns the OS-level FLAG_SECURE on or off for this Activity's window.
                Object enable = call.arguments;
                // Only an explicit Boolean true turns the flag on. Null, false or an argument of
                // any other type clears it.
                if (Boolean.TRUE.equals(enable)) {
                  getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                  getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                result.success(null);
              } else if ("markClipboardSensitive".equals(method)) {
                markClipboardSensitive();
                result.success(null);
              } else if ("integrity".equals(method)) {
                Map<String, Object> out = new HashMap<>();
                // "rooted" is always a boolean. "installerTrusted" may be null when the lookup
                // failed, so Dart must handle three states.
                out.put("rooted", looksRooted());
                out.put("installerTrusted", installerTrusted());
                result.success(out);
              } else {
                // Unknown method names reach Dart as a MissingPluginException.
                result.notImplemented();
              }
            });


    // Video-download platform channel (app.ixbemex.mobile/video).
    new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(), "app.ixbemex.mobile/video")
        .setMethodCallHandler(new VideoChannel(Objects.requireNonNull(getApplicationContext())));
  }

  /**
   * Each new instance overwrites the registry, so LinkActivity targets the most recently created
   * one.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Register this activity as the open one.
    open = new WeakReference<>(this);
  }

  @Override
  public void onDestroy() {
    // Clear the registry ref only if it still points at this instance, so a newer activity's
    // ref is not cleared.
    WeakReference<MainActivity> ref = open;
    MainActivity holder = ref == null ? null : ref.get();
    if (holder == this) {
      open = null;
    }
    super.onDestroy();
  }

  // =========================================================================
  // Hardening helpers.
  // =========================================================================

  /**
   * Returns true if any common root indicator is present.
   *
   * <p>Probes:
   * <ul>
   *   <li>{@code Build.TAGS} contains {@code test-keys}.</li>
   *   <li>well-known {@code su} / {@code Superuser.apk} / magisk paths under
   *       {@code /system}, {@code /sbin}, {@code /su}, {@code /data/local}, {@code /data/adb}.</li>
   * </ul>
   */
  private boolean looksRooted() {
    String tags = Build.TAGS;
    // A null tag string counts as no indicator.
    if (tags != null && tags.contains("test-keys")) {
      return true;
    }
    String[] candidates = {
      "/system/bin/su",
      "/system/xbin/su",
      "/sbin/su",
      "/system/su",
      "/su/bin/su",
      "/data/local/xbin/su",
      "/data/local/bin/su",
      "/system/app/Superuser.apk",
      "/data/adb/magisk",
    };
    for (String path : candidates) {
      // Only existence is checked, and the first hit ends the scan.
      if (new File(path).exists()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns a three-value installer trust signal:
   * <ul>
   *   <li>{@code true} — installed from a known store installer.</li>
   *   <li>{@code false} — installer unknown or absent.</li>
   *   <li>{@code null} — the {@code PackageManager} call failed.</li>
   * </ul>
   */
  private Boolean installerTrusted() {
    try {
      PackageManager pm = getPackageManager();
      String installer;
      // getInstallSourceInfo exists from API 30. Older releases fall back to
      // getInstallerPackageName.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // If the package cannot be found, this throws, and the catch below turns that into null.
        InstallSourceInfo info = pm.getInstallSourceInfo(getPackageName());
        installer = info.getInstallingPackageName();
      } else {
        installer = pm.getInstallerPackageName(getPackageName());
      }
      // A null installer, as with an adb install, yields false rather than null.
      if (installer == null) {
        return false;
      }
      // Known store installer set, compared by package id only.
      String[] known = {
        "com.android.vending",        // Google Play
        "com.farsitel.bazaar",        // CafeBazaar
        "ir.mservices.market",        // Myket
      };
      for (String k : known) {
        // The match is an exact, case-sensitive comparison of package ids.
        if (k.equals(installer)) {
          return true;
        }
      }
      return false;
    } catch (Exception e) {
      // Installer trust is unknown.
      return null;
    }
  }

  // =========================================================================
  // Re-sets the current primary clip as plain text with the IS_SENSITIVE extra, so the
  // system clipboard preview hides it. Targets whatever is currently on the clipboard.
  // =========================================================================
  private void markClipboardSensitive() {
    // The instanceof check also covers a null service, and the method then returns without
    // touching anything.
    Object svc = getSystemService(Context.CLIPBOARD_SERVICE);
    ClipboardManager clipboard =
        (svc instanceof ClipboardManager) ? (ClipboardManager) svc : null;
    if (clipboard == null) return;
    ClipData current = clipboard.getPrimaryClip();
    // With nothing on the clipboard there is nothing to mark, and no clip is written.
    if (current == null || current.getItemCount() == 0) return;
    // Only the first item is kept, coerced to text. Other items, the original MIME types and the
    // original label are dropped, and the new label is empty.
    ClipData replacement =
        ClipData.newPlainText("", current.getItemAt(0).coerceToText(this));
    ClipDescription description = replacement.getDescription();
    PersistableBundle extras = new PersistableBundle();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Literal value of ClipDescription.EXTRA_IS_SENSITIVE.
      extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
    } else {
      // Same literal on older releases.
      extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
    }
    // The extras must be on the replacement's description before it is set, because the
    // description is published together with the clip.
    description.setExtras(extras);
    // Setting the clip fires primary-clip-changed listeners as if the text had been copied anew.
    clipboard.setPrimaryClip(replacement);
  }

  public static final class Companion {
    private Companion() {}

    /**
     * The currently-open {@link MainActivity}, or null. Read by {@link LinkActivity};
     * written by this Activity's {@code onCreate} / {@code onDestroy}.
     */
    public final WeakReference<MainActivity> getOpen() {
      return open;
    }

    public final void setOpen(WeakReference<MainActivity> value) {
      open = value;
    }
  }
}
