package ir.dorrevo.stickersaz;

class PackOutput {
    /**
     * The annotation holds the key "output"; renaming the field leaves that key unchanged.
     */
    @w2.c_2("output")
    StickerPack pack;
}
