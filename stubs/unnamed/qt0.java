// Stand-in for the media library's transformer (not served here), under the name its callers use:
// media metadata; B is the empty one.
package unnamed;

public final class qt0 {
    public static final qt0 B = new qt0();
}
