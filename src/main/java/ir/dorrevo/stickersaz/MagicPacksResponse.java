/*
 * Gson response wrapper whose "result" key holds the magic packs payload; the field stays null
 * when the key is absent.
 */
package ir.dorrevo.stickersaz;

import com.google.gson.annotations.SerializedName;

class MagicPacksResponse extends BaseResponse {

    @SerializedName("result")
    MagicPacksResult result = null;

    public MagicPacksResult getResult() {
        return result;
    }
}
