/*
 * Gson model for the reply's result object; its "cliparts" array fills the list.
 */
package ir.dorrevo.stickersaz;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class ClipartList {
    @SerializedName("cliparts")
    List<ClipartModel> cliparts;

    public List<ClipartModel> getCliparts() {
        return cliparts;
    }
}
