/*
 * Gson fills the three string fields from the JSON keys status, msg and error_code, and each field
 * has a read-only getter. Subclasses add their own payload next to these shared fields.
 */
package ir.dorrevo.stickersaz;

import com.google.gson.annotations.SerializedName;

class BaseResponse {

    @SerializedName("status")
    String status;

    @SerializedName("msg")
    String msg;

    @SerializedName("error_code")
    String errorCode;

    public String getErrorCode() {
        return errorCode;
    }

    public String getMsg() {
        return msg;
    }

    public String getStatus() {
        return status;
    }

}
