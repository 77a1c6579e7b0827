// Stand-in for the media library's transformer (not served here), under the name its callers use:
// the edited item.
package unnamed;

public final class wy {
    public final mt0 a;
    public final ez f;

    public wy(vy builder) {
        a = builder.a;
        f = builder.f;
    }
}
