/*
 * Request fields for server calls; each constructor fills only the fields its request kind uses,
 * leaving the others null or 0.
 */
package ir.dorrevo.stickersaz;

class ServerRequest {
    /**
     * Values for the action field set by the custom action constructor.
     */
    public static final String ACTION_DOWNLOAD_HIT = "DOWNLOAD_HIT";
    public static final String ACTION_GET_DETAILS = "GET_DETAILS";
    public static final String ACTION_LIKE = "LIKE";
    String action, deviceId, searchQuery, identifier;
    long packId;
    int lastPackId;

    /* Search request*/
    public ServerRequest(String searchQuery, int lastPackId, String deviceId) {
        this.searchQuery = searchQuery;
        this.lastPackId = lastPackId;
        this.deviceId = deviceId;
    }

    /* Custom action request */
    public ServerRequest(String action, long packId, int lastPackId, String deviceId, String identifier) {
        this.action = action;
        this.packId = packId;
        this.lastPackId = lastPackId;
        this.deviceId = deviceId;
        this.identifier = identifier;
    }

    /**
     * Sets only lastPackId; action, deviceId, searchQuery and identifier stay null and packId 0.
     */
    public ServerRequest(int lastPackId) {
        this.lastPackId = lastPackId;
    }
}
