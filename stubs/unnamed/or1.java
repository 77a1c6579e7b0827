// Stand-in for the media library's transformer (not served here), under the name its callers use:
// the export listener.
package unnamed;

public interface or1 {
    void onCompleted(tk composition, h30 exportResult);

    void onError(tk composition, h30 exportResult, f30 exception);

    void onFallbackApplied(tk composition, lr1 originalRequest, lr1 fallbackRequest);
}
