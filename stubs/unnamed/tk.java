// Stand-in for the media library's transformer (not served here), under the name its callers use:
// the composition an export ran; no members are called.
package unnamed;

public final class tk {}
