/*
 * Plain holder that pairs a file path with a duration and a GIF flag.
 */
package ir.dorrevo.stickersaz;

class CacheEntry {
    String path;
    long duration;
    boolean isGif;

    CacheEntry(String path, long duration, boolean isGif) {
        this.path = path;
        this.duration = duration;
        this.isGif = isGif;
    }
}
