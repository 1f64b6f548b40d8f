/*
 * Adds a result payload, read from the result key, to the shared status fields.
 */
package ir.dorrevo.stickersaz;

import com.google.gson.annotations.SerializedName;

class ResultResponse extends BaseResponse {

    @SerializedName("result")
    PackOutput result = null;

}
