// Stand-in for the media library's transformer (not served here), under the name its callers use:
// live configuration.
package unnamed;

public final class it0 {
    /**
     * Ignores the builder.
     */
    public it0(ht0 builder) {}
}
