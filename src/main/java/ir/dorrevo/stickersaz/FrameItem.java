/*
 * Pairs a view type, read by FrameAdapter, with an image path.
 */
package ir.dorrevo.stickersaz;

public class FrameItem {
    int type;
    String path;

    public FrameItem(int type, String path, int tag) {
        this.type = type;
        this.path = path;
    }
}
