// Stand-in for the media library's transformer (not served here), under the name its callers use:
// clipping builder: a is the start, b the end, in microseconds.
package unnamed;

public final class et0 {
    public long a;
    public long b;
}
