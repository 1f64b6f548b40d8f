/*
 * Keeps no fields; the constructor takes two counts and creates two JSONArrays and a list.
 */
package ir.dorrevo.stickersaz;

import java.util.ArrayList;

import org.json.JSONArray;

public class JsonArrayHolder {

    JsonArrayHolder(int staticStickerCount, int animatedStickerCount) {
        new JSONArray();
        new JSONArray();
        new ArrayList<>();
    }
}
