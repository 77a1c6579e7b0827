// Stand-in for the media library's transformer (not served here), under the name its callers use:
// request metadata; a is the empty one.
package unnamed;

public final class kt0 {
    public static final kt0 a = new kt0();
}
