/*
 * Gson model that reads a StickerPack from the reply's "output" key.
 */
package ir.dorrevo.stickersaz;

import com.google.gson.annotations.SerializedName;

class PackOutput {
    @SerializedName("output")
    StickerPack pack;
}
