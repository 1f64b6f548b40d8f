// Stand-in for life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener (K4L video trimmer, not served).
package life.knowledge4.videotrimmer.interfaces;

public interface OnK4LVideoListener {
    void onVideoPrepared();
}
