// Stand-in for the media library's transformer (not served here), under the name its callers use:
// clipping configuration; a() gives a builder of the same values.
package unnamed;

public final class ft0 {
    private final long startUs;
    private final long endUs;

    public ft0(et0 builder) {
        startUs = builder.a;
        endUs = builder.b;
    }

    public et0 a() {
        et0 builder = new et0();
        builder.a = startUs;
        builder.b = endUs;
        return builder;
    }
}
