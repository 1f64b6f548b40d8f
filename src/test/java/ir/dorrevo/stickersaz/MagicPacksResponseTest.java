/*
 * Checks with Gson that the backend's JSON keys map onto MagicPacksResponse and MagicPackModel:
 * the list sits under result.magic_packs_list, and each "filename" key lands in fileName for packs
 * and stickers alike.
 */
package ir.dorrevo.stickersaz;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

public class MagicPacksResponseTest {

    @Test
    public void backendKeysFillThePackAndStickerFields() {
        // The caption keeps its %s placeholder as written; parsing does no substitution.
        String json = "{\"status\":\"success\",\"result\":{\"magic_packs_list\":[{\"filename\":\"cats\","
                + "\"type\":\"boy\",\"stickers\":[{\"filename\":\"cat1\",\"caption\":\"Hi %s\"}]}]}}";
        MagicPacksResponse response = new Gson().fromJson(json, MagicPacksResponse.class);
        MagicPackModel pack = response.getResult().magicPacks.get(0);
        assertEquals("cats", pack.fileName);
        assertEquals("boy", pack.type);
        assertEquals("cat1", pack.stickers.get(0).fileName);
        assertEquals("Hi %s", pack.stickers.get(0).caption);
    }
}
