// Stand-in for the media library's transformer (not served here), under the name its callers use:
// edited-item builder: a the item, d its duration (us), e the frame rate, f the effects.
package unnamed;

public final class vy {
    public mt0 a;
    public long d;
    public int e;
    public ez f;
    public so g;
}
