package ir.dorrevo.stickersaz;

class ClipartResponse extends BaseResponse {
    /**
     * The annotation holds the key "result"; renaming the field leaves that key unchanged.
     */
    @w2.c_2("result")
    ClipartList result;

    public ClipartList getResult() {
        return result;
    }
}
