/*
 * One page of pack results read from JSON: the packs under "output", whether more exist, and the
 * last pack id. getPackList returns null when "output" is missing.
 */
package ir.dorrevo.stickersaz;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class PackListResultModel {
    @SerializedName("has_more")
    private boolean hasMore;
    @SerializedName("last_pack_id")
    int lastPackId;
    @SerializedName("output")
    private List<StickerPack> packs = null;

    List<StickerPack> getPackList() {
        return this.packs;
    }

    boolean hasMore() {
        return hasMore;
    }
}
