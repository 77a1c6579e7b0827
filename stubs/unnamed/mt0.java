// Stand-in for the media library's transformer (not served here), under the name its callers use:
// the media item.
package unnamed;

public final class mt0 {
    public final gt0 clipping;
    public final jt0 localConfiguration;

    public mt0(String id, gt0 clipping, jt0 localConfiguration, it0 live, qt0 metadata, kt0 request) {
        this.clipping = clipping;
        this.localConfiguration = localConfiguration;
    }
}
