/*
 * Gson model that maps "magic_packs_list" to a list, which stays null when the key is absent.
 */
package ir.dorrevo.stickersaz;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class MagicPacksResult {

    @SerializedName("magic_packs_list")
    List<MagicPackModel> magicPacks = null;
}
