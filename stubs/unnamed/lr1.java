// Stand-in for the media library's transformer (not served here), under the name its callers use:
// a transformation request; no members are called.
package unnamed;

public final class lr1 {}
