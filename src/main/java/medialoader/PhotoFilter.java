/*
 * Carries the MediaStore selection that MediaLoader.load passes straight to its photo query.
 */
package medialoader;

/**
 * Which images MediaLoader loads: a MediaStore selection, none for DEFAULT (all images).
 */
public class PhotoFilter {
    public static final PhotoFilter DEFAULT = new PhotoFilter(null);

    final String selection;

    PhotoFilter(String selection) {
        this.selection = selection;
    }
}
