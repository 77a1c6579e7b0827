// Stand-in for the media library's transformer (not served here), under the name its callers use:
// the export exception handed to the listener.
package unnamed;

public final class f30 extends Exception {
    public f30(String message, Throwable cause) {
        super(message, cause);
    }
}
