package ir.dorrevo.stickersaz;

/**
 * Plain holder; fields stay package-visible and mutable after construction.
 */
class CacheEntry {
    String key;
    long timestamp;
    boolean flag;

    CacheEntry(String key, long timestamp, boolean flag) {
        this.key = key;
        this.timestamp = timestamp;
        this.flag = flag;
    }
}
