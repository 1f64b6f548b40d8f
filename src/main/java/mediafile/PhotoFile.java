/*
 * Holds the path of one image row that MediaLoader read, unchanged, for the gallery to show.
 */
package mediafile;

/**
 * An image on the device, as MediaLoader found it in MediaStore.
 */
public class PhotoFile {
    private final String path;

    public PhotoFile(String path) {
        this.path = path;
    }

    /** Absolute file path (MediaStore's DATA column). */
    public String getPath() {
        return path;
    }
}
