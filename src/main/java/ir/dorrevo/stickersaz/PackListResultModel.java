package ir.dorrevo.stickersaz;

import java.util.List;

/**
 * One page of packs read from "output"; the list starts out null.
 */
class PackListResultModel {
    @w2.c_2("has_more")
    private boolean hasMore;
    @w2.c_2("last_pack_id")
    int lastPackId;
    @w2.c_2("output")
    private List<StickerPack> packs = null;

    List<StickerPack> getPackList() {
        return this.packs;
    }

    boolean hasMore() {
        return hasMore;
    }
}
