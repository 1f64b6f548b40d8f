package ir.dorrevo.stickersaz;

import java.util.List;

class ClipartList {
    /**
     * The annotation holds the key "cliparts"; renaming the field leaves that key unchanged.
     */
    @w2.c_2("cliparts")
    List<ClipartModel> cliparts;

    public List<ClipartModel> getCliparts() {
        return cliparts;
    }
}
