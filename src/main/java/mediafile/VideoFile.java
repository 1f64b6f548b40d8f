/*
 * Holds one video row that MediaLoader read, its path and its MediaStore duration, both unchanged,
 * so callers can filter or trim by length.
 */
package mediafile;

/**
 * A video on the device, as MediaLoader found it in MediaStore.
 */
public class VideoFile {
    private final String path;
    private final long duration;

    public VideoFile(String path, long duration) {
        this.path = path;
        this.duration = duration;
    }

    /** Absolute file path (MediaStore's DATA column). */
    public String getPath() {
        return path;
    }

    /** Length in milliseconds. */
    public long getDuration() {
        return duration;
    }
}
