/*
 * Gson model of the clipart reply: BaseResponse fields plus its "result" object.
 */
package ir.dorrevo.stickersaz;

import com.google.gson.annotations.SerializedName;

class ClipartResponse extends BaseResponse {
    @SerializedName("result")
    ClipartList result;

    public ClipartList getResult() {
        return result;
    }
}
