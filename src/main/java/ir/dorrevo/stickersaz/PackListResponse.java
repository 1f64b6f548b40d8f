/*
 * Gson maps the response's JSON "result" object into a PackListResultModel; it stays null when
 * absent.
 */
package ir.dorrevo.stickersaz;

import com.google.gson.annotations.SerializedName;

class PackListResponse extends BaseResponse {
    @SerializedName("result")
    PackListResultModel result = null;

    public PackListResultModel getResult() {
        return result;
    }
}
