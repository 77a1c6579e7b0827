// Stand-in for the media library's transformer (not served here), under the name its callers use:
// the export result handed to the listener; no members are called.
package unnamed;

public final class h30 {}
