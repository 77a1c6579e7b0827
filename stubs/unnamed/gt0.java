// Stand-in for the media library's transformer (not served here), under the name its callers use:
// clipping properties, in microseconds; an end of Long.MIN_VALUE is the source's end.
package unnamed;

public final class gt0 {
    public final long startUs;
    public final long endUs;

    public gt0(et0 builder) {
        startUs = builder.a;
        endUs = builder.b;
    }
}
