// Stand-in for the media library's transformer (not served here), under the name its callers use:
// the presentation size effect; -1 keeps the aspect ratio.
package unnamed;

public final class l61 {
    public final int width;
    public final int height;

    public l61(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
