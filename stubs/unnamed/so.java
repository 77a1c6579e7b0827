// Stand-in for the media library's transformer (not served here), under the name its callers use:
// the default of an edited item's field g.
package unnamed;

public final class so {
    public static final so u = new so();
}
