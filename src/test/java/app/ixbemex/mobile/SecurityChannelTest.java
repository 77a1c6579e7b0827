/*
 * Exercises the security channel through Dart.call on a freshly set-up MainActivity. It covers
 * setSecure, markClipboardSensitive, integrity and an unknown method. Effects are read from the
 * window's FLAG_SECURE bit, the system clipboard's primary clip, and the integrity map's rooted
 * and installerTrusted entries. ShadowBuild tags and the package manager shadow's install source
 * provide the inputs.
 */
package app.ixbemex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SecurityChannelTest {
  private MainActivity activity;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private Dart.Reply call(String method, Object arguments) throws InterruptedException {
    return Dart.call(activity, Dart.SECURITY, method, arguments);
  }

  private boolean secure() {
    // Reads just the FLAG_SECURE bit out of the window's layout flags.
    return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
  }

  @Test
  public void setSecureTogglesTheWindowFlag() throws Exception {
    Dart.Reply reply = call("setSecure", true);

    assertEquals("success", reply.kind);
    // setSecure answers success with no value.
    assertNull(reply.value);
    assertTrue(secure());
    // Only Boolean true turns the flag on: false, null and even the string "true" all clear it.
    for (Object off : Arrays.asList(false, null, "true")) {
      // The flag is switched back on before each value, so every off value is tested starting from
      // a secure window.
      call("setSecure", true);
      assertEquals("success", call("setSecure", off).kind);
      assertFalse("setSecure " + off, secure());
    }
  }

  @Test
  public void markClipboardSensitiveRewritesThePrimaryClip() throws Exception {
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newRawUri("link", Uri.parse("ixbemex://code/42"));
    // The clip starts with a uri item and a second text item.
    clip.addItem(new ClipData.Item("second"));
    clipboard.setPrimaryClip(clip);

    assertEquals("success", call("markClipboardSensitive", null).kind);

    ClipData marked = clipboard.getPrimaryClip();
    // The rewritten clip keeps only the first item, turned into its uri's text, under an empty
    // label, with text/plain and the IS_SENSITIVE extra set to true.
    assertEquals(1, marked.getItemCount());
    assertEquals("ixbemex://code/42", marked.getItemAt(0).getText().toString());
    assertEquals("", marked.getDescription().getLabel().toString());
    assertTrue(marked.getDescription().hasMimeType("text/plain"));
    assertTrue(marked.getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
  }

  @Test
  public void markClipboardSensitiveWritesNothingOnAnEmptyClipboard() throws Exception {
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

    assertEquals("success", call("markClipboardSensitive", null).kind);

    // On an empty clipboard the call still succeeds and creates no clip.
    assertFalse(clipboard.hasPrimaryClip());
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> integrity() throws InterruptedException {
    Dart.Reply reply = call("integrity", null);
    assertEquals("success", reply.kind);
    return (Map<String, Object>) reply.value;
  }

  @Test
  public void integrityReportsRootTagsAndTheInstaller() throws Exception {
    String pkg = activity.getPackageName();
    // With tags of only release-keys, rooted is false.
    ShadowBuild.setTags("release-keys");
    // No install source is known for the package, so the lookup throws.
    assertEquals(false, integrity().get("rooted"));
    // installerTrusted is present in the map even when its value is null.
    assertTrue(integrity().containsKey("installerTrusted"));
    assertNull(integrity().get("installerTrusted"));

    ShadowBuild.setTags("dev-keys,test-keys");
    // Tags that include test-keys make rooted true.
    assertEquals(true, integrity().get("rooted"));

    // Only the exact names count: com.android.Vending differs in case and is untrusted, and a null
    // installer is false rather than null.
    String[][] installers = {
      {"com.android.vending", "true"}, {"ir.mservices.market", "true"}, {"com.android.Vending", "false"},
      {null, "false"},
    };
    for (String[] installer : installers) {
      // Sets both the initiating package and the installing package to the same name.
      shadowOf(activity.getPackageManager()).setInstallSourceInfo(pkg, installer[0], installer[0]);
      // The assertion message names the installer being checked.
      assertEquals(installer[0], Boolean.valueOf(installer[1]), integrity().get("installerTrusted"));
    }
  }

  @Test
  public void unknownMethodIsNotImplemented() throws Exception {
    // A method the handler does not know gets notImplemented, not an error.
    assertEquals("notImplemented", call("wipe", null).kind);
  }
}
