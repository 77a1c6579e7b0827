// Stand-in for the media library's transformer (not served here), under the name its callers use:
// live configuration builder; no members are called.
package unnamed;

public final class ht0 {}
