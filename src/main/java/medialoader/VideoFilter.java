/*
 * Carries the MediaStore selection that MediaLoader.load passes straight to its video query.
 */
package medialoader;

/**
 * Which videos MediaLoader loads: a MediaStore selection, none for DEFAULT (all videos).
 */
public class VideoFilter {
    public static final VideoFilter DEFAULT = new VideoFilter(null);

    final String selection;

    VideoFilter(String selection) {
        this.selection = selection;
    }
}
