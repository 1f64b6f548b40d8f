// Stand-in for life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener (K4L video trimmer, not served).
package life.knowledge4.videotrimmer.interfaces;

public interface OnTrimVideoListener {
    /**
     * Only onError here; the library's listener also reports trim start, result and cancel.
     */
    void onError(String message);
}
