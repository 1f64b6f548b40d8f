package ir.dorrevo.stickersaz;

/**
 * Response wrapper whose "result" member starts out null.
 */
class PackListResponse extends BaseResponse {
    @w2.c_2("result")
    PackListResultModel result = null;

    public PackListResultModel getResult() {
        return result;
    }
}
